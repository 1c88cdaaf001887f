package com.garralia.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// Starts MainActivity the way the launcher does: through the manifest, with App as the application.
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.web: WebView get() = findViewById(R.id.webview)

val MainActivity.shadowWeb: ShadowWebView get() = shadowOf(web)

// Runs the main looper and its clock until the work that the app left on other threads has come back.
fun waitFor(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        if (done()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
