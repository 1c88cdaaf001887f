/*
 * Uses Robolectric to test downloads and image saving through MainActivity's WebView listeners. A
 * download link should go to Downloads, and an image long-press should open the options sheet.
 * Copy should put the image URL on the clipboard, while save should first ask for the image
 * permission and only then queue the file into Pictures.
 */
package com.garralia.app

import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView.HitTestResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    /**
     * Returns the destination path of the most recently queued request, looked up by id
     * requestCount - 1 in the shadow DownloadManager.
     */
    private fun lastDownload(activity: MainActivity): String {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        return shadowOf(manager.getRequest(manager.requestCount - 1L)).destination.path!!
    }

    // Robolectric's WebView hands performLongClick to no engine, so the app's listener is called
    private fun longPress(activity: MainActivity) = activity.shadowWeb.onLongClickListener.onLongClick(activity.web)

    @Test
    fun downloadLinkGoesIntoDownloads() {
        val activity = launch()
        // "?v=2" is not part of the path, so the saved name is expected to be report.pdf.
        activity.shadowWeb.downloadListener.onDownloadStart(
            "https://example.com/files/report.pdf?v=2", "agent", "", "application/pdf", 10)
        assertTrue(lastDownload(activity).endsWith("/Download/report.pdf"))
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast())
        // A blob: URL is expected to be refused with a toast rather than a crash.
        activity.shadowWeb.downloadListener.onDownloadStart("blob:https://example.com/1f2e", "agent", "", "application/pdf", 10)
        assertEquals("无法下载此文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileNameComesFromThePathThenTheTitleThenADefault() {
        assertEquals("cat.png", FileUtil.getFileNameFromUrl("标题", "https://example.com/img/cat.png?w=1"))
        assertEquals("标题", FileUtil.getFileNameFromUrl("标题", "https://example.com/"))
        assertEquals("download", FileUtil.getFileNameFromUrl("", "https://example.com"))
    }

    @Test
    fun imageLongPressSavesOrCopiesTheImage() {
        val activity = launch()
        val imageUrl = "https://example.com/img/cat.jpg"
        // Sets an image hit test, long-presses, and waits for the sheet's tag to appear. It then
        // taps the given row and waits for the sheet to go, because fragment show and dismiss both
        // complete on the looper.
        fun pressAndChoose(row: Int, url: String = imageUrl) {
            activity.shadowWeb.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, url))
            assertTrue(longPress(activity))
            waitFor { activity.supportFragmentManager.findFragmentByTag("ImageOptionsBottomSheet") != null }
            val sheet = activity.supportFragmentManager.findFragmentByTag("ImageOptionsBottomSheet") as ImageOptionsBottomSheet
            sheet.requireView().findViewById<View>(row).performClick()
            waitFor { activity.supportFragmentManager.findFragmentByTag("ImageOptionsBottomSheet") == null }
        }

        // A link hit is not an image, so the listener should return false and no sheet should
        // open.
        activity.shadowWeb.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, imageUrl))
        assertFalse(longPress(activity))

        pressAndChoose(R.id.tv_copy)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(imageUrl, clipboard.primaryClip!!.getItemAt(0).text)

        pressAndChoose(R.id.tv_save)
        // Saving without the media permission should request READ_MEDIA_IMAGES and queue nothing.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions)
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)

        // Granting the permission does not retry the save; the activity only toasts that the user
        // should save again, so the test presses save a second time.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("已授权，请重新保存！", ShadowToast.getTextOfLatestToast())
        pressAndChoose(R.id.tv_save)
        assertTrue(lastDownload(activity).endsWith("/Pictures/cat.jpg"))
        // The permission is held by now, but DownloadManager.Request rejects a data: URI, which
        // should give the save-failed toast.
        pressAndChoose(R.id.tv_save, "data:image/png;base64,iVBORw0KGgo=")
        assertEquals("无法保存此图片", ShadowToast.getTextOfLatestToast())
    }
}
