package unnamed;

import android.content.Context;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.application.PreferencesField;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

/** One serialized object per field, in a private file named after the field. */
public final class Preferences {
    private static final String TAG = "n7.Preferences";

    // the stored object, or null when there is none or it can't be read
    public static Serializable load(PreferencesField field) {
        try {
            return (Serializable) ObjectStore.readSerializable(GemiusApplication.getAppContext(), field.name());
        } catch (FileNotFoundException e) {
            AppLog.debug(TAG, "Nothing stored for " + field);
        } catch (IOException e) {
            AppLog.warn(TAG, "Couldn't read " + field + ": " + e);
        }
        return null;
    }

    // null deletes the stored object
    public static void save(PreferencesField field, Serializable value) {
        Context context = GemiusApplication.getAppContext();
        if (value == null) {
            context.deleteFile(field.name());
            return;
        }
        try {
            ObjectStore.writeObject(context, field.name(), value);
        } catch (IOException e) {
            AppLog.error(TAG, "Couldn't write " + field, e);
        }
    }
}
