package unnamed;

import com.gemius.mobilemeter.application.GemiusApplication;
import com.gemius.mobilemeter.event.GemiusEvent;
import com.gemius.sdk.audience.BaseEvent;

public class WifiSenderTask extends BaseTask {
    private static final String TAG = "n7." + WifiSenderTask.class.getSimpleName();
    private final WifiPayload collector;

    public WifiSenderTask(WifiPayload collector) {
        this.collector = collector;
    }

    @Override
    public void doWork() {
        AppLog.info(TAG, "WifiSender task");

        GemiusEvent event = new GemiusEvent(GemiusApplication.getAppContext(), "WifiSenderTask");
        event.setEventType(BaseEvent.EventType.DATA);
        event.setExtraParameters(collector.getParameters());
        event.addExtraParameter("ts", String.valueOf(System.currentTimeMillis()));
        event.sendEvent();
    }
}
