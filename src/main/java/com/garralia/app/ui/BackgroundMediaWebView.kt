/*
 * A WebView that always passes VISIBLE to the superclass, whatever visibility the window reports,
 * so WebView's own handling never sees the window as hidden.
 */
package com.garralia.app.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class BackgroundMediaWebView : WebView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // 始终报告可见，使媒体在后台继续播放
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(VISIBLE)
    }
}
