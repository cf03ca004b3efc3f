package com.gemius.sdk.audience.internal;

import com.gemius.sdk.audience.BaseEvent;

import java.io.Serializable;
import java.util.Queue;

/**
 * Serializable holders for queued events and saved queues.
 */
public class StateWrappers {

    /**
     * An event with its creation time. Equal when the events are equal, whatever the times.
     */
    public static class TimestampedEvent implements Serializable {
        public final BaseEvent event;
        public final long timestampMillis;

        public TimestampedEvent(BaseEvent event) {
            this.event = event;
            this.timestampMillis = System.currentTimeMillis();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TimestampedEvent))
                return false;
            BaseEvent other = ((TimestampedEvent) o).event;
            return event == null ? other == null : event.equals(other);
        }

        @Override
        public int hashCode() {
            return event == null ? 0 : event.hashCode();
        }
    }

    /**
     * A queue of TimestampedEvent items, as saved to the preferences.
     */
    public static class QueueState implements Serializable {
        public Queue queue;

        public QueueState(Queue queue) {
            this.queue = queue;
        }
    }
}
