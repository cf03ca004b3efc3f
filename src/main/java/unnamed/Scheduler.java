/*
 * Singleton that decides when each action runs. It keeps, per action type, the time of the last
 * completed attempt, and computes the next alarm from the configuration's invocation time for the
 * current state. Success and failure reports both record that time and schedule the next alarm.
 * Certain failures also park a retry in a queue keyed by the intent action that should release it,
 * and incoming intents or connectivity flush that queue. Screen and user-presence events switch
 * the state, a state change reschedules the periodic actions, and a forced update roughly once a
 * day is tracked in preferences.
 */
package unnamed;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.application.PreferencesField;
import com.gemius.mobilemeter.exception.InternetConnectionException;
import com.gemius.mobilemeter.exception.UserNotAgreedException;
import com.gemius.mobilemeter.exception.UserNotPresentException;
import com.gemius.mobilemeter.modules.Action;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.IAction;
import com.gemius.mobilemeter.scheduler.GemiusPendingIntent;
import com.gemius.mobilemeter.scheduler.SchedulerConfiguration;
import com.gemius.mobilemeter.scheduler.SchedulerState;
import com.gemius.mobilemeter.scheduler.time.SchedulerTime;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class Scheduler {
    // actions waiting for an intent action (connectivity, user present, ...)
    private final PendingActionStore pendingActions = new PendingActionStore();
    // invocation times per action type and scheduler state
    private SchedulerConfiguration configuration = new SchedulerConfiguration();
    // current scheduling state; selects which invocation times apply
    private SchedulerState state = SchedulerState.Active;
    // time of the last completed attempt per action type, persisted in preferences
    private HashMap<ActionType, Long> lastSuccessTimes;
    /**
     * Wall-clock time of the next forced update; 0 means none has been planned yet, which
     * onUserPresent treats as a first run.
     */
    private long nextForcedUpdate;
    // singleton; restores pending queues and last success times
    private Scheduler(){
        // Queues and success times are loaded here, before any call can reach isDue or
        // isScheduled, which read lastSuccessTimes without a null check.
        pendingActions.restoreQueues();
        loadLastSuccess();
        nextForcedUpdate = GemiusApplication.getDefaultPreferences().getLong(PreferencesField.NextForcedUpdate.name(), 0);
    }
    public static Scheduler getInstance() {
        return SingletonHolder.instance;
    }
    /**
     * Maps a received intent to a pending-intent wrapper for its action type; returns null when
     * the intent, its action, the action lookup or its type is missing.
     */
    private static GemiusPendingIntent buildPendingIntent(Intent receivedIntent){
        GemiusPendingIntent pi = null;
        if (receivedIntent != null) {
            String receivedAction = receivedIntent.getAction();
            if(receivedAction != null){
                Action action = ActionType.getAction(receivedAction);
                if(action != null){
                    ActionType actionType = action.getActionType();
                    if(actionType != null){
                        pi = new GemiusPendingIntent(receivedIntent, actionType);
                    }
                }
            }
        }
        return pi;
    }
    // dispatches actions waiting for the given intent action
    public void dispatchPendingAction(String intentAction){
        pendingActions.flushQueue(intentAction);
    }
    // dispatches actions waiting for connectivity
    public void onInternetAvailable(boolean isAvailable) {
        if (isAvailable) {
            AppLog.info("n7.Scheduler", "Dispatch pending actions. Invoked by com.gemius.netpanel.action.INTERNET_AVAILABLE");
            pendingActions.flushQueue("com.gemius.netpanel.action.INTERNET_AVAILABLE");
        }

    }
    public SchedulerConfiguration getConfiguration() {
        return configuration;
    }
    public void setConfiguration(SchedulerConfiguration configuration){
        AppLog.verbose("n7.Scheduler", "NEW CONFIGURATION SET: " + configuration);
        this.configuration = configuration;
    }
    public boolean isDue(ActionType actionType){
        if(lastSuccessTimes.containsKey(actionType)){
            // due once the next invocation time after the last success has passed
            long now = System.currentTimeMillis();
            SchedulerTime shTime = getConfiguration().getActionInvocationTime(actionType, state);
            // without an invocation time in this state it never comes due
            if (shTime == null) {
                return false;
            }
            long invokeTime = shTime.getInvokeTime(lastSuccessTimes.get(actionType));
            // Strictly earlier: when the invoke time equals now, the action is not yet due.
            return invokeTime < now;
        }
        // never executed
        return true;
    }

    /**
     * Reports whether the action has any future run, checking in order for a recorded attempt with
     * an Active-state invocation time, a queued retry, or an alarm. The time argument only feeds
     * the logged invoke time.
     */
    public boolean isScheduled(ActionType actionType, long time) {
        boolean isScheduled = false;
        if(lastSuccessTimes.containsKey(actionType)){
            // Uses the Active-state times regardless of the current state.
            SchedulerTime shTime = configuration.getActionInvocationTime(actionType, SchedulerState.Active);
            if(shTime == null)
            {
                AppLog.warn("n7.Scheduler", "Scheduler Action " + actionType + " present in lastSuccessMethod, but no configuration");
            }
            else
            {
                long invokeTime = shTime.getInvokeTime(time);
                AppLog.info("n7.Scheduler", "Scheduler Action " + actionType + " scheduled at: " + LogFormat.formatTime(invokeTime));
                isScheduled = true;
            }
        }else if(pendingActions.hasPendingAction(actionType)){
            AppLog.info("n7.Scheduler", "Scheduler Action " + actionType + " scheduled but waiting for action");
            isScheduled = true;
        }else if (AlarmScheduler.getInstance().hasAlarm(actionType)){
            isScheduled = true;
        }else{
            AppLog.info("n7.Scheduler", "Scheduler Action " + actionType + " not scheduled");
        }
        return isScheduled;
    }
    public void onActionFailed(IAction action, Exception e, Bundle args){
        // Reports without an exception, or for a type with no intent action, are dropped without
        // any rescheduling.
        if(action == null || action.getActionType().getIntentAction() == null || e == null){
            AppLog.error("n7.Scheduler", "Received failure for invalid action: " + action);
            return;
        }
        AppLog.warn("n7.Scheduler", "[FAILURE] " + LogFormat.describeAction(action) + "; " + e);
        GemiusPendingIntent pendingIntent = new GemiusPendingIntent(action);
        long failedTime = System.currentTimeMillis();
        // Only these four exception kinds queue a retry. Connection and unknown-host failures wait
        // for the internet-available action, absent-user failures wait for the user-present
        // broadcast, and missing agreement waits for the collect-runtime action. Any other
        // exception relies on the alarm below alone.
        if (e instanceof InternetConnectionException) {
            pendingActions.enqueue("com.gemius.netpanel.action.INTERNET_AVAILABLE", buildActionIntent(action));
        } else if (e instanceof UserNotPresentException) {
            pendingActions.enqueue(Intent.ACTION_USER_PRESENT, buildActionIntent(action));
        } else if (e instanceof UserNotAgreedException){
            pendingActions.enqueue("com.gemius.netpanel.action.COLLECT_RUNTIME", buildActionIntent(action));
        } else if (e instanceof UnknownHostException)
        {
            pendingActions.enqueue("com.gemius.netpanel.action.INTERNET_AVAILABLE", buildActionIntent(action));
        }

        // The failure time is stored as the last attempt, so isDue and the next alarm count from
        // the failure rather than from the earlier success.
        recordLastSuccess(action, failedTime);
        SchedulerTime shTime = configuration.getActionInvocationTime(action.getActionType(), state);
        if(shTime != null){
            long invokeTime = shTime.getInvokeTime(failedTime);
            // Uses the alarm scheduler's overload without a force flag, unlike the success path.
            AlarmScheduler.getInstance().scheduleAlarm(AlarmManager.RTC_WAKEUP, invokeTime, pendingIntent);
        }

    }

    // records the success and schedules the next run
    public void onActionSucceeded(IAction action){
        if(action == null || action.getActionType().getIntentAction() == null){
            AppLog.error("n7.Scheduler", "Received success for ActionType without intent action");
            return;
        }

        long successTime = System.currentTimeMillis();
        recordLastSuccess(action, successTime);
        AppLog.debug("n7.Scheduler", "[SUCCESS] " + LogFormat.describeAction(action));
        GemiusPendingIntent pendingIntent = new GemiusPendingIntent(action);
        SchedulerTime shTime = configuration.getActionInvocationTime(action.getActionType(), state);
        if(shTime != null){
            long invokeTime = shTime.getInvokeTime(successTime);
            // The next run counts from the success time in the current state; when that state has
            // no invocation time, no alarm is set.
            scheduleAlarm(action.getActionType(), pendingIntent, invokeTime, false);
        }
    }

    public void onScreenOff() {
        AppLog.verbose("n7.Scheduler", "onScreenOff");
        setSchedulingState(SchedulerState.Normal);
    }
    public void onScreenOn() {
        AppLog.verbose("n7.Scheduler", "onScreenOn");
        setSchedulingState(SchedulerState.Active);
    }
    public void onUserPresent() {
        AppLog.verbose("n7.Scheduler", "onUserPresent");
        setSchedulingState(SchedulerState.Active);
        // A zero value means no forced update was planned, so the first user presence only plans
        // one a day ahead. Later, presence past that time forces a reschedule, which plans the
        // next one.
        if (nextForcedUpdate == 0) {
            scheduleNextForcedUpdate();
        } else if (nextForcedUpdate <= System.currentTimeMillis()) {
            updatePeriodicActions(true);
        }
    }

    public void onIntentReceived(Intent intent) {
        // An original intent carried as an extra takes precedence over the received intent when
        // identifying the alarm to remove.
        GemiusPendingIntent pendingIntent = buildPendingIntent(intent.getParcelableExtra("original_intent"));
        if(pendingIntent == null)
        {
            pendingIntent = buildPendingIntent(intent);
        }
        else
        {
            AppLog.warn("n7.Scheduler", "Using broadcast intent from extra original_intent");
        }

        if(pendingIntent != null)
        {
            // The alarm that delivered this intent has fired, so its record is dropped before
            // dispatching.
            AlarmScheduler.getInstance().removeAlarm(pendingIntent);
        }

        // Actions queued for this intent's action are released whether or not an alarm matched.
        dispatchPendingAction(intent.getAction());
    }

    public void clearPendingActions() {
        // Empties the queues in memory, then writes them to storage.
        pendingActions.clear();
        pendingActions.persistQueues();
    }

    // invoke reschedule
    public synchronized void setSchedulingState(final SchedulerState state) {
        AppLog.verbose("n7.Scheduler", "NEW SCHEDULING STATE: " + state.name());
        // Setting the same state again does nothing, so repeated screen events do not trigger a
        // reschedule.
        if (this.state != state) {
            this.state = state;
            reschedule();
        }
    }

    /**
     * Periodic actions with a recorded attempt get an alarm counted from now in the current state.
     * Those never attempted are started at once through their service intent. A forced run also
     * plans the next forced update.
     */
    public void updatePeriodicActions(final boolean forced) {
        AppLog.verbose("n7.Scheduler", "updatePeriodicActions");
        long now = System.currentTimeMillis();
        for (ActionType actionType : configuration.getPeriodicActions()) {
            if (lastSuccessTimes.containsKey(actionType)) {
                // Requires each periodic action to have an invocation time for the current state.
                long invokeTime = configuration.getActionInvocationTime(actionType, state).getInvokeTime(now);
                scheduleAlarm(actionType, new GemiusPendingIntent(new Action(actionType)), invokeTime, forced);
            } else {
                AppLog.info("n7.Scheduler",
                        "lastSuccessMethod does not contain action:" + actionType.getIntentAction() + "; starting");
                GemiusApplication.getAppContext().startService(IntentFactory.createActionIntent(GemiusApplication.getAppContext(), actionType));
            }
        }
        if (forced) {
            scheduleNextForcedUpdate();
        }
    }
    public void reschedule(){
        updatePeriodicActions(false);
    }

    /**
     * Builds a service intent that carries the action as the arg_action extra, so the retry can
     * restore it; returns null when the type has no intent action.
     */
    private GemiusPendingIntent buildActionIntent(IAction action){
        Intent actionIntent = IntentFactory.createActionIntent(GemiusApplication.getAppContext(),action.getActionType());
        GemiusPendingIntent pendingIntent = null;
        if(actionIntent != null){
            actionIntent.putExtra("arg_action", action);
            pendingIntent = new GemiusPendingIntent(actionIntent);
        }
        return pendingIntent;
    }

    private synchronized void loadLastSuccess(){
        // A missing stored map is replaced by an empty one, so every action type starts out as
        // due.
        lastSuccessTimes = (HashMap<ActionType, Long>)Preferences.load(PreferencesField.SchedulerLastSuccess);
        if(lastSuccessTimes == null){
            lastSuccessTimes = new HashMap<ActionType, Long>();
        }
    }
    // stores the time of the last completed attempt and persists the map
    private synchronized void recordLastSuccess(IAction action, long successTime){
        lastSuccessTimes.put(action.getActionType(), successTime);
        // The map is saved on every record so the times survive process restarts.
        Preferences.save(PreferencesField.SchedulerLastSuccess, lastSuccessTimes);
    }
    private void scheduleAlarm(ActionType actionType, GemiusPendingIntent pendingIntent, long invokeTime, boolean force) {
        AppLog.info("n7.Scheduler", "Setting alarm for " + LogFormat.describeActionType(actionType) + " at " + new Date(invokeTime) + "; forced: " + force);
        AlarmScheduler.getInstance().scheduleAlarm(AlarmManager.RTC_WAKEUP, invokeTime, pendingIntent, force);
    }
    private void scheduleNextForcedUpdate() {
        // Calendar adds one calendar day in the default time zone, so across a daylight-saving
        // change the gap can differ from 24 hours.
        Calendar nextRollover = Calendar.getInstance();
        nextRollover.add(Calendar.DAY_OF_YEAR, 1);
        nextForcedUpdate = nextRollover.getTimeInMillis();
        // apply writes asynchronously; onUserPresent reads the in-memory field.
        GemiusApplication.getDefaultPreferences().edit().putLong(PreferencesField.NextForcedUpdate.name(), nextForcedUpdate).apply();
    }

    // holder class; the instance is created on the first getInstance() call
    static final class SingletonHolder {
        /**
         * The JVM initialises the holder class once, on first use, so the scheduler is built only
         * when getInstance is first called.
         */
        private static final Scheduler instance = new Scheduler();
    }


}
