/*
 * Shows a short toast, and does nothing when the context is null.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void toast(Context context, String msg) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
