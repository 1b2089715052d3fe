package com.lanvilia.alone.web

import android.webkit.WebViewClient

/**
 * Keeps the pages of WebActivity, and the links followed from them, inside its WebView.
 */
class PageClient : WebViewClient()
