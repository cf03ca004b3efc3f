package com.gemius.mobilemeter.modules.web;

import com.gemius.mobilemeter.modules.ActionType;
import com.gemius.mobilemeter.modules.web.data.GemiusWebResponse;
import com.gemius.mobilemeter.scheduler.SchedulerConfiguration;

import unnamed.BaseTask;
import unnamed.GetActionsTask;
import unnamed.GetConfigTask;
import unnamed.AppLog;
import unnamed.OpenBrowserTask;
import unnamed.Scheduler;
import unnamed.TaskContext;
import unnamed.TaskHost;
import unnamed.WebActionTask;

/** Runs the web actions in the calling thread and reports their outcome to the Scheduler. */
public class WebModule implements TaskContext {
    private static final String TAG = "n7.WebModule";

    private final TaskHost host;

    public WebModule(TaskHost host) {
        this.host = host;
    }

    public void run(WebAction action) {
        BaseTask task;
        switch (action.getActionType()) {
            case GET_CONFIG:
                task = new GetConfigTask(action, this);
                break;
            case GET_ACTIONS:
                task = new GetActionsTask(action, this);
                break;
            case OPEN_BROWSER:
                task = new OpenBrowserTask(host, action, this);
                break;
            default:
                AppLog.warn(TAG, "Not a web action: " + action.getActionType());
                return;
        }
        task.run();
    }

    @Override
    public void onTaskSuccess(BaseTask task) {
        if (task instanceof GetConfigTask) {
            Scheduler.getInstance().setConfiguration(new SchedulerConfiguration(((GetConfigTask) task).getConfig()));
        } else if (task instanceof GetActionsTask) {
            for (GemiusWebResponse response : ((GetActionsTask) task).getResponses()) {
                run(new WebAction(ActionType.OPEN_BROWSER, response));
            }
        }
        Scheduler.getInstance().onActionSucceeded(((WebActionTask) task).getAction());
    }

    @Override
    public void onTaskFailure(BaseTask task, Exception e) {
        Scheduler.getInstance().onActionFailed(((WebActionTask) task).getAction(), e, null);
    }
}
