/*
 * Checks that SerializableCookie survives Java serialization in two ways. First, a cookie wrapped
 * and copied twice keeps its name, value and domain. Second, a stream in an older layout, with the
 * expiry written as a Date, is read back into a cookie holding the remaining max age. The older
 * stream comes from writing OlderForm while its class descriptor is swapped for
 * SerializableCookie's. The reading side therefore builds a SerializableCookie and runs its reader
 * over OlderForm's fields.
 */
package com.gemius.sdk;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

import org.junit.Test;

public class SerializableCookieTest {
    /** The older stream form: the expiry as a Date where the max age now stands, no trailing fields. */
    static class OlderForm implements Serializable {
        private static final long serialVersionUID = 6374381828722046732L;

        /**
         * Writes the fields in stream order: name, value, a null, domain, expiry, path, version as
         * an int, and the secure flag.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject("old");
            out.writeObject("v");
            out.writeObject(null);
            out.writeObject("example.com");
            // The expiry is 90 500 ms ahead, so as long as fewer than 500 ms pass before reading,
            // the whole seconds left truncate to 90.
            out.writeObject(new Date(System.currentTimeMillis() + 90_500)); // the expiry
            out.writeObject("/p");
            out.writeInt(1);
            out.writeBoolean(true);
        }
    }

    /**
     * Serializes to bytes and reads them straight back, as a save and a restore would.
     */
    private static Object copy(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void aRestoredCookieIsSavedAgain() throws Exception {
        HttpCookie cookie = new HttpCookie("n", "v");
        cookie.setDomain("example.com");
        // The second copy checks that a cookie produced by reading can itself be written again.
        HttpCookie again = ((SerializableCookie) copy(copy(new SerializableCookie(cookie)))).getCookie();
        assertEquals("n=v example.com", again.getName() + "=" + again.getValue() + " " + again.getDomain());
    }

    @Test
    public void olderFormWithADateIsReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
            @Override
            protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
                // Putting SerializableCookie's descriptor in place of OlderForm's makes the reader
                // create a SerializableCookie from OlderForm's data.
                super.writeClassDescriptor(desc.forClass() == OlderForm.class
                        ? ObjectStreamClass.lookup(SerializableCookie.class) : desc);
            }
        }) {
            out.writeObject(new OlderForm());
        }
        HttpCookie c = ((SerializableCookie) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject()).getCookie();
        assertEquals("old=v", c.getName() + "=" + c.getValue());
        assertEquals("example.com", c.getDomain());
        assertEquals(90, c.getMaxAge()); // seconds left
        assertEquals("/p", c.getPath());
        assertEquals(1, c.getVersion());
        assertEquals(true, c.getSecure());
    }
}
