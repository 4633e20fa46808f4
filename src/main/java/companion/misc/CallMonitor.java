/*
 * Contract for a call monitor that is refreshed on demand and polled for readiness.
 */
package companion.misc;

public interface CallMonitor {
    void update();

    boolean isReady();
}
