/*
 * Adds buffered mode, flush interval and power-saving mode to the audience settings. The private
 * constructor sets a buffer size of 1000 and a timeout of 604800, so the singleton starts
 * unbuffered with no flush interval. Each setter acts only when the value changes, so repeating
 * the current value never reaches AudienceEventManager.
 */
package unnamed;

/**
 * Single shared instance. Setters forward a change to AudienceEventManager only once AppContext is set;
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

    public void setBufferFlushInterval(Integer interval)
    {
        // The reference test plus equals covers null on either side: null to 5 changes, 5 to an
        // equal boxed 5 does nothing, and 5 to null changes because equals(null) is false.
        if(bufferFlushInterval != interval && (bufferFlushInterval == null || !bufferFlushInterval.equals(interval)))
        {
            bufferFlushInterval = interval;
            if(AppContext.get() != null)
                AudienceEventManager.getSingleton().setFlushInterval(interval);
        }
    }

    public void setBufferedMode(boolean bufferedMode)
    {
        if(this.bufferedMode != bufferedMode)
        {
            this.bufferedMode = bufferedMode;
            // Only switching buffered mode off flushes, through sendBuffer(false); switching it on
            // just stores the flag.
            if(!this.bufferedMode && AppContext.get() != null)
                AudienceEventManager.getSingleton().sendBuffer(false);
        }
    }

    public void setPowerSavingMode(boolean powerSavingMode)
    {
        if(this.powerSavingMode != powerSavingMode)
        {
            this.powerSavingMode = powerSavingMode;
            if(AppContext.get() != null)
                AudienceEventManager.getSingleton().setPowerSavingMode(powerSavingMode);
        }
    }

}
