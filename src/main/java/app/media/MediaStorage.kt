/*
 * Copies content-URI data into a file on a background thread and resolves folders for saved
 * pictures and the app's cache. saveUriToFile hands its callback the absolute path on success, or
 * null for a null URI or any exception, from inside the posted block. getPicturesDir and
 * getExternalCacheDirPath return an empty string when no path can be produced.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.io.FileOutputStream
import app.logging.DebugLog
import app.util.thread.postToIoThread

object MediaStorage {

    /**文件夹*/
    val folderName = "小黄鱼"

    fun saveUriToFile(context: Context, uri: Uri?, filePath: String, call: (String?) -> Unit) {
        postToIoThread {
            try {
                if (uri == null) {
                    call(null)
                    // This leaves only the posted block, after the callback has received null.
                    return@postToIoThread
                }
                val outFile = File(filePath)
                // 当目标文件所在目录不存在时，会自动创建
                FileUtils.createOrExistsFile(outFile)
                // 通过ContentResolver打开输入流
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    // 使用FileOutputStream写入到指定文件
                    FileOutputStream(outFile).use { outputStream ->
                        // 将输入流内容拷贝到输出流
                        inputStream.copyTo(outputStream)
                    }
                }
                DebugLog.info(
                    "MyDebug",
                    "文件已成功保存至：${outFile.absolutePath}"
                )
                // This also runs when openInputStream gave no stream and nothing was copied,
                // reporting the file created above.
                call(outFile.absolutePath)
            } catch (e: Exception) {
                // 打印日志或处理异常
                DebugLog.errorWithTrace("MyDebug", "文件拷贝失败", e)
                call(null)
            }
        }
    }


    /**
     * sd/Pictures/文件夹名字
     */
    fun getPicturesDir(): String {
        try {
            val folder = File(
                Environment.getExternalStorageDirectory().absolutePath +
                        "/Pictures/${folderName}/"
            )
            if (!folder.exists()) { //如果目录不存在，则创建一个目录
                folder.mkdirs() //创建文件夹
            }
            // The path ends with a slash, so callers can append a file name directly.
            return folder.absolutePath + "/"
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }


    /**
     * 应用专属 磁盘缓存路径
     */
    fun getExternalCacheDirPath(context: Context): String {
        // externalCacheDir is null when shared storage is unavailable, which gives an empty string
        // here.
        return context.externalCacheDir?.absolutePath?: ""
    }

}
