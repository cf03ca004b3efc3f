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
			// Converts milliseconds to seconds, e.g. 90000 becomes 90.
			restoredCookie.setMaxAge(date.getTime() / 1000);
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
		out.writeObject(wrappedCookie.getName());
		out.writeObject(wrappedCookie.getValue());
		out.writeObject(wrappedCookie.getComment());
		out.writeObject(wrappedCookie.getDomain());
		out.writeLong(wrappedCookie.getMaxAge());

		out.writeObject(wrappedCookie.getPath());
		out.writeInt(wrappedCookie.getVersion());
		out.writeBoolean(wrappedCookie.getSecure());

		out.writeObject(wrappedCookie.getCommentURL());
		out.writeBoolean(wrappedCookie.getDiscard());
		out.writeObject(wrappedCookie.getPortlist());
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
