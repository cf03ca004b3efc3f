/*
 * Static helpers for Java serialization to and from app-private or plain files, plus stream
 * copying and reading. Each read or write helper opens a stream and passes it to the core
 * serialize or deserialize step. That step turns class-lookup and runtime failures into
 * IOException and closes the stream whether it succeeds or fails.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;

public final class ObjectStore {

    /**
     * Accepts null, and a failing close is ignored, so callers can use it inside finally blocks.
     */
    public static void closeQuietly(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies in 8 KiB chunks until end of stream and returns the number of bytes copied; neither
     * stream is closed.
     */
    public static int copyStream(final InputStream input, final OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) >= 0) {
            output.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    /**
     * Opens the named file in the app's private files directory; a missing file surfaces as
     * FileNotFoundException.
     */
    public static <T> T readObject(final Context context, final String name, final Class<T> cls) throws IOException {
        return readObjectSafely(context.openFileInput(name), cls);
    }

    public static Object readSerializable(final Context context, final String name) throws IOException {
        return readObject(context, name, Serializable.class);
    }

    public static <T> T readObject(final File file, final Class<T> cls) throws IOException {
        return readObjectSafely(new FileInputStream(file), cls);
    }

    public static <T> T readObjectFrom(final InputStream stream, final Class<T> cls) throws IOException, ClassNotFoundException {
        Object object = new ObjectInputStream(stream).readObject();
        // A stored null or an object of another type yields null rather than an exception; this
        // method does not close the stream.
        if (object != null && cls.isAssignableFrom(object.getClass())) {
            return cls.cast(object);
        }

        return null;
    }

    public static <T> T readObjectSafely(final FileInputStream stream, final Class<T> cls) throws IOException {
        try {
            return readObjectFrom(stream, cls);
        } catch (ClassNotFoundException | RuntimeException e) {
            // Class-lookup and runtime failures become IOException, so callers handle a single
            // checked type.
            throw new IOException(e);
        } finally {
            // The stream is closed whether or not reading succeeded.
            closeQuietly(stream);
        }
    }

    public static String readAll(final Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    public static String readString(final InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStream(is, out);
            // The bytes are decoded with the platform default charset.
            return new String(out.toByteArray());
        } finally {
            closeQuietly(is);
            closeQuietly(out);
        }
    }

    public static void writeObject(final Context context, final String name, final Object object) throws IOException {
        // MODE_PRIVATE replaces any existing file of this name and keeps it readable only by this
        // app.
        writeObjectSafely(context.openFileOutput(name, Context.MODE_PRIVATE), object);
    }

    public static void writeObject(final File file, final Object object) throws IOException {
        writeObjectSafely(new FileOutputStream(file), object);
    }

    public static void writeObjectTo(final OutputStream stream, final Object object) throws IOException {
        // Does not close the stream; writeObjectSafely does that.
        new ObjectOutputStream(stream).writeObject(object);
    }

    public static void writeObjectSafely(final OutputStream stream, final Object object) throws IOException {
        try {
            writeObjectTo(stream, object);
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            closeQuietly(stream);
        }
    }
}
