package unnamed;

import com.gemius.mobilemeter.modules.IAction;
import com.gemius.mobilemeter.modules.web.WebAction;

public abstract class WebActionTask extends BaseTask {
    protected WebAction action;

    public WebActionTask(WebAction action, TaskContext taskContext) {
        this.action = action;
        setContext(taskContext);
    }

    public IAction getAction() {
        return action;
    }
}
