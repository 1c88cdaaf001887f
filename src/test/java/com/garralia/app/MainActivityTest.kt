/*
 * Drives MainActivity under Robolectric to check several behaviours: start-up and teardown, back
 * navigation, and the page title and progress bar. It also covers link handling, full-screen
 * video, file chooser results, the JavaScript bridge that stores video positions, and window
 * visibility. The two shadows at the end replace WebView methods only for the tests that name them
 * in Config. One records the visibility that reaches WebView; the other throws when getUrl is
 * called off the main thread, so bridge calls made from another thread expose any such read.
 */
package com.garralia.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garralia.app.db.VideoProgressDB
import com.garralia.app.ui.BackgroundMediaWebView
import com.google.android.material.navigation.NavigationView
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageScreenAndKeepsPlaying() {
        // The font scale is raised before launch, and the activity is expected to reset it to 1.
        RuntimeEnvironment.setFontScale(1.5f)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertNotNull(App.wxApi)
        assertEquals(1f, activity.resources.configuration.fontScale)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertSame(toolbar, activity.findViewById<View>(R.id.toolbar_title).parent)
        assertNotNull(toolbar.navigationIcon)
        assertTrue(activity.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
        assertTrue(activity.findViewById<View>(R.id.nav_view) is NavigationView)
        assertTrue(activity.findViewById<View>(R.id.progress_bar) is ProgressBar)
        assertTrue(activity.web is BackgroundMediaWebView)
        // A wake lock should be held while the activity runs and released on destroy, which the
        // end of the test checks.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Robolectric only records the start intent, so the service is created and started by hand
        // to see its foreground notification.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(WebViewPlayService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(WebViewPlayService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        controller.pause().stop().destroy()
        // Destroying the activity should stop the same service component it started.
        assertEquals(started.component, shadowOf(activity.application).nextStoppedService.component)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun backClosesTheDrawerThenGoesBackThenLeaves() {
        val activity = launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The drawer's slide only advances through computeScroll, so the wait steps it; this first
        // back press closes the drawer without going back.
        waitFor { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }

        // With history, back should call goBack once and keep the activity; without history, it
        // should finish the activity.
        activity.shadowWeb.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.shadowWeb.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.shadowWeb.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageShowsTitleAndProgressAndKeepsWebLinks() {
        val activity = launch()
        val web = activity.web
        val chrome = activity.shadowWeb.webChromeClient
        val client = activity.shadowWeb.webViewClient
        val bar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        chrome.onReceivedTitle(web, "第一页")
        assertEquals("第一页", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
        // Progress below 100 after loading has finished must not leave the bar showing, because
        // onPageFinished hides it again.
        chrome.onProgressChanged(web, 60)
        client.onPageFinished(web, "https://example.com/")
        assertEquals(View.GONE, bar.visibility)

        // http and https URLs stay in the WebView; other schemes are handed to an ACTION_VIEW
        // intent, and the call returns true.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://example.com/a")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.com/b")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/chat")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("weixin://dl/chat", opened.dataString)
        // checkActivities(true) makes starting an activity that has no handler fail, so tel: is
        // still claimed but nothing is recorded as started.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:10086")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fullScreenVideoFillsTheWindowInLandscape() {
        val activity = launch()
        val chrome = activity.shadowWeb.webChromeClient
        val video = View(activity)
        chrome.onShowCustomView(video, null)
        // The custom view sits inside a container added to the decor view, hence parent.parent.
        assertSame(activity.window.decorView, video.parent.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        chrome.onHideCustomView()
        assertNull(video.parent.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun fileInputPicksFilesOfTheAcceptedType() {
        val activity = launch()
        var picked: Array<Uri>? = emptyArray()
        fun choose(accept: String): Intent {
            activity.shadowWeb.webChromeClient.onShowFileChooser(activity.web, ValueCallback { picked = it }, params(accept))
            return shadowOf(activity).nextStartedActivityForResult?.intent ?: Intent()
        }
        for ((accept, type) in listOf(".JPG" to "image/jpeg", ".png" to "image/png", ".pdf" to "application/pdf",
                ".doc" to "*/*", "video/*" to "video/*", "" to "*/*")) {
            // The started intent is a chooser that wraps the GET_CONTENT intent in EXTRA_INTENT.
            val content = choose(accept).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, content.action)
            assertEquals(accept, type, content.type)
        }

        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // A single pick arrives in data, several picks arrive in clipData, and a cancel delivers
        // null to the callback.
        shadowOf(activity).receiveResult(choose(".png"), Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), picked)
        val both = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        shadowOf(activity).receiveResult(choose("image/*"), Activity.RESULT_OK, Intent().apply { clipData = both })
        assertArrayEquals(arrayOf(one, two), picked)
        shadowOf(activity).receiveResult(choose(".png"), Activity.RESULT_CANCELED, null)
        assertNull(picked)

        picked = emptyArray()
        // With no file manager to handle the intent, the callback should get null at once and a
        // toast should be shown.
        shadowOf(activity.application).checkActivities(true)
        choose(".pdf")
        assertNull(picked)
        assertEquals("未找到文件管理器", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [UiThreadWebView::class])
    fun videoPositionIsSavedPerPageThroughTheBridge() {
        val activity = launch()
        // The bridge is registered under the name "Android", and the test calls it directly, as
        // page script would.
        val bridge = activity.shadowWeb.getJavascriptInterface("Android") as MainActivity.JSInterface
        activity.web.loadUrl("https://example.com/video/1")
        bridge.saveProgress(30)
        assertEquals(30L, bridge.getProgress())
        // A later save for the same page overwrites the earlier value.
        bridge.saveProgress(95)
        assertEquals(95L, bridge.getProgress())

        activity.web.loadUrl("https://example.com/video/2")
        // Positions are keyed by page URL, so a page that has not been saved yet reads 0.
        assertEquals(0L, bridge.getProgress())
        var read = -1L
        // Under UiThreadWebView, calling getUrl from this thread would throw, so this passes only
        // if the bridge reads the URL on the main thread.
        thread { bridge.saveProgress(40); read = bridge.getProgress() } // as page script does, on the bridge thread
        waitFor { read == 40L }
        // Closing the database before reading video 1 again checks that the value outlives the
        // open connection.
        VideoProgressDB.close()
        assertEquals(95L, VideoProgressDB.getProgress("https://example.com/video/1"))
    }

    @Test
    @Config(shadows = [VisibilityRecordingWebView::class])
    fun webViewReportsItselfVisibleWhenHidden() {
        // The activity's web view is expected to pass VISIBLE down to WebView even when its window
        // goes GONE.
        launch().web.dispatchWindowVisibilityChanged(View.GONE)
        assertEquals(View.VISIBLE, VisibilityRecordingWebView.last)
    }

    /**
     * Minimal FileChooserParams with a single accept type; only getAcceptTypes varies between
     * calls.
     */
    private fun params(accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }
}

// Records the window visibility that reaches WebView itself.
@Implements(WebView::class)
class VisibilityRecordingWebView : ShadowWebView() {
    @Implementation
    protected fun onWindowVisibilityChanged(visibility: Int) {
        last = visibility
    }

    companion object {
        /**
         * Kept in the companion so the test can read it without holding the shadow instance.
         */
        var last = -1
    }
}

// Throws, as WebView does on a device, when it is read off the UI thread.
@Implements(WebView::class)
class UiThreadWebView : ShadowWebView() {
    @Implementation
    override fun getUrl(): String? {
        check(Looper.myLooper() == Looper.getMainLooper()) { "WebView read off the UI thread" }
        return super.getUrl()
    }
}
