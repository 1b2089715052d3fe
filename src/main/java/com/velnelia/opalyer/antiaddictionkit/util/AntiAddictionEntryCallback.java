/*
 * Single hook invoked when an entry is clicked.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface AntiAddictionEntryCallback {
    void clickEntry();
}
