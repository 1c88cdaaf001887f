/*
 * Hosts one WebView whose pages come from a drawer menu that MenuConfigLoader fetches at startup,
 * and loads the first menu URL once that fetch finishes. onCreate wires the toolbar, drawer,
 * WebView clients and back handling, starts WebViewPlayService and creates a partial wake lock
 * that onStart acquires and onDestroy releases. The WebChromeClient shows page video fullscreen in
 * landscape and routes file inputs through uploadMessage until onActivityResult answers them. Page
 * scripts save and read playback seconds per page URL through the "Android" bridge backed by
 * VideoProgressDB, which is opened in onCreate and closed in onDestroy.
 */
package com.garralia.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView

import androidx.activity.addCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ui.AppBarConfiguration

import com.garralia.app.databinding.ActivityMainBinding
import com.garralia.app.db.VideoProgressDB
import com.garralia.app.wxapi.WeChatShare
import com.google.android.material.navigation.NavigationView

import kotlinx.coroutines.launch
import java.util.concurrent.FutureTask

class MainActivity : AppCompatActivity(){
    private lateinit var binding: ActivityMainBinding
    /**
     * Ties the chooser launched in onShowFileChooser to its branch in onActivityResult; results
     * with any other request code are not delivered to the page.
     */
    private val REQUEST_SELECT_FILE = 100
    private lateinit var toolbar: Toolbar
    private lateinit var titleView: AppCompatTextView
    private lateinit var progressBar: ProgressBar
    private lateinit var webview: WebView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var  navView: NavigationView
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * At most one file request is pending: a new chooser first answers the old callback with null,
     * and both onActivityResult and the launch-failure path set this back to null after answering.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var appBarConfiguration: AppBarConfiguration? = null
    /**
     * Created in onCreate; onStart acquires it only when it is not already held, so repeated
     * starts do not stack acquisitions.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be initialized before the page can reach saveProgress or getProgress through the JS
        // bridge.
        VideoProgressDB.init(this)
        toolbar = binding.appBarMain.toolbar
        titleView = binding.appBarMain.toolbarTitle
        toolbar.setNavigationIcon(R.drawable.baseline_menu_24)
        setSupportActionBar(toolbar)
        drawerLayout = binding.drawerLayout
        navView = binding.navView
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState() // 同步状态，使汉堡图标与抽屉状态同步

        // 设置菜单按钮可点击
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progressBar = findViewById(R.id.progress_bar)
        webview = findViewById(R.id.webview)
        initWebView()

        initSlideMenu()

        // On O and later a service started this way must call startForeground promptly; the
        // service is stopped again in onDestroy.
        val playServiceIntent = Intent(this, WebViewPlayService::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(playServiceIntent)
        } else {
            startService(playServiceIntent)
        }

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial lock keeps the CPU running while the screen may turn off; the tag string is
        // only a label.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaPlay:VideoPlay")

        // initSlideMenu assigns each menu item its list index as id, so itemId indexes straight
        // into MenuConfigLoader's list; tapping the third item (id 2) loads getMenuList()[2].url.
        navView.setNavigationItemSelectedListener { item ->
            val clickItemId = item.itemId // 根据itemId来区分点击的item
            var lastMenuItem = navView.checkedItem
            // Re-tapping the already checked item keeps the current page instead of reloading it.
            if (lastMenuItem != null && clickItemId == lastMenuItem.itemId) {
                return@setNavigationItemSelectedListener true
            }
            val clickMenu = MenuConfigLoader.getMenuList()[clickItemId]
            loadUrl(clickMenu.url)
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            true
        }

        // Back first closes an open drawer, then walks WebView history, and finishes the activity
        // only when there is no history left.
        onBackPressedDispatcher.addCallback {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                if (webview.canGoBack()) {
                    webview.goBack()
                } else {
                    finish()
                }
            }
        }
    }

    private fun initWebView() {
        webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true

            allowContentAccess = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // 开启自动播放视频
            mediaPlaybackRequiresUserGesture = false // 允许无需用户点击播放视频
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW // 允许混合内容
        }

        // 保持屏幕常亮
        webview.keepScreenOn = true
        // This is a static switch, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true)
        // Page scripts reach JSInterface as window.Android; only its @JavascriptInterface methods
        // are callable.
        webview.addJavascriptInterface(JSInterface(), "Android") // 注册 JS 调用接口
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A missing request returns false so the WebView handles the load itself.
                val url = request?.url?.toString() ?: return false
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false
                }

                try {
                    view?.context?.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        // With component and selector cleared, only the data URI and the BROWSABLE
                        // category decide which app receives the intent.
                        component = null
                        selector = null
                    })
                } catch (_: ActivityNotFoundException) {}

                return true // true 表示已拦截并处理
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Resets the bar so the next navigation starts from 0; onProgressChanged also
                // hides it at 100.
                progressBar.progress = 0
                progressBar.visibility = View.GONE
            }
        }

        webview.webChromeClient = object : WebChromeClient() {

            // These hold the fullscreen video view between onShowCustomView and onHideCustomView.
            private var customView: View? = null
            private var fullscreenHolder: FrameLayout? = null
            private var videoView: VideoView? = null
            private var contentFrame: FrameLayout? = null

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
                progressBar.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                titleView.text = title
            }

            @Deprecated("Deprecated in Java")
            override fun getVideoLoadingProgressView(): View? {
                return super.getVideoLoadingProgressView()
            }

            // Wraps the page's fullscreen view in a new FrameLayout added on top of the decor
            // view, which covers the activity's content; the cast assumes the decor view is a
            // FrameLayout.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                customView = view
                fullscreenHolder = FrameLayout(this@MainActivity).apply {
                    addView(customView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                }
                (window.decorView as FrameLayout).addView(
                    fullscreenHolder,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )

                customView?.keepScreenOn = true
                setCustomFullscreen(true)
                // 强制横屏
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            // Undoes onShowCustomView step by step, then sets portrait rather than the orientation
            // used before fullscreen.
            override fun onHideCustomView() {
                (window.decorView as FrameLayout).removeView(fullscreenHolder)
                customView!!.keepScreenOn = false
                setCustomFullscreen(false)
                customView = null
                fullscreenHolder = null
                if (videoView != null) {
                    videoView!!.setOnErrorListener(null)
                    videoView!!.setOnCompletionListener(null)
                    videoView = null
                }

                contentFrame?.requestFocus()
                // 恢复竖屏
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // Below Android 11 this works through window flags; from Android 11 on it uses the
            // insets controller, where entering hides only the status bar while leaving shows both
            // status and navigation bars, and a swipe reveals hidden bars briefly.
            private fun setCustomFullscreen(fullscreen: Boolean) {
                if (fullscreen) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // 低版本
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    } else {
                        // Android 11+，隐藏状态栏
                        val controller: WindowInsetsController? = window.insetsController
                        controller?.apply {
                            hide(WindowInsets.Type.statusBars())
                            systemBarsBehavior =
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Leaving sets FLAG_FORCE_NOT_FULLSCREEN without clearing FLAG_FULLSCREEN.
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        )
                    } else {
                        val controller: WindowInsetsController? = window.insetsController
                        controller?.apply {
                            show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                            systemBarsBehavior =
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    }
                }
            }

            // Returning true means the app owns filePathCallback and must answer it once, either
            // from onActivityResult or from the failure path below.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // 清除之前的回调
                if (uploadMessage != null) {
                    // Answering the earlier request with null ends it, so the page's earlier file
                    // input is not left waiting.
                    uploadMessage?.onReceiveValue(null)
                }

                uploadMessage = filePathCallback

                // 解析 accept 类型
                val acceptTypes = fileChooserParams.acceptTypes
                val mimeType = if (acceptTypes.isNotEmpty() && !acceptTypes[0].isNullOrEmpty()) {
                    // 处理扩展名类型，如将".jpg"转换为"image/jpeg"
                    when {
                        acceptTypes[0].startsWith(".") -> {
                            when (acceptTypes[0].lowercase()) {
                                ".jpg", ".jpeg" -> "image/jpeg"
                                ".png" -> "image/png"
                                ".pdf" -> "application/pdf"
                                else -> "*/*"
                            }
                        }
                        else -> acceptTypes[0]
                    }
                } else {
                    // 默认任意类型
                    "*/*"
                }

                // 创建文件选择Intent
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = mimeType
                }

                try {
                    // The picked files arrive in onActivityResult under REQUEST_SELECT_FILE.
                    startActivityForResult(
                        Intent.createChooser(intent, "选择文件"),
                        REQUEST_SELECT_FILE
                    )
                } catch (e: ActivityNotFoundException) {
                    // 未找到可处理文件的应用
                    uploadMessage?.onReceiveValue(null)
                    // Clearing here keeps a later onActivityResult from answering a callback that
                    // has already received null.
                    uploadMessage = null
                    Toast.makeText(this@MainActivity, "未找到文件管理器", Toast.LENGTH_SHORT).show()
                }

                return true
            }
        }
        // Gives the anonymous listener below a reference to the activity, since this inside that
        // object is the listener itself.
        val activity = this
        webview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = try {
                DownloadManager.Request(url.toUri())
            } catch (e: IllegalArgumentException) {
                // 系统下载器只接受 http/https 地址（blob:、data: 等）
                Toast.makeText(this, "无法下载此文件", Toast.LENGTH_SHORT).show()
                return@setDownloadListener
            }
            // Only the system notification reports completion; the id returned by enqueue is
            // discarded.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file goes to the public Downloads directory under a name FileUtil builds from
            // the toolbar title and the URL.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                FileUtil.getFileNameFromUrl(activity.titleView.text?.toString(), url)
            )

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show()
        }

        // Only plain image hits open the options sheet and consume the press; every other hit type
        // returns false, so the WebView's own long-press handling runs.
        webview.setOnLongClickListener { v ->
            val result = webview.hitTestResult
            if (result.type == WebView.HitTestResult.IMAGE_TYPE) {
                val imageUrl = result.extra
                if (imageUrl != null) {
                    val sheet = ImageOptionsBottomSheet.newInstance(activity.titleView.text.toString(), imageUrl)
                    sheet.setOnClickActionListener(object : ImageOptionsBottomSheet.OnClickActionListener{
                        override fun onClickSave(title: String?, imageUrl: String) {
                            // Without permission the save is not retried automatically; the user
                            // has to tap save again after granting, as the toast in
                            // onRequestPermissionsResult asks.
                            if(hasStoragePermission()) {
                                FileUtil.startDownloadAndSave(activity, title, imageUrl)
                            }else{
                                requestStoragePermission()
                            }
                        }

                        override fun onClickCopy(title: String?, imageUrl: String) {
                            ClipboardUtils.copyText(activity, imageUrl)
                        }
                    })
                    sheet.show(activity.supportFragmentManager, "ImageOptionsBottomSheet")
                }
                return@setOnLongClickListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_share) {
            // Before any page has loaded the WebView has no URL, so the first menu URL is shared
            // instead.
            var url = webview.url ?: MenuConfigLoader.getFirstMenuURL()
            WeChatShare.showShareDialog(this, titleView.text.toString(), url)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
    }

    override fun onStart() {
        super.onStart()
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock?.acquire()
        }
    }

    override fun onDestroy() {
        // Teardown order: the progress store closes, the wake lock is released, the WebView is
        // destroyed, and the playback service is stopped.
        super.onDestroy()
        VideoProgressDB.close()

        wakeLock?.release()
        webview.destroy()
        // 停止服务
        stopService(Intent(this, WebViewPlayService::class.java))
    }

    /**
     * The coroutine runs on lifecycleScope, so the menu fetch is tied to this activity's
     * lifecycle.
     */
    private fun initSlideMenu() {
        lifecycleScope.launch {
            val menuList = MenuConfigLoader.loadMenuFromUrl()
            MenuConfigLoader.setMenuList(menuList)
            navView.menu.clear()
            // Index is used as both id and order, which the navigation listener relies on to look
            // items up by id.
            menuList.forEachIndexed { index, item ->
                navView.menu.add(0, index, index, item.title).apply {
                    // Each drawer item gets an arrow layout as its trailing action view.
                    actionView =
                        layoutInflater.inflate(R.layout.item_drawer_arrow_right, navView, false)
                }
            }
        }.invokeOnCompletion {
            // This handler runs when the job ends for any reason, so the first page loads only
            // after the menu fetch has finished.
            loadUrl(MenuConfigLoader.getFirstMenuURL())
        }
    }

    private fun loadUrl(url: String) {
        // The no-cache header is sent with this navigation request.
        webview.loadUrl(url, mapOf("Cache-Control" to "no-cache"))
    }

    // 处理文件选择结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A multi-select comes back in clipData, so choosing three files gives itemCount 3 and
        // three URIs; a single pick comes back as dataString, and a cancel or missing data gives
        // null, meaning nothing was chosen.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return

            val results: Array<Uri>? = if (resultCode == RESULT_OK && data != null) {
                // 支持多文件选择
                val clipData = data.clipData
                if (clipData != null) {
                    val count = clipData.itemCount
                    Array(count) { i -> clipData.getItemAt(i).uri }
                } else {
                    // 单文件选择
                    data.dataString?.let { arrayOf(it.toUri()) }
                }
            } else {
                null
            }
            // 返回选择结果给WebView
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1111 matches the request code in requestStoragePermission; only a granted result shows
        // the toast.
        if(requestCode == 1111 && hasStoragePermission()) {
            Toast.makeText(this, "已授权，请重新保存！", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * From Android 13 the check is for READ_MEDIA_IMAGES; earlier versions check
     * WRITE_EXTERNAL_STORAGE.
     */
    internal fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    internal fun requestStoragePermission() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        ActivityCompat.requestPermissions(this, permissions, 1111)
    }

    /**
     * Pinning fontScale to 1 keeps the user's system font size from scaling this activity's text.
     */
    override fun attachBaseContext(newBase: Context) {
        // 获取当前系统配置
        val originalConfiguration = newBase.resources.configuration

        // 强制字体缩放为1（原始大小）
        originalConfiguration.fontScale = 1f

        // 创建新上下文并应用
        val updatedContext = newBase.createConfigurationContext(originalConfiguration)
        super.attachBaseContext(updatedContext)
    }

    /**
     * Bridge methods run on a WebView background thread; pageUrl posts a FutureTask to the UI
     * thread and blocks until it returns the current URL, so saved progress is keyed by the full
     * page URL.
     */
    inner class JSInterface {
        // 桥接方法运行在后台线程，WebView 只能在主线程读取
        private fun pageUrl(): String? = FutureTask { webview.url }.also { runOnUiThread(it) }.get()

        @JavascriptInterface
        fun saveProgress(seconds: Int) {
            // When there is no page URL, nothing is saved; seconds is widened to Long for storage.
            val url = pageUrl() ?: return
            VideoProgressDB.saveProgress(url, seconds.toLong())
        }

        @JavascriptInterface
        fun getProgress(): Long {
            // Returns 0 when no page URL is available.
            val url = pageUrl() ?: return 0
            return VideoProgressDB.getProgress(url)
        }
    }
}
