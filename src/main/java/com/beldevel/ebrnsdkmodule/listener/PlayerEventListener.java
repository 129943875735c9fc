/*
 * Callbacks PlayerController invokes when JavaScript reports back navigation, load or progress.
 */
package com.beldevel.ebrnsdkmodule.listener;

public interface PlayerEventListener {
    void onBack();
    void onLoad(MediaData progressData);
    void onProgress(MediaData progressData);
}
