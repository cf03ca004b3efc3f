/*
 * Callbacks for memory-trim levels and low-memory notices.
 */
package unnamed;

public interface MemoryListener {
    void onTrimMemory(int level);
    void onLowMemory();
}
