/*
 * Shares a web link from a bottom-sheet dialog. Each option in showShareDialog dismisses the
 * sheet: the two WeChat items call shareWeb with different scenes, and the others copy the link or
 * open the system chooser. shareWeb checks that WeChat is installed. It then builds a webpage
 * message with the app icon as its thumbnail, made by buildThumbData, and sends it through
 * App.wxApi.
 */
package com.garralia.app.wxapi

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ShareCompat
import com.garralia.app.App
import com.garralia.app.ClipboardUtils
import com.garralia.app.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream
import kotlin.math.min

object WeChatShare {

    /**
     * Bounding box in pixels for the thumbnail. buildThumbData fits the icon inside a 150x150
     * square.
     */
    private const val THUMB_SIZE = 150

    fun shareWeb(
        context: Context,
        title: String,
        desc: String,
        url: String,
        scene: Int          // SendMessageToWX.Req.WXSceneSession 或 WXSceneTimeline
    ) {
        val api = App.wxApi
        // When WeChat is absent, a toast is shown and no request is sent.
        if (!api.isWXAppInstalled) {
            Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show()
            return
        }

        // 1. 拿封面图
        val bmp = BitmapFactory.decodeResource(context.resources, R.mipmap.icon)

        // 2. 组装网页对象
        val web  = WXWebpageObject().apply { webpageUrl = url }
        val msg  = WXMediaMessage(web).apply {
            this.title       = title
            this.description = desc
            thumbData        = buildThumbData(bmp)
        }

        // 3. 发送请求
        val req = SendMessageToWX.Req().apply {
            // The transaction tag is the current time in milliseconds.
            transaction = System.currentTimeMillis().toString()
            message     = msg
            this.scene  = scene      // 0 = 好友, 1 = 朋友圈
        }
        api.sendReq(req)
    }

    /** bitmap → 缩略图 */
    private fun buildThumbData(src: Bitmap): ByteArray {
        // The smaller ratio keeps the aspect ratio. For example, a 300x200 icon gives min(0.5,
        // 0.75) = 0.5, which yields a 150x100 thumbnail. Icons smaller than 150 px are scaled up.
        val scale = min(THUMB_SIZE / src.width.toFloat(), THUMB_SIZE / src.height.toFloat())
        val thumb = Bitmap.createScaledBitmap(
            src,
            (src.width * scale).toInt(),
            (src.height * scale).toInt(),
            true
        )
        // use closes the stream on both return paths.
        ByteArrayOutputStream().use { baos ->
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            val bytes = baos.toByteArray()
            // 超过 32 KB 就降质
            if (bytes.size > 32 * 1024) {
                // reset clears the first encoding, so the retry writes into an empty buffer.
                baos.reset()
                thumb.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                return baos.toByteArray()
            }
            return bytes
        }
    }

    /**
     * @param activity    调起弹窗的 Activity
     * @param title       分享标题
     * @param currentUrl  要分享的网页链接
     */
    fun showShareDialog(activity: Activity, title: String, currentUrl: String) {

        val dialog = BottomSheetDialog(activity)
        val view   = activity.layoutInflater.inflate(R.layout.dialog_share_options, null)
        dialog.setContentView(view)

        // 微信好友
        view.findViewById<View>(R.id.item_wechat_friend).setOnClickListener {
            shareWeb(
                context = activity,
                title   = title,
                desc    = "",
                url     = currentUrl,
                scene   = SendMessageToWX.Req.WXSceneSession      // 0=好友 1=朋友圈
            )
            dialog.dismiss()
        }

        // 朋友圈
        view.findViewById<View>(R.id.item_wechat_moments).setOnClickListener {
            shareWeb(activity, title, "", currentUrl, SendMessageToWX.Req.WXSceneTimeline)
            dialog.dismiss()
        }

        // 复制链接
        view.findViewById<View>(R.id.item_copy_link).setOnClickListener {
            ClipboardUtils.copyText(activity, currentUrl)
            dialog.dismiss()
        }

        // 更多 (系统分享)
        view.findViewById<View>(R.id.item_more).setOnClickListener {
            // Hands the URL to the platform share sheet as plain text, with the page title as the
            // chooser title.
            ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setChooserTitle(title)
                .setText(currentUrl)
                .startChooser()
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }

        /* 去掉背景蒙层 */
        dialog.show()
        // Runs after show(). attributes is reassigned so the changed dim amount is pushed to the
        // window; editing lp alone would not apply it.
        dialog.window?.run {
            val lp = attributes
            lp.dimAmount = 0f               // 不变暗
            attributes   = lp
        }

    }
}
