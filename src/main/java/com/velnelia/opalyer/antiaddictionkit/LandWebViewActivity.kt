package com.velnelia.opalyer.antiaddictionkit

import com.lanvilia.alone.web.WebActivity

// The app's web page screen; the manifest fixes it to landscape.
class LandWebViewActivity : WebActivity()
