package com.velnelia.opalyer.antiaddictionkit.account;

import android.os.Bundle;

import com.velnelia.opalyer.antiaddictionkit.BaseActivity;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;

/**
 * Login screen opened by "switch account": it shows the kit's login dialog. It is registered with
 * ActivityManager, so a finished login (continuePlay) or exit closes it.
 */
public class PortraitLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.INSTANCE.add(this);
        new V2LoginDialog(this).show();
    }
}
