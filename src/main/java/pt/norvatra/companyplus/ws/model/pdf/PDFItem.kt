/*
 * Describes an insurance document record that Gson fills from JSON and downloads its PDF into a
 * local directory. Derived properties chain together: insurancePath plus the app's base URL gives
 * an HTTPS resourceUrl, whose last path segment gives filename, which gives insuranceFile inside
 * the insurances directory from PDFUtils. download fetches resourceUrl on the IO dispatcher,
 * writes it to insuranceFile and reports progress, completion or error on the Main dispatcher. The
 * private downloadState, read through isDownloading, is the only state download changes.
 */
package pt.norvatra.companyplus.ws.model.pdf

import android.os.Build
import android.webkit.URLUtil
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.PDFUtils

data class PDFItem(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("store_id")
    var storeID: Int? = null,
    @SerializedName("client_id")
    var clientID: Int? = null,
    @SerializedName("client_taxpayer")
    var clientTaxpayer: Int? = null,
    @SerializedName("document_set")
    var documentSet: String? = null,
    @SerializedName("document_number")
    var documentNumber: String? = null,
    @SerializedName("sale_date")
    var saleDate: String? = null,
    @SerializedName("insurance_item_code")
    var insuranceItemCode: String? = null,
    @SerializedName("insurance_description")
    var insuranceDescription: String? = null,
    @SerializedName("client_name")
    var clientName: String? = null,
    @SerializedName("client_phone_number")
    var clientPhoneNumber: String? = null,
    @SerializedName("client_email")
    var clientEmail: String? = null,
    @SerializedName("client_address")
    var clientAddress: String? = null,
    @SerializedName("client_location")
    var clientLocation: String? = null,
    @SerializedName("client_zip_code")
    var clientZipCode: String? = null,
    @SerializedName("client_city")
    var clientCity: String? = null,
    @SerializedName("client_country_code")
    var clientCountryCode: String? = null,
    @SerializedName("device_insurance_type")
    var deviceInsuranceType: String? = null,
    @SerializedName("client_iban")
    var clientIban: String? = null,
    @SerializedName("insurance_path")
    var insurancePath: String? = null,
    @SerializedName("client_swift")
    var clientSwift: String? = null,
    @SerializedName("cancelled_at")
    var cancelledAt: String? = null,
    @SerializedName("is_signed")
    var isSigned: Boolean = false,
    @SerializedName("is_filled")
    var isFilled: Boolean = false,
    @SerializedName("is_cancelled")
    var isCancelled: Boolean = false,
) {
    // Lifecycle used by download: IDLE to DOWNLOADING, then DOWNLOADED on success or back to IDLE
    // on any failure.
    enum class DownloadState {
        IDLE,
        DOWNLOADED,
        DOWNLOADING,
        UNKNOWN
    }

    // Declared in the class body, so the data class equals, hashCode and copy ignore it.
    private var downloadState: DownloadState = DownloadState.IDLE

    // A null or empty insurancePath means there is nothing to download.
    val hasInsurance: Boolean get() = insurancePath.orEmpty().isNotEmpty()
    val iParentFilePath: String get() = insuranceFile.parent.orEmpty()
    val insuranceFile: File get() = File(PDFUtils.getInsurancesDirectory(), filename)
    val insuranceFilePath: String get() = insuranceFile.path.orEmpty()

    val resourceUrl: String
        get() {
            var rs: String = insurancePath.orEmpty()
            if (rs.isEmpty()) return ""
            rs = getUrlWith(CompanyPlus.instance.mBaseUrl, rs)
            if (rs.startsWith("https:").not()) {
                rs = rs.replaceFirst(Regex("^http:"), "https:")
            }
            return rs
        }

    val filename: String
        get() {
            val name: String = resourceUrl
            if (name.isEmpty()) return ""
            // Takes the last "/" segment and adds ".pdf" unless it already ends that way, ignoring
            // case: ".../doc" gives "doc.pdf" and ".../A.PDF" stays "A.PDF".
            return (name.split("/").lastOrNull() ?: "insurance_${System.currentTimeMillis()}").let {
                if (it.endsWith(".pdf", true).not()) {
                    "$it.pdf"
                } else {
                    it
                }
            }
        }

    // True only from the start of a download until it finishes or fails.
    val isDownloading: Boolean get() = downloadState == DownloadState.DOWNLOADING

    // Each failed check calls onError on Main and returns early, and the finally block still
    // resets the state. All callbacks run on Main, while network and file work run on IO.
    suspend fun download(
        onProgress: ((progressValue: Int) -> Unit)?,
        onComplete: () -> Unit,
        onError: (message: String) -> Unit
    ) {

        withContext(Dispatchers.IO) {
            var conn: HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                // Set before any check so that both the catch and finally blocks can tell that the
                // download was in progress.
                downloadState = DownloadState.DOWNLOADING
                val urlStr: String = resourceUrl
                if (urlStr.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        onError("failed to download resource. invalid url:$urlStr")
                    }
                    return@withContext
                }

                // Rejects anything that is not HTTPS, for example a URL whose scheme resourceUrl
                // did not rewrite.
                if (URLUtil.isHttpsUrl(urlStr).not()) {
                    withContext(Dispatchers.Main) {
                        onError("failed to download file. unsafe url:$urlStr")
                    }
                    return@withContext
                }

                val myUrl: URL = URL(urlStr)
                // The safe cast yields null rather than throwing when the URL opens a connection
                // that is not HTTPS.
                conn = myUrl.openConnection() as? HttpsURLConnection
                if (conn == null) {
                    withContext(Dispatchers.Main) { onError("Fail to setup connection") }
                    return@withContext
                }
                conn.connect()

                val responseCode: Int = conn.responseCode
                val responseMessage: String? = conn.responseMessage
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    withContext(Dispatchers.Main) {
                        onError("Server returned HTTP $responseCode $responseMessage")
                    }
                    return@withContext
                }

                inputStream = conn.inputStream
                if (inputStream == null) {
                    withContext(Dispatchers.Main) { onError("fail to get inputStream") }
                    return@withContext
                }
                // contentLengthLong needs API 24. Both return -1 when the server sends no length,
                // so such responses are rejected below and progress never divides by zero.
                val fileSize: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    conn.contentLengthLong
                } else {
                    conn.contentLength.toLong()
                }

                if (fileSize <= 0) {
                    withContext(Dispatchers.Main) {
                        onError("could not download file: $filename, fileLength is <= 0")
                    }
                    return@withContext
                }

                val fileAbsolutePath: File = insuranceFile
                outputStream = FileOutputStream(fileAbsolutePath)
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int

                // read returns -1 at end of stream; count holds how many bytes of the buffer are
                // valid.
                while (inputStream.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    // With fileSize 10000, the first 4096-byte chunk gives 40 and the second gives
                    // 81. Each chunk switches to Main before it is written.
                    val progress: Int = (total * 100 / fileSize).toInt()
                    if (onProgress != null) {
                        withContext(Dispatchers.Main) { onProgress.invoke(progress) }
                    }
                    outputStream.write(data, 0, count)
                }

                // Closed here before the state becomes DOWNLOADED. The finally block closes them
                // again, and runCatching swallows any error from that second close.
                inputStream.close()
                outputStream.close()
                conn.disconnect()
                downloadState = DownloadState.DOWNLOADED
                withContext(Dispatchers.Main) { onComplete.invoke() }
            } catch (e: Exception) {
                e.printStackTrace()
                // A file left partly written is removed
                if (outputStream != null && downloadState == DownloadState.DOWNLOADING) insuranceFile.delete()
                withContext(Dispatchers.Main) {
                    onError(e.localizedMessage ?: e.message ?: "failed to download:${filename}")
                }
            } finally {
                runCatching { inputStream?.close() }
                runCatching { outputStream?.close() }
                conn?.disconnect()
                // A successful download stays DOWNLOADED; every other exit returns to IDLE, so a
                // new download can start.
                if (downloadState == DownloadState.DOWNLOADING) downloadState = DownloadState.IDLE
            }
        }
    }

}
