/*
 * Outcomes the kit reports to the host: continue playing, or exit.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface AntiAddictionCheckCallback {
    void continuePlay();

    void exit();
}
