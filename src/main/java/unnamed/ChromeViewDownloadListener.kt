package unnamed

import android.app.DownloadManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.ui.ChromeViewActivity

public class ChromeViewDownloadListener(
    private val activity: ChromeViewActivity
) : DownloadListener {
    public override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // Without storage permission the request is raised and this download is dropped; the user
        // must start it again after granting.
        if (ContextCompat.checkSelfPermission(
                activity,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                activity.permissionRequestCode
            )
            return
        }
        // A null url, disposition or mime type throws here, outside the try, so no failure toast
        // is shown.
        url!!
        contentDisposition!!
        mimetype!!
        // Any failure while building or enqueueing the request shows the failure toast instead.
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimetype)
                val chromeView = activity.chromeview
                // Reuses the web view's user agent so the server sees the same client as the page.
                addRequestHeader(
                    "User-Agent",
                    chromeView.getSettings().getUserAgentString()
                )
                setDescription("正在下载文件...")
                // One guessed name serves as both the notification title and the saved file name.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                setTitle(fileName)
                allowScanningByMediaScanner()
                // Keeps the notification visible during and after the download.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
            }
            val downloadManager = activity.getSystemService("download") as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(
                activity.getApplicationContext(),
                "开始下载文件",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                activity.getApplicationContext(),
                "下载文件失败",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
