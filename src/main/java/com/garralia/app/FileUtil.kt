/*
 * Chooses a file name for a download and queues an image download with the system DownloadManager
 * into the shared Pictures folder, using getFileNameFromUrl for the name.
 */
package com.garralia.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.widget.Toast
import androidx.core.net.toUri

object FileUtil {

    private const val DEFAULT_FILE_NAME = "download"

    // 文件名取网址路径的最后一段，没有时用页面标题，都为空时用默认名
    fun getFileNameFromUrl(title: String?, url: String): String {
        val name = url.toUri().lastPathSegment
        return when {
            !name.isNullOrBlank() -> name
            !title.isNullOrBlank() -> title
            else -> DEFAULT_FILE_NAME
        }
    }

    // 用系统下载器把图片保存到相册目录（Pictures）
    fun startDownloadAndSave(activity: Activity, title: String?, imageUrl: String) {
        val request = try {
            DownloadManager.Request(imageUrl.toUri())
        } catch (e: IllegalArgumentException) {
            // 系统下载器只接受 http/https 地址（blob:、data: 等）
            Toast.makeText(activity, "无法保存此图片", Toast.LENGTH_SHORT).show()
            return
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The file name is chosen here, after the URI has already been accepted by the Request
        // constructor above.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, getFileNameFromUrl(title, imageUrl))
        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once; the system service runs the download and shows the completion
        // notification set above.
        downloadManager.enqueue(request)
        Toast.makeText(activity, "开始保存图片", Toast.LENGTH_SHORT).show()
    }
}
