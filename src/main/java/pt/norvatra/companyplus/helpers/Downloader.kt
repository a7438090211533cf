/*
 * Runs each execute call as a new thread that streams the response body straight into the target
 * file. execute handles threading and errors, while download does the blocking work and returns
 * the path. All listener calls go through one main-looper Handler, so they arrive in the order
 * posted: progress updates, then either completion or a single error.
 */
package pt.norvatra.companyplus.helpers

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a URL into dirPath/fileName on a background thread. The listener hears, on the main
 * thread, the progress in percent (when the size is known), then the saved file's absolute path,
 * or an error message.
 */
class Downloader(
    private val dirPath: String,
    private val fileName: String,
    private val listener: DownloadTaskListener
) {

    private val handler = Handler(Looper.getMainLooper())

    fun execute(url: String) {
        Thread {
            try {
                val path = download(url)
                handler.post { listener.onDownloadCompleted(path) }
            } catch (e: Exception) {
                e.printStackTrace()
                val message = e.message ?: e.toString()
                handler.post { listener.onError(message) }
            }
        }.start()
    }

    private fun download(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            val code = conn.responseCode
            // A code outside 2xx becomes an IOException, so onError gets a message such as "HTTP
            // 404" and no file is opened.
            if (code !in 200..299) throw IOException("HTTP $code")
            // This is -1 when the server sends no length, and then the loop posts no progress at
            // all.
            val total = conn.contentLengthLong
            val dir = File(dirPath)
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var done = 0L
                    var lastProgress = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            // For example, 4096 of 16384 bytes gives 25. A post is made only when
                            // the whole percent changes, not once per buffer read.
                            val progress = (done * 100 / total).toInt()
                            if (progress != lastProgress) {
                                lastProgress = progress
                                handler.post { listener.onDownloadProgressUpdate(progress) }
                            }
                        }
                    }
                }
            }
            return file.absolutePath
        } finally {
            // This runs after success and after any exception, before execute's catch posts the
            // error.
            conn.disconnect()
        }
    }
}
