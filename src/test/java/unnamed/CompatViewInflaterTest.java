/*
 * Checks that a CompatViewInflater set as a LayoutInflater's Factory2 uses a view returned by
 * createView, and that returning null leaves the view to default inflation.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gemius.netpanel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatViewInflaterTest {
    @Test
    public void ownViewIsUsedAndNullFallsBackToTheDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        CompatViewInflater factory = new CompatViewInflater() {
            protected View createView(View parent, String name, Context context, AttributeSet attrs) {
                // Reads android:id as a resource value, 0 when it is absent, so that only the
                // privacy_policy view is replaced.
                boolean mine = attrs != null
                        && attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0) == R.id.privacy_policy;
                return mine ? new Button(context, attrs) : null;
            }
        };
        // A factory can be set only once per inflater, so a clone is used and the shared inflater
        // stays untouched.
        LayoutInflater inflater = LayoutInflater.from(ctx).cloneInContext(ctx);
        inflater.setFactory2(factory);
        View root = inflater.inflate(R.layout.activity_main, null);
        assertTrue(root.findViewById(R.id.privacy_policy) instanceof Button);
        // Exact class equality is used, since a Button would also pass an instanceof TextView
        // check.
        assertEquals(TextView.class, root.findViewById(R.id.term_of_use).getClass());
    }
}
