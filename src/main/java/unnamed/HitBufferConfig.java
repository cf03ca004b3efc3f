package unnamed;

/**
 * Single shared instance. Setters forward a change to HitBuffer only once AppContext is set;
 * before that they only store the value.
 */
public class HitBufferConfig extends AudienceConfig
{
    private static final HitBufferConfig INSTANCE = new HitBufferConfig();
    private boolean bufferedMode = false;
    private Integer bufferFlushInterval = null;
    private boolean powerSavingMode;

    private HitBufferConfig()
    {
        powerSavingMode = false;
        // The default is smaller than NetPanelConfig's 10000.
        bufferSize = 1000;
        bufferingTimeout = 604800;
    }

    public static HitBufferConfig getSingleton()
    {
        return INSTANCE;
    }

    public Integer getBufferFlushInterval()
    {
        return bufferFlushInterval;
    }

    public boolean getBufferedMode()
    {
        return bufferedMode;
    }

    public boolean getPowerSavingMode()
    {
        return powerSavingMode;
    }

    public void setBufferFlushInterval(Integer integer)
    {
        // The reference check covers both values being null, and equals covers equal boxed values.
        // Only a real change is stored and forwarded, and null can be passed on.
        if(bufferFlushInterval != integer && (bufferFlushInterval == null || !bufferFlushInterval.equals(integer)))
        {
            bufferFlushInterval = integer;
            if(AppContext.get() != null)
                AudienceEventManager.getSingleton().setFlushInterval(integer);
        }
    }

    public void setBufferedMode(boolean flag)
    {
        if(bufferedMode != flag)
        {
            bufferedMode = flag;
            // Only switching buffered mode off sends the buffer. Switching it on sends nothing.
            if(!bufferedMode && AppContext.get() != null)
                AudienceEventManager.getSingleton().sendBuffer(false);
        }
    }

    public void setPowerSavingMode(boolean flag)
    {
        if(powerSavingMode != flag)
        {
            powerSavingMode = flag;
            if(AppContext.get() != null)
                AudienceEventManager.getSingleton().setPowerSavingMode(flag);
        }
    }

}
