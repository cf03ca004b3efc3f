package unnamed;

/** Hears how a task ended. */
public interface TaskContext {
    void onTaskSuccess(BaseTask task);

    void onTaskFailure(BaseTask task, Exception e);
}
