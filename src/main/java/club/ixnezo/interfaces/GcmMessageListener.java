/*
 * Callback that is handed a received message as an Intent.
 */
package club.ixnezo.interfaces;

import android.content.Intent;

public interface GcmMessageListener {

    void onMessage(Intent intent);
}
