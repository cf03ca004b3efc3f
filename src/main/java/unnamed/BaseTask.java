package unnamed;

/** A unit of work; its outcome goes to the context, if one is set. */
public abstract class BaseTask implements Runnable {
    private TaskContext context;

    public void setContext(TaskContext context) {
        this.context = context;
    }

    public abstract void doWork();

    @Override
    public void run() {
        doWork();
    }

    protected void notifySuccess(BaseTask task) {
        if (context != null) {
            context.onTaskSuccess(task);
        }
    }

    protected void notifyFailure(BaseTask task, Exception e) {
        if (context != null) {
            context.onTaskFailure(task, e);
        }
    }
}
