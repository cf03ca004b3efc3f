/*
 * Wires an activity's privacy-policy and terms-of-use text views so that a tap shows the matching
 * document in a web fragment over the activity's content.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.gemius.mobilemeter.WebFragment;
import com.gemius.netpanel.R;

public class LegalLinksBinder {

    /**
     * Must be called after the activity's layout holding both views has been set, otherwise the
     * lookups return null.
     */
    public static void bindLinks(final Activity activity) {
        final TextView privacyPolicyTextView = activity.findViewById(R.id.privacy_policy);
        final TextView termsOfUseTextView = activity.findViewById(R.id.term_of_use);
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(activity, WebFragment.DocumentType.PRIVACY_POLICY);
            }
        });
        termsOfUseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(activity, WebFragment.DocumentType.TERMS_AND_CONDITIONS);
            }
        });
    }

    private static void openDocument(final Activity activity, final WebFragment.DocumentType type) {
        // Replacing the root content container covers the whole screen, the back-stack entry lets
        // Back return to the activity, and committing with state loss allowed avoids an exception
        // when the tap comes after state was saved.
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, WebFragment.forDocument(type)).addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
