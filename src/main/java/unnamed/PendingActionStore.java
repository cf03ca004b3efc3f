package unnamed;

import android.app.PendingIntent;

import com.gemius.mobilemeter.application.PreferencesField;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.scheduler.GemiusPendingIntent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PendingActionStore {
    private HashMap<String, LinkedList<GemiusPendingIntent>> queues = new HashMap<>();

    public boolean hasPendingAction(ActionType actionType) {

        for (Map.Entry<String, LinkedList<GemiusPendingIntent>> entry:queues.entrySet()){
            for(GemiusPendingIntent intent: entry.getValue()){
                if(actionType.equals(intent.getReason())){
                    AppLog.info("n7.PendingEventsQueue", "PendingEventsQueue contains " + actionType.getIntentAction() + " Action waits for: " + entry.getKey());
                    return true;
                }
            }
        }

        return false;
    }

    public void flushQueue(String intentAction) {
        LinkedList<GemiusPendingIntent> allEvents = queues.get(intentAction);

        if (allEvents != null && !queues.isEmpty()) {
            AppLog.info("n7.PendingEventsQueue", "Pending actions (" + allEvents.size() + ") waiting for " + intentAction);
            queues.remove(intentAction);

            for (GemiusPendingIntent event : allEvents) {
                try {
                    final PendingIntent pendingForService = event.getPendingForService();
                    if (pendingForService != null) {
                        pendingForService.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }

            persistQueues();
        }
    }

    public synchronized void enqueue(String intentAction, GemiusPendingIntent pendingIntent) {
        LinkedList<GemiusPendingIntent> list = queues.get(intentAction);

        if (list == null) {
            list = new LinkedList<>();
            queues.put(intentAction, list);
        }

        if (!list.contains(pendingIntent)) {
            list.add(pendingIntent);
        }

        persistQueues();
    }

    public synchronized void restoreQueues() {
        Serializable serializable = Preferences.load(PreferencesField.PendingIntentMap);
        if (serializable != null) {
            try {
                queues = (HashMap<String, LinkedList<GemiusPendingIntent>>) serializable;
            } catch (ClassCastException e) {
                queues = new HashMap<>();
            }
        } else {
            queues = new HashMap<>();
        }
    }

    public synchronized void clear() {
        queues.clear();
    }

    public synchronized void persistQueues() {
        Preferences.save(PreferencesField.PendingIntentMap, queues);
    }
}
