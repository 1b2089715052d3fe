/*
 * Shows a web page with a title bar and a back icon, in a screen launched for a result. start()
 * puts the url and title into intent extras. onCreate inflates the layout and sets up the WebView
 * through initWebView, then fills in the title and loads the url, both read lazily from those
 * extras. All view access goes through getViewById and its cache, every finish reports RESULT_OK,
 * and onDestroy destroys the WebView.
 */
package com.lanvilia.alone.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lanvilia.alone.R

open class WebActivity : AppCompatActivity() {
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Read on first use, after the intent is set; a missing extra falls back to a non-null value,
     * so loadUrl and the title text never get null.
     */
    private val url: String by lazy { intent.getStringExtra("url") ?: "" }
    private val title: String by lazy { intent.getStringExtra("title") ?: "" }

    open fun getViewById(id: Int): View? {
        // On a hit the cached view is returned; on a miss the found view is stored. If
        // findViewById gives null, the return inside the lambda leaves the method before anything
        // is cached, so a later call tries the lookup again.
        return viewCache.getOrPut(id) { findViewById<View>(id) ?: return null }
    }

    companion object {
        /**
         * A null activity does nothing; a null title is stored as is and later replaced through
         * the lazy fallback.
         */
        fun start(activity: Activity?, requestCode: Int, url: String, title: String?) {
            activity ?: return
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            activity.startActivityForResult(intent, requestCode)
        }

        private fun onBackIconClick(activity: WebActivity, view: View) {
            activity.finish()
        }
    }

    @SuppressLint("JavascriptInterface")
    protected fun initWebView() {
        (getViewById(R.id.iv_back_icon) as ImageView).setOnClickListener {
            onBackIconClick(
                this,
                it
            )
        }
        // Each cast assumes the layout holds that view; if getViewById returns null the cast
        // throws.
        val webSetting = (getViewById(R.id.web_view) as WebView).settings
        webSetting.apply {
            javaScriptEnabled = true;
            //关闭缩放
            builtInZoomControls = false;
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
            //缓存模式如下：
            //LOAD_CACHE_ONLY:不使用网络，只读取本地缓存数据
            //LOAD_DEFAULT:根据cache-control决定是否从网络上取数据
            //LOAD_NO_CACHE：不使用缓存，只从网络获取数据
            // LOAD_CACHE_ELSE_NETWORK：只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
            cacheMode = WebSettings.LOAD_NO_CACHE;
            loadWithOverviewMode = true;
            saveFormData = true;
            // 设置启动javascript解析
            javaScriptEnabled = true;
            // 开启定位
            setGeolocationEnabled(true);
            setGeolocationDatabasePath(getDir("database", MODE_PRIVATE).path);
            domStorageEnabled = true;
            allowContentAccess = true;
        }
        // mixedContentMode exists only from API 21, so older devices skip this setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (getViewById(R.id.web_view) as WebView).settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        }
        (getViewById(R.id.web_view) as WebView).webChromeClient = WebChromeClient()
        (getViewById(R.id.web_view) as WebView).webViewClient = PageClient()
    }

    /**
     * Every exit through finish, including the back icon handler, reports RESULT_OK to the caller
     * of startActivityForResult.
     */
    override fun finish() {
        setResult(RESULT_OK)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_layout)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // Must follow setContentView: before the layout is inflated every lookup returns null and
        // the casts in initWebView would throw.
        initWebView()

        (getViewById(R.id.tv_webview_title) as TextView).text = title
        (getViewById(R.id.web_view) as WebView).loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        (getViewById(R.id.web_view) as WebView?)?.apply {
            destroy()
        }
    }

}
