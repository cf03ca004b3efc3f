/*
 * Takes each start command, reports its intent to the Scheduler, works out which action it carries
 * and runs that action on one worker thread, so actions never overlap. The action comes from the
 * "arg_action" extra, or else from the intent's action string through ActionType. Before running,
 * it checks for a network and then for a registered user, which OPEN_BROWSER does not need. Failed
 * checks are reported back to the Scheduler. WIFI actions scan, then send the results and report
 * success, and every other type goes to WebModule. The service cannot be bound.
 */
package com.gemius.mobilemeter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.exception.InternetConnectionException;
import com.gemius.mobilemeter.exception.UserNotAgreedException;
import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.IAction;
import com.gemius.mobilemeter.modules.web.WebAction;
import com.gemius.mobilemeter.modules.web.WebModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppUtils;
import unnamed.BaseTask;
import unnamed.Scheduler;
import unnamed.TaskContext;
import unnamed.TaskHost;
import unnamed.WifiScanTask;
import unnamed.WifiSenderTask;

/** Runs the action each start command names, one at a time on a worker thread. */
public class GemiusService extends Service implements TaskHost {
    /**
     * A single thread, so a second command waits behind the first instead of running alongside it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Scheduler.getInstance().onIntentReceived(intent);
        IAction action = (IAction) intent.getSerializableExtra("arg_action");
        if (action == null) {
            action = ActionType.getAction(intent.getAction());
        }
        if (action != null) {
            final IAction toRun = action;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    runAction(toRun);
                }
            });
        }
        // Not sticky: after the process is killed, the system restarts the service only for
        // pending start intents.
        return START_NOT_STICKY;
    }

    private void runAction(final IAction action) {
        ActionType type = action.getActionType();
        if (!AppUtils.isNetworkAvailable()) {
            Scheduler.getInstance().onActionFailed(action, new InternetConnectionException("No network connection"), null);
        } else if (type != ActionType.OPEN_BROWSER && AudienceUserManager.getCurrentUser() == null) {
            Scheduler.getInstance().onActionFailed(action, new UserNotAgreedException("No registered user"), null);
        } else if (type == ActionType.WIFI) {
            new WifiScanTask(new TaskContext() {
                @Override
                public void onTaskSuccess(BaseTask task) {
                    // The scan results are sent synchronously on this thread, before the action is
                    // reported as succeeded.
                    new WifiSenderTask(((WifiScanTask) task).getCollector()).doWork();
                    Scheduler.getInstance().onActionSucceeded(action);
                }

                @Override
                public void onTaskFailure(BaseTask task, Exception e) {
                    Scheduler.getInstance().onActionFailed(action, e, null);
                }
            }).run();
        } else {
            new WebModule(this).run(action instanceof WebAction ? (WebAction) action : new WebAction(type));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
