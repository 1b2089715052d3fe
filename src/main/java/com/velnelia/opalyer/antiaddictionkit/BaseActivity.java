package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the kit's screens: each one becomes the activity the kit shows its dialogs on.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CgAntiAddiction.getInstance().updateActivity(this);
    }
}
