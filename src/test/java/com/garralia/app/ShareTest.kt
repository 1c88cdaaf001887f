/*
 * Checks the share sheet opened from the toolbar action, and the activity that receives WeChat's
 * reply. Each tap opens the sheet, clicks one row and expects the dialog to close. The WeChat rows
 * should toast that WeChat is not installed, copy should put the page URL on the clipboard, and
 * more should start a system chooser carrying the URL as text.
 */
package com.garralia.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import com.garralia.app.wxapi.WXEntryActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    @Test
    fun shareSheetOffersWeChatCopyAndMore() {
        val activity = launch()
        val url = "https://example.com/page"
        activity.web.loadUrl(url)
        activity.shadowWeb.webChromeClient.onReceivedTitle(activity.web, "页面")
        fun tap(row: Int): BottomSheetDialog {
            shadowOf(activity).clickMenuItem(R.id.action_share)
            val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
            assertTrue(dialog.isShowing)
            dialog.findViewById<android.view.View>(row)!!.performClick()
            assertFalse(dialog.isShowing)
            return dialog
        }

        for (row in listOf(R.id.item_wechat_friend, R.id.item_wechat_moments)) {
            // Reset so each row's toast is checked on its own, not the one the previous row left.
            ShadowToast.reset()
            tap(row)
            assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        }
        tap(R.id.item_copy_link)
        assertEquals(url, activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        tap(R.id.item_more)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Cancel only closes the sheet, which tap itself asserts.
        tap(R.id.tv_cancel)
    }

    @Test
    fun weChatResponseClosesTheEntryActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Builds a real SDK response intent addressed to WXEntryActivity; Robolectric records it
        // instead of delivering it.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            bundle = Bundle().also { SendMessageToWX.Resp().toBundle(it) }
        })
        // WeChat marks what it sends with its token
        val fromWeChat = shadowOf(app).nextStartedActivity
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        // With the token present, the test expects the entry activity to handle the response and
        // finish at once from onCreate.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat).create().get()
        assertTrue(entry.isFinishing)
    }
}
