package unnamed;

import android.content.Context;

/**
 * Single shared instance with a larger default buffer of 10000.
 */
public class NetPanelConfig extends AudienceConfig
{
    private static final NetPanelConfig INSTANCE = new NetPanelConfig();
    private String netPanelUid;

    private NetPanelConfig()
    {
        bufferSize = 10000;
        bufferingTimeout = 604800;
    }

    public static NetPanelConfig getSingleton()
    {
        return INSTANCE;
    }

    /**
     * The context is stored first, and NetpanelTrackerService.getSingleton() is called only for its effect.
     * Its return value is dropped.
     */
    public static void sendBufferedEvents(Context context)
    {
        AppContext.set(context);
        NetpanelTrackerService.getSingleton();
    }

    public String getNetPanelUID()
    {
        return netPanelUid;
    }

    public void setNetPanelUID(String uid)
    {
        netPanelUid = uid;
    }
}
