package unnamed;

import android.content.pm.PackageManager;

/** What a task needs from the component that runs it (a Service has it). */
public interface TaskHost {
    PackageManager getPackageManager();
}
