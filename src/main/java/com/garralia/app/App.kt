/*
 * Registers the app with the WeChat open SDK when the process starts, keeps the resulting API
 * handle in a companion field for other code, and gives MenuConfigLoader its config address from
 * resources.
 */
package com.garralia.app

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // 注册到微信，App ID 为 strings.xml 的 wechat_app_id
        val appId = getString(R.string.wechat_app_id)
        wxApi = WXAPIFactory.createWXAPI(this, appId, true)
        wxApi.registerApp(appId)
        MenuConfigLoader.configUrl = getString(R.string.menu_config_url)
    }

    companion object {
        /**
         * Set in onCreate, so reading it before the Application has been created throws.
         */
        lateinit var wxApi: IWXAPI
    }
}
