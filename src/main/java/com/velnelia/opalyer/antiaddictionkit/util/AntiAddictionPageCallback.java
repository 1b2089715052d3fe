/*
 * Reports a page name together with an action string.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface AntiAddictionPageCallback {
    void currentPage(String page, String action);
}
