/*
 * Lets a subclass supply views through createView; when that gives null on API 11 or later, it
 * falls back to the inherited onCreateView, and below API 11 a null result is returned as is.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public abstract class CompatViewInflater extends ViewInflater {
    protected CompatViewInflater() {
    }

    @Override
    public View onCreateView(View parent, final String name, Context context, AttributeSet attrs) {
        View view = createView(parent, name, context, attrs);
        // On API 11+ fall back to the default implementation when nothing was created
        if (view == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view = super.onCreateView(parent, name, context, attrs);
        }
        return view;
    }

}
