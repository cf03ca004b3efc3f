/*
 * A LayoutInflater factory that creates framework views through the inflater. A qualified name is
 * created as given, and a bare name is tried under the android.widget, android.view and
 * android.webkit packages in turn.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * LayoutInflater factory base. The default onCreateView builds the view the platform way and
 * returns null when it cannot, so the inflater falls back to its own path.
 */
public abstract class ViewInflater implements LayoutInflater.Factory2 {

    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A dot marks a fully qualified class, such as a custom view, so no prefix is added.
        if (name.indexOf('.') >= 0) {
            return createViewOrNull(inflater, name, null, attrs);
        }
        // For example, "WebView" fails as android.widget.WebView and as android.view.WebView, then
        // succeeds as android.webkit.WebView.
        for (String prefix : PREFIXES) {
            View view = createViewOrNull(inflater, name, prefix, attrs);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }

    protected abstract View createView(View parent, String name, Context context, AttributeSet attrs);

    private static View createViewOrNull(LayoutInflater inflater, String name, String prefix, AttributeSet attrs) {
        try {
            return inflater.createView(name, prefix, attrs);
        } catch (Exception e) {
            return null;
        }
    }
}
