package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * The same login screen; the manifest fixes it to landscape.
 */
public class LandLoginActivity extends PortraitLoginActivity {
}
