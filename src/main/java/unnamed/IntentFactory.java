package unnamed;

import android.content.Context;
import android.content.Intent;

import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.service.GemiusService;

/** Builds intents for GemiusService. */
public final class IntentFactory {
    // service intent for the action type, or null if it has no intent action
    public static Intent createActionIntent(Context context, ActionType type) {
        Intent intent = null;
        String action = type.getIntentAction();
        if (action != null) {
            intent = createServiceIntent(context);
            intent.setAction(action);
        }
        return intent;
    }
    // explicit intent for GemiusService
    public static Intent createServiceIntent(Context context) {
        // An explicit component, so the intent reaches only GemiusService whatever its action.
        return new Intent(context, GemiusService.class);
    }
}
