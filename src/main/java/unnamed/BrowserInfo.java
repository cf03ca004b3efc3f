package unnamed;

/**
 * The activity that views web pages: its package and class name.
 */
public class BrowserInfo {
    private final String packageName;
    private final String activityName;

    public BrowserInfo(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
