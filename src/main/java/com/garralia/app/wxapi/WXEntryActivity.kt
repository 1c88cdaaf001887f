/*
 * Receives WeChat SDK callbacks. onCreate hands the launching intent to App.wxApi, which
 * dispatches to onReq or onResp on this handler. Any response finishes the activity.
 */
package com.garralia.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.garralia.app.App
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // no-op
    }

    override fun onResp(resp: BaseResp) {
        finish()
    }
}
