package com.gemius.sdk;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SerializableCookie implements Serializable {

	private static final long serialVersionUID = 6374381828722046732L;

	protected transient HttpCookie restoredCookie;

	protected final transient HttpCookie wrappedCookie;

	public SerializableCookie(HttpCookie cookie) {
		wrappedCookie = cookie;
	}

	/**
	 * Must read values in exactly the order writeObject writes them. A type or order mismatch
	 * shifts every later field.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		final String name = (String) in.readObject();
		final String value = (String) in.readObject();
		restoredCookie = new HttpCookie(name, value);
		restoredCookie.setComment((String) in.readObject());
		restoredCookie.setDomain((String) in.readObject());
		try {
			restoredCookie.setMaxAge(in.readLong());
		} catch (IOException e) {
			// the expiry may have been stored as a Date instead of a max age
			Date date = (Date) in.readObject();
			// The seconds left until that date; a date already past gives 0, an expired cookie.
			restoredCookie.setMaxAge(Math.max(0, (date.getTime() - System.currentTimeMillis()) / 1000));
		}
		restoredCookie.setPath((String) in.readObject());
		restoredCookie.setVersion(in.readInt());
		restoredCookie.setSecure(in.readBoolean());
		// these fields may be missing from the stream
		try {
			restoredCookie.setCommentURL((String) in.readObject());
			restoredCookie.setDiscard(in.readBoolean());
			restoredCookie.setPortlist((String) in.readObject());
		} catch (IOException e) {
			// fields not present, keep defaults
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// A restored cookie has no wrapped one, so the cookie that getCookie gives is written.
		final HttpCookie cookie = getCookie();
		out.writeObject(cookie.getName());
		out.writeObject(cookie.getValue());
		out.writeObject(cookie.getComment());
		out.writeObject(cookie.getDomain());
		out.writeLong(cookie.getMaxAge());

		out.writeObject(cookie.getPath());
		out.writeInt(cookie.getVersion());
		out.writeBoolean(cookie.getSecure());

		out.writeObject(cookie.getCommentURL());
		out.writeBoolean(cookie.getDiscard());
		out.writeObject(cookie.getPortlist());
	}

	/**
	 * After deserialization wrappedCookie is null, so the restored cookie is returned whenever one
	 * exists.
	 */
	public HttpCookie getCookie() {
		HttpCookie bestCookie = wrappedCookie;
		if (restoredCookie != null) {
			bestCookie = restoredCookie;
		}
		return bestCookie;
	}
}
