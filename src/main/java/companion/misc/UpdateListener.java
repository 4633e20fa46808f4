/*
 * Receives a manual update check's status and response on the main thread.
 */
package companion.misc;

import com.torsazo.companion.ota.UpdateResponse;

public interface UpdateListener {
    void onUpdateStatus(int status, UpdateResponse updateInfo);
}
