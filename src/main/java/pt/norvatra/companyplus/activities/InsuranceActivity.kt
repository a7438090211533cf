/*
 * Lets a client browse insurance documents, read the subscription terms in a web view, draw a
 * signature onto the downloaded PDF and send the signed copy back to the server. onCreate binds
 * the views, clears old PDFs and calls getInsurances. A list click either opens the conditions
 * page in the web view or shows an already signed PDF. The web view client turns the subscribe URL
 * into a download that opens the PDF with a sign snackbar, and the signature dialog stores a
 * bitmap and writes a _signed copy. Confirming runs signInsurance, which downloads again and
 * passes that copy to uploadPDF, with pdfItem, signatureBitmap and signFields carrying the state
 * between these steps until exitPDFView resets them.
 */
package pt.norvatra.companyplus.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.barteksc.pdfviewer.PDFView
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.IOUtils
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner
import com.google.android.material.snackbar.Snackbar
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.adapters.InsurancesAdapter
import pt.norvatra.companyplus.applyTextColor
import pt.norvatra.companyplus.fragments.SignatureDialogFragment
import pt.norvatra.companyplus.getEncodeBase64
import pt.norvatra.companyplus.getEncrypt
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.CEntry
import pt.norvatra.companyplus.helpers.PDFUtils
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.helpers.views.CVerticalMenuView
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.pdf.PDFItem
import pt.norvatra.companyplus.ws.model.pdf.PDFResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Screen that moves between three views: the insurance list with its header, the web view for
 * conditions pages, and the PDF viewer. loadURL, openPDF, exitPDFView and getInsurances each make
 * one of them visible and hide the others.
 */
class InsuranceActivity: BaseActivity() {

    companion object {

        // Result code sent when the header is tapped
        const val OPEN_INFO_NOTICE = 1001
    }

    private val tag = InsuranceActivity::class.java.simpleName

    private lateinit var appBarView: CAppBarView
    private lateinit var mainLayout: RelativeLayout
    private lateinit var tvHeader: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var webview: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var pdfView: PDFView
    private lateinit var vMenu: CVerticalMenuView
    /**
     * Each snackbar reference is set to null by dismissSnackbars once the snackbar is dismissed,
     * so the next show starts from a fresh instance.
     */
    var infoSnack: Snackbar? = null
    var saveSnackbar: Snackbar? = null
    var signSnack: Snackbar? = null

    /**
     * Fixed at 1, so getInsurances only ever asks for the first page.
     */
    private val currentPage = 1
    /**
     * Filled by each successful getInsurances response and read when a list item is clicked. While
     * it is empty, an unsigned item shows a download error instead of the web view.
     */
    private var conditionsUrl: String = ""

    /**
     * The item currently being viewed or signed. It is set on every list click, even before the
     * item's state is checked, and is replaced with the server copy in signInsurance.
     */
    var pdfItem: PDFItem? = null
    /**
     * Set by the signature dialog. It is non-null only after the user has drawn a signature, and
     * onBackPressed reads this to decide whether to ask for confirmation.
     */
    var signatureBitmap: Bitmap? = null
    /**
     * Signature fields read from the downloaded PDF by PDFUtils.getPDFSignFields.
     * applySignatureAnnotations places the visible signature using only the first entry.
     */
    var signFields: List<PDFUtils.CPDFSignature> = listOf()


    /**
     * Draws the user's signature into every signature field of the downloaded PDF, writes the
     * result next to it as a _signed file, and shows that file. The original download is left
     * unchanged, so calling this again after a new signature starts from the unsigned file.
     */
    private fun applySignatureAnnotations() {
        // Without a selected item there is nothing to sign, so the method returns without showing
        // anything.
        val iItem = pdfItem ?: return

        // A missing bitmap means the dialog returned no signature. The user gets a warning and no
        // file is written.
        if (signatureBitmap == null) {
            showAlertDialogMsg(
                getString(R.string.warning),
                getString(R.string.required_signature)
            )

            return
        }

        // A missing source file makes the method return silently, before any output file is
        // opened.
        val iFile = iItem.insuranceFile
        if (!iFile.exists()) return
        // The output path is built from the item's file name. For example, a download named
        // doc.pdf is written as doc_signed.pdf in the same parent folder.
        val oPath = getSignnedFilePath()
        // The output stream is opened before the PDF is loaded. If loading fails, the stream is
        // not closed by this method.
        val oFos = FileOutputStream(File(oPath))

        // The document is loaded from the original download and not from an earlier _signed file.
        // Signing twice therefore replaces the first drawing instead of stacking on top of it.
        val iDoc = PDDocument.load(iItem.insuranceFile)
        // Existing signature annotations are removed first, so fields drawn by an earlier attempt
        // do not show under the new bitmap.
        PDFUtils.removeSignatureAnnotationsFromFields(iDoc)

        // Get signatures informations
        val name = iItem.clientName.toString()
        // Joined with commas in a fixed order. For example, address, city, zip code and country
        // code give "Street 1, Town, 1000, PT".
        val address = "${iItem.clientAddress}, ${iItem.clientCity}, ${iItem.clientZipCode}, ${iItem.clientCountryCode}"
        val phoneNumber = iItem.clientPhoneNumber.toString()
        val description = "${iItem.insuranceItemCode} - ${iItem.insuranceDescription}"
        val nif = iItem.clientTaxpayer
        val iban = iItem.clientIban

        // Signature details
        val userSpace = (System.currentTimeMillis() * 1000.0).toString()
        val signature = PDSignature()
        // The dictionary entries of PDSignature get the Base64-then-getEncrypt form of each value.
        // The visible-signature properties below use the plain values instead.
        signature.setName(name.getEncodeBase64().getEncrypt())
        signature.setLocation(address.getEncodeBase64().getEncrypt())
        signature.setReason(description.getEncodeBase64().getEncrypt())
        signature.setContactInfo(phoneNumber.getEncodeBase64().getEncrypt())
        // The signing time is the device clock when this method runs.
        signature.setSignDate(Calendar.getInstance())

        // Pre-calculate visible signature
        val firstField = signFields.first()
        // signFields must hold at least one entry, because first() throws NoSuchElementException
        // on an empty list. The designer takes a 1-based page number, so a field on page index 0
        // is passed as page 1.
        val visibleSignature = PDVisibleSignDesigner(iDoc, signatureBitmap, firstField.page + 1)
        // Size and position come from the first field's bounds, so the appearance is sized for
        // that field alone.
        visibleSignature.width(firstField.bounds.width)
        visibleSignature.height(firstField.bounds.height)
        visibleSignature.xAxis(firstField.getXAxis())
        visibleSignature.yAxis(firstField.getYAxis())
        visibleSignature.adjustForRotation()
        val signatureProperties = PDVisibleSigProperties()
        signatureProperties.signerName(name)
        signatureProperties.signerLocation(address)
        signatureProperties.signatureReason(description)
        signatureProperties.visualSignEnabled(true)
        // Unlike the designer above, the properties get the field's page index unchanged.
        signatureProperties.page(firstField.page)
        signatureProperties.setPdVisibleSignature(visibleSignature)
        signatureProperties.buildSignature()
        val signatureOptions = SignatureOptions()
        signatureOptions.setVisualSignature(signatureProperties.visibleSignature)
        signatureOptions.setPage(signatureProperties.page)

        // Apply the visible signature to every sign field
        signFields.forEach { sfItem ->
            PDFUtils.applyVisibleSignatureInField(
                document = iDoc,
                partialName = sfItem.fieldName,
                externalSignature = signature,
                bitmapSignature = signatureBitmap
            )
        }

        // Save the modified document
        iDoc.save(oFos)

        // Clean resources
        IOUtils.closeQuietly(signatureOptions)
        // Resources are released in this order: the signature options, then the document, then the
        // output stream is flushed and closed. After that, the file on disk is complete before
        // openPDF reads it.
        IOUtils.closeQuietly(iDoc)
        oFos.flush()
        oFos.close()

        // Show the signed document
        openPDF(iPath = getSignnedFilePath())
    }

    /**
     * Deletes downloaded PDFs whose last change is more than five whole days away from today. This
     * keeps the insurances folder from growing, and it runs once per onCreate.
     */
    private fun checkFiles() {
        try {
            // The limit is compared with a strict greater-than. A difference of 5 days keeps the
            // file, and 6 deletes it.
            val days = 5L
            val now = Calendar.getInstance()
            val files = PDFUtils.getInsurancesDirectory().listFiles()
            files?.forEach {
                if (it != null && it.isFile && it.extension.equals("pdf", true)) {
                    // Both times are turned into whole days since the epoch before subtracting. A
                    // file changed on epoch day 19000 is therefore deleted from day 19006 on,
                    // whatever the hour.
                    val fileModifiedDays = TimeUnit.MILLISECONDS.toDays(it.lastModified())
                    val nowDays = TimeUnit.MILLISECONDS.toDays(now.timeInMillis)
                    // abs also removes files whose modification time lies more than five days in
                    // the future.
                    if (abs(nowDays - fileModifiedDays) > days) {
                        val result = it.delete()
                        val name = it.name
                        Logger.d("checkFiles", "filename:$name isDeleted:$result")
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Dismisses and forgets all three snackbars. Callers run this before showing a new one, so an
     * indefinite snackbar from an earlier step never stays on screen.
     */
    fun dismissSnackbars() {
        infoSnack?.dismiss()
        infoSnack = null
        signSnack?.dismiss()
        signSnack = null
        saveSnackbar?.dismiss()
        saveSnackbar = null
    }

    /**
     * Leaves the web view or PDF view and returns to the list. It clears all signing state so the
     * next item starts with no item, signature or fields.
     */
    private fun exitPDFView(fullRefresh: Boolean) {
        pdfItem = null
        signatureBitmap = null
        signFields = listOf()

        // Clean UI
        updateToolbar(showSignature = false, showSave = false, showReload = false)
        // The info snackbar is shown again because the list is visible once more, and its height
        // is used as bottom padding for the list.
        dismissSnackbars()
        showInfoSnackbar()
        tvHeader.visibility = VISIBLE
        webview.visibility = GONE
        pdfView.visibility = GONE
        recyclerView.visibility = VISIBLE
        // A full refresh asks the server for the list again. Without it, the existing adapter and
        // its items are kept.
        if (fullRefresh) {
            getInsurances()
        }
    }

    /**
     * Loads the first page of insurances and shows the list. Retrofit on Android delivers enqueue
     * callbacks on the main thread, so the callbacks below change views directly.
     */
    private fun getInsurances() {
        // The spinner stays on until a callback turns it off, through hideUI or the success path.
        refresh.isRefreshing = true
        // If ApiUtils.get() returns null, no request is sent and the refresh spinner is left
        // running.
        ApiUtils.get()?.getInsurancesByPage(page = currentPage)?.enqueue(object : Callback<PDFResponse> {
            // On a network failure the list is hidden and emptied, and a snackbar gives the
            // generic failure message.
            override fun onFailure(call: Call<PDFResponse>, t: Throwable) {
                t.printStackTrace()
                hideUI()

                // Show message
                val failureMsg = getString(R.string.api_failure_message)
                utils.snack(this@InsuranceActivity, failureMsg)?.show()
            }

            override fun onResponse(call: Call<PDFResponse>, response: Response<PDFResponse>) {
                // An HTTP error hides the list. The message comes from the body status first, then
                // from utils.statusWSError, then from the generic string.
                if (!response.isSuccessful) {
                    hideUI()
                    // A body status whose message is null also falls through to the run block,
                    // because let returns that null.
                    val failureMessage = response.body()?.status?.let {
                        it.message
                    } ?: run {
                        utils.statusWSError(response)?.message ?: getString(R.string.api_failure_message)
                    }
                    // An empty message shows no toast.
                    if (failureMessage.isNotEmpty()) {
                        toast(failureMessage)
                    }
                    return
                }

                // An absent URL becomes an empty string. This disables opening unsigned items in
                // the web view until a later load supplies one.
                conditionsUrl = response.body()?.data?.conditionsUrl ?: ""

                // A body with no data or no items is handled the same as an empty list: the list
                // is hidden.
                response.body()?.data?.items?.let { items ->
                    if (items.isEmpty()) {
                        hideUI()
                    } else {
                        // Refresh infoSnack
                        dismissSnackbars()
                        showInfoSnackbar()
                        // The adapter and its click listener are built only once. hideUI sets the
                        // adapter to null, so the next successful load after a hide builds them
                        // again.
                        if (recyclerView.adapter == null) {
                            recyclerView.layoutManager = LinearLayoutManager(this@InsuranceActivity)
                            recyclerView.adapter =
                                InsurancesAdapter(items, object : InsurancesAdapter.OnItemClickListener {
                                    // Picks what to do from the item's flags, checked in this
                                    // order: downloading, not filled, filled but unsigned, filled
                                    // and signed.
                                    override fun onItemClick(item: PDFItem) {
                                        Logger.d("onItemClick", "item:$item")
                                        // pdfItem is set before the flag checks. Even an item that
                                        // only triggers a snackbar becomes the current item.
                                        pdfItem = item

                                        // Currently downloading this item
                                        if (item.isDownloading) {
                                            // A click during a download of the same item is
                                            // ignored, so only one download runs for it.
                                            return
                                        }

                                        // Not filled
                                        if (!item.isFilled) {
                                            utils.snack(
                                                this@InsuranceActivity, getString(R.string.insurance_not_filled)
                                            )?.show()
                                            return
                                        }

                                        // Filled and not signed
                                        if (item.isFilled && !item.isSigned) {
                                            // An item with a null id does nothing here and just
                                            // returns.
                                            pdfItem?.id?.let { insuranceId ->
                                                if (insuranceId > 0 && conditionsUrl.isNotEmpty()) {
                                                    // The page URL is the conditions URL from the last
                                                    // response plus the item id. For example,
                                                    // base/conditions with id 42 gives
                                                    // base/conditions/42, which getUrlWith then combines
                                                    // with the app origin.
                                                    val origin = CompanyPlus.instance.origin
                                                    val insuranceUrl = "$conditionsUrl/$insuranceId"

                                                    // Load insurance flow webview
                                                    signatureBitmap = null
                                                    // Any old signature and snackbars are cleared before
                                                    // the web view opens, so the subscription starts
                                                    // clean.
                                                    dismissSnackbars()
                                                    updateToolbar(
                                                        showSignature = false, showSave = false, showReload = false
                                                    )
                                                    // loadURL does nothing if the combined string is not
                                                    // a valid URL, and then the list stays visible.
                                                    loadURL(url = getUrlWith(origin, insuranceUrl))
                                                } else {
                                                    showAlertDialogMsg(
                                                        iTitle = getString(R.string.warning),
                                                        iMessage = getString(R.string.fail_download_insurance)
                                                    )
                                                }
                                            }
                                            return
                                        }

                                        // Filled and signed
                                        if (item.isFilled && item.isSigned) {
                                            // Signed items are only downloaded and shown. No sign
                                            // fields are read, so the signature button stays
                                            // hidden.
                                            onLoadingView(show = true)
                                            CoroutineScope(Dispatchers.IO).launch {
                                                item.download(null, {
                                                    onLoadingView(show = false)
                                                    dismissSnackbars()
                                                    val insuranceFilePath = item.insuranceFilePath
                                                    // A file that PDFUtils.isValidDoc rejects gives an
                                                    // error dialog instead of an empty viewer.
                                                    if (!PDFUtils.isValidDoc(insuranceFilePath)) {
                                                        showAlertDialogMsg(
                                                            iTitle = getString(R.string.warning),
                                                            iMessage = getString(R.string.fail_open_insurance)
                                                        )
                                                        return@download
                                                    }
                                                    openPDF(iPath = insuranceFilePath)
                                                    updateToolbar(
                                                        showSignature = false,
                                                        showSave = false,
                                                        showReload = item.isFilled && !item.isSigned && !item.isCancelled
                                                    )
                                                }, { error ->
                                                    onLoadingView(show = false)
                                                    showAlertDialogMsg(
                                                        iTitle = getString(R.string.warning),
                                                        iMessage = getString(R.string.fail_download_insurance)
                                                    )
                                                })
                                            }
                                        }
                                    }
                                })
                        } else {
                            (recyclerView.adapter as? InsurancesAdapter)?.let {
                                // Later loads swap the data in the existing adapter, and
                                // notifyDataSetChanged redraws every row.
                                it.setItems(items)
                                it.notifyDataSetChanged()
                            }
                        }
                        // Only the success path with a non-empty list turns off the spinner and
                        // shows the header and list.
                        refresh.isRefreshing = false
                        onLoadingView(show = false)
                        tvHeader.visibility = VISIBLE
                        pdfView.visibility = GONE
                        findViewById<WebView>(R.id.webView).visibility = GONE
                        recyclerView.visibility = VISIBLE
                    }
                } ?: run {
                    // Runs when the body, its data or its item list is null.
                    hideUI()
                }
            }
        })
    }

    /**
     * Returns the path for the signed copy of the current item: the item's parent folder plus its
     * file name with _signed added before .pdf. It returns an empty string when there is no item
     * or building the path throws, and uploadPDF treats that empty string as an error.
     */
    fun getSignnedFilePath(): String {
        pdfItem ?: return ""
        return try {

            File(
                pdfItem!!.iParentFilePath,
                "${pdfItem!!.insuranceFile.nameWithoutExtension}_signed.pdf"
            ).path
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * Builds the web view client that shows the spinner while pages load, keeps the subscription
     * flow inside the app, and routes its special URLs to download, document and exit actions.
     */
    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                onLoadingView(show = false)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The spinner turns on for every page start and off in onPageFinished.
                onLoadingView(show = true)

                // Open pages outside the base URL in another app
                if (!url.startsWith(CompanyPlus.instance.mBaseUrl ?: "", true)) {
                    // When mBaseUrl is null, the prefix is empty and every URL matches it, so
                    // nothing is sent to another app.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * Returning true stops the web view from loading the URL itself, and returning false
             * lets it load the URL. The URL tests run in order, so a subscribe URL ending in
             * /completed/ skips the download branch and reaches the last branch.
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                Logger.d("shouldOverrideUrlLoading", "view: $view | request: $request")
                // A null request falls straight through to the default handling.
                request?.let {

                    val activity = this@InsuranceActivity
                    val url = it.url
                    val host = it.url.host ?: ""
                    val path = it.url.path
                    val headers = it.requestHeaders ?: emptyMap()
                    // The request host is compared with the app origin host, ignoring case.
                    val currentHost = CompanyPlus.instance.originHost

                    // Not internal host
                    if (!host.equals(currentHost, true)) {
                        // Links to other hosts are only blocked here. Opening them externally is
                        // done in onPageStarted.
                        return true

                        // Download item
                    } else if (url.toString().contains("/insurances/subscribe/") && !url.toString().endsWith("/completed/")) {
                        // Without a current item, or while it is downloading, the URL is swallowed
                        // and nothing starts.
                        val iItem = activity.pdfItem ?: return true
                        if (iItem.isDownloading)
                            return true

                        // Download insurance
                        activity.onLoadingView(show = true)
                        // The download replaces the subscribe page. On success the PDF opens with
                        // a sign snackbar, and the sign fields are read so
                        // applySignatureAnnotations knows where to draw.
                        CoroutineScope(Dispatchers.IO).launch {
                            iItem.download(null, {
                                activity.onLoadingView(show = false)
                                activity.dismissSnackbars()
                                // The sign snackbar appears only for unsigned items. Its button
                                // opens the signature dialog.
                                if (!iItem.isSigned) {
                                    activity.showSignSnackbar()
                                }
                                val insuranceFilePath = iItem.insuranceFilePath
                                if (!PDFUtils.isValidDoc(insuranceFilePath)) {
                                    activity.showAlertDialogMsg(
                                        iTitle = activity.getString(R.string.warning),
                                        iMessage = activity.getString(R.string.fail_open_insurance)
                                    )
                                    return@download
                                }
                                // Sign fields must be read before the user signs, because
                                // applySignatureAnnotations uses them.
                                activity.signFields = PDFUtils.getPDFSignFields(filePath = insuranceFilePath)
                                activity.openPDF(iPath = iItem.insuranceFilePath)
                                // The signature and right action buttons are shown only for an
                                // item that is filled, unsigned and not cancelled.
                                activity.updateToolbar(
                                    showSignature = iItem.isFilled && !iItem.isSigned && !iItem.isCancelled,
                                    showSave = false,
                                    showReload = iItem.isFilled && !iItem.isSigned && !iItem.isCancelled
                                )
                            }, { error ->
                                activity.onLoadingView(show = false)
                                activity.showAlertDialogMsg(
                                    iTitle = activity.getString(R.string.warning),
                                    iMessage = activity.getString(R.string.fail_download_insurance)
                                )
                            })
                        }
                        return true

                        // Conditions pages load inside the webview
                    } else if (url.toString().contains("/clients/insurances/conditions/")) {
                        // Conditions pages load inside the web view. This also covers the
                        // completed page that uploadPDF opens.
                        return false

                        // Open document
                    } else if (url.toString().contains("/resources/assets/insurance/docs/")) {
                        try {
                            // Document links go to an outside viewer. Any failure to start it is
                            // only logged, and the web view never loads the document.
                            val filesIntent = Intent(Intent.ACTION_VIEW, url)
                            activity.startActivity(filesIntent)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        return true

                        // Return back page
                    } else if (url.toString().contains("clients/insurances/subscribe/")) {
                        if (url.toString().endsWith("/completed/")) {
                            // Reaching the completed subscribe page ends the flow without
                            // reloading the list.
                            activity.exitPDFView(fullRefresh = false)
                            return true
                        }
                    }
                }
                // URLs that match none of the branches on the internal host get the default
                // WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    /**
     * Hides and empties the list after a failed or empty load. It does not change the PDF view's
     * visibility.
     */
    private fun hideUI() {
        // Setting the adapter to null makes the next successful getInsurances build a new adapter.
        recyclerView.adapter = null
        recyclerView.visibility = GONE
        refresh.isRefreshing = false
        onLoadingView(show = false)
        findViewById<WebView>(R.id.webView).visibility = GONE
    }

    private fun isPDFViewVisible(): Boolean {
        return pdfView.visibility == VISIBLE
    }

    private fun isWebViewOpen(): Boolean {
        return webview.visibility == VISIBLE
    }

    /**
     * Opens an internal page in the web view with the request headers from ApiUtils and switches
     * the screen to the web view. An invalid URL returns before any view changes.
     */
    fun loadURL(url: String) {
        if (!URLUtil.isValidUrl(url)) return
        webview.loadUrl(url, ApiUtils.getHeaders(true, true, true))
        tvHeader.visibility = GONE
        webview.visibility = VISIBLE
        recyclerView.visibility = GONE
        pdfView.visibility = GONE
    }

    /**
     * Shows the file at iPath in the PDF viewer. A null, empty or missing path returns silently
     * and keeps the current view.
     */
    fun openPDF(iPath: String?) {
        if (iPath.isNullOrEmpty()) return
        val iFile = File(iPath)
        if (!iFile.exists()) return
        // An IOException from the viewer is only logged, and the view switch below still happens.
        try {
            pdfView.fromFile(iFile)
                .enableSwipe(true)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .load()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        tvHeader.visibility = GONE
        pdfView.visibility = VISIBLE
        webview.visibility = GONE
        recyclerView.visibility = GONE
    }

    /**
     * Opens the drawing dialog for the signature. Its result stores the bitmap, asks for
     * confirmation through a snackbar, and writes the signed copy.
     */
    private fun openSignatureDialog() {
        // The vertical menu is closed first, because the signature button that opens this dialog
        // is part of it.
        vMenu.onVMenuVisibility(show = false)
        val dialog = SignatureDialogFragment()
        dialog.listener = object : SignatureDialogFragment.OnSignatureListener {
            override fun onSigned(bitmap: Bitmap?) {
                // A cancelled or empty dialog can give a null bitmap. The branch below then brings
                // back the sign snackbar, and applySignatureAnnotations only warns.
                signatureBitmap = bitmap
                dismissSnackbars()
                // Once a signature is drawn, both the signature and save buttons are shown. The
                // save button leads to the same confirmation dialog as the snackbar.
                updateToolbar(
                    showSignature = true,
                    showSave = true,
                    showReload = pdfItem != null && pdfItem!!.isFilled && !pdfItem!!.isSigned && !pdfItem!!.isCancelled
                )
                if (signatureBitmap == null) {
                    showSignSnackbar()
                } else {
                    // The indefinite snackbar stays until the user confirms or another step
                    // dismisses it.
                    saveSnackbar = utils.snack(
                        this@InsuranceActivity,
                        dialog.getString(R.string.confirm_signature),
                        Snackbar.LENGTH_INDEFINITE,
                        entry = CEntry(dialog.getString(R.string.i_confirm), R.color.colorWhite, {
                            confirmSignature(this@InsuranceActivity)
                        })
                    )
                    saveSnackbar?.show()
                }

                // (Re)Apply signature annotations
                applySignatureAnnotations()
            }

            // The snackbar action goes through this helper to reach showSigningConfirmationDialog
            // on the activity.
            private fun confirmSignature(activity: InsuranceActivity) {
                Logger.d("snack_action", "i_confirm")
                activity.showSigningConfirmationDialog()
            }
        }
        // The dialog can be cancelled by tapping outside or pressing back.
        dialog.isCancelable = true
        dialog.show(supportFragmentManager, SignatureDialogFragment.tag)
    }

    /**
     * Shows a single-button alert. Most error paths in this activity use it, and it is tinted with
     * the app's primary colour.
     */
    fun showAlertDialogMsg(iTitle: String, iMessage: String) {
        val dialog = AlertDialog.Builder(this@InsuranceActivity)
                .setTitle(iTitle)
                .setMessage(iMessage)
                .setPositiveButton("OK".uppercase(Locale.ROOT)) { dialog, _ -> dialog.dismiss() }
                .create()
            dialog.applyTextColor(CompanyPlus.instance.primaryColor).show()
    }

    /**
     * Shows the indefinite hint to pick an insurance. While it is visible, the list gets bottom
     * padding equal to the snackbar's height, so the last row is not hidden under it.
     */
    private fun showInfoSnackbar() {
        val activity = this@InsuranceActivity
        infoSnack = utils.snack(
            this@InsuranceActivity,
            getString(R.string.select_insurance_info),
            Snackbar.LENGTH_INDEFINITE,
            entry = CEntry("x".uppercase(), R.color.colorWhite, {
                // The action button removes the padding, because the snackbar no longer covers the
                // list.
                recyclerView.setPadding(0, 0, 0, 0)
            })
        )
        infoSnack?.show()
        infoSnack?.let { snackbar ->
            try {
                // The height is read inside post, after the snackbar has been laid out. A height
                // of 0 means it has not been measured yet, and the padding is left alone.
                snackbar.view.post(Runnable {
                    val infoSnackHeight = snackbar.view.height
                    if (infoSnackHeight > 0) {
                        activity.recyclerView.setPadding(0, 0, 0, infoSnackHeight)
                    }
                })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Shows the indefinite prompt to read the document before signing. Its action opens the
     * signature dialog.
     */
    fun showSignSnackbar() {
        signSnack = utils.snack(
            this,
            getString(R.string.read_before_sign_insurance_info),
            Snackbar.LENGTH_INDEFINITE,
            entry = CEntry(getString(R.string.sign), R.color.colorWhite, {
                openSignatureDialog()
            })
        )
        signSnack?.show()
    }

    /**
     * Asks whether to submit the signed subscription. Cancel leaves the PDF and drops the
     * signature without reloading, while submit starts signInsurance.
     */
    private fun showSigningConfirmationDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.insurance_subscription))
            .setMessage(getString(R.string.exit_insurance_subscription))
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
                exitPDFView(fullRefresh = false)
            }.setPositiveButton(getString(R.string.submit)) { dialog, _ ->
                dialog.dismiss()
                signInsurance()
            }.create()
        dialog.applyTextColor(CompanyPlus.instance.primaryColor).show()
    }

    /**
     * Tells the server to sign the current item, then downloads the item again and uploads the
     * locally signed copy. This must run after applySignatureAnnotations has written the _signed
     * file, because uploadPDF sends that file.
     */
    private fun signInsurance() {
        val insuranceId = pdfItem?.id ?: 0
        // An item without a positive id cannot be sent, so an error is shown and no request is
        // made.
        if (insuranceId <= 0) {
            showAlertDialogMsg(
                iTitle = getString(R.string.warning),
                iMessage = getString(R.string.send_insurance_error)
            )
            return
        }
        onLoadingView(show = true)
        ApiUtils.get()?.signInsurance(id = insuranceId)
            ?.enqueue(object : Callback<PDFResponse> {
                // On a network failure the spinner stops and a send error is shown. The PDF and
                // signature stay on screen.
                override fun onFailure(call: Call<PDFResponse>, t: Throwable) {
                    t.printStackTrace()

                    // Show alert message
                    onLoadingView(false)
                    showAlertDialogMsg(
                        iTitle = getString(R.string.warning),
                        iMessage = getString(R.string.send_insurance_error)
                    )
                }

                // An HTTP error shows the message from the response body when it is non-empty, and
                // otherwise the generic send error.
                override fun onResponse(call: Call<PDFResponse>, response: Response<PDFResponse>) {
                    val activity = this@InsuranceActivity
                    activity.onLoadingView(show = false)

                    // Check success or API error message
                    if (!response.isSuccessful) {

                        // API Message
                        val apiMessage = response.body()?.status?.message.takeUnless { it.isNullOrEmpty() }
                            ?: getString(R.string.send_insurance_error)

                        // Show alert message
                        showAlertDialogMsg(getString(R.string.warning), apiMessage)

                    } else {

                        // Update item
                        pdfItem = response.body()?.data?.item ?: return
                        // The server's copy of the item replaces the local one. If the body has no
                        // item, the method returns with the spinner already off.
                        val iItem = pdfItem ?: return
                        // An item that is already downloading is left alone, so two downloads
                        // never run for it.
                        if (iItem.isDownloading) return

                        dismissSnackbars()
                        updateToolbar(showSignature = false, showSave = false, showReload = false)

                        // Download PDF and upload the signed file
                        onLoadingView(show = true)
                        // The refreshed item is downloaded again, and its sign fields are
                        // regenerated before the upload.
                        CoroutineScope(Dispatchers.IO).launch {
                            iItem.download(null, {
                                onLoadingView(show = false)
                                val insuranceFilePath = iItem.insuranceFilePath
                                if (!PDFUtils.isValidDoc(insuranceFilePath)) {
                                    showAlertDialogMsg(
                                        iTitle = getString(R.string.warning),
                                        iMessage = getString(R.string.fail_open_insurance)
                                    )
                                    return@download
                                }

                                // Generate sign fields array
                                signFields = PDFUtils.getPDFSignFields(filePath = insuranceFilePath)
                                // The upload path comes from getSignnedFilePath with the refreshed
                                // item. It must point to the file that applySignatureAnnotations
                                // wrote, or uploadPDF reports an error.
                                uploadPDF(iPath = getSignnedFilePath())

                            }, { error ->
                                onLoadingView(show = false)
                                showAlertDialogMsg(
                                    iTitle = getString(R.string.warning),
                                    iMessage = getString(R.string.fail_download_insurance)
                                )
                            })
                        }
                    }
                }
            })
    }

    /**
     * Closes the vertical menu and sets the visibility of the signature and save menu buttons and
     * the right app bar button. Each signing step calls this to show only the actions that are
     * valid at that point.
     */
    fun updateToolbar(showSignature: Boolean, showSave: Boolean, showReload: Boolean) {
        vMenu.onVMenuVisibility(show = false)
        vMenu.btnSignature.visibility = if (showSignature) VISIBLE else GONE
        vMenu.btnSave.visibility = if (showSave) VISIBLE else GONE
        // The right app bar button opens and closes the vertical menu, so hiding it also hides the
        // signature and save buttons.
        appBarView.btnRAction.visibility = if (showReload) VISIBLE else GONE
    }

    /**
     * Sends the PDF at iPath as the signed document for the current item. On success the item is
     * marked signed and the web view goes to the conditions completed page.
     */
    fun uploadPDF(iPath: String?) {
        val iItemId = pdfItem?.id ?: 0
        val iFilePath = iPath ?: ""
        val iFile = File(iFilePath)
        // A missing id, an empty path or a missing file each show the send error, and nothing is
        // uploaded.
        if (iItemId <= 0 || iFilePath.isEmpty() || !iFile.exists()) {
            showAlertDialogMsg(
                iTitle = getString(R.string.warning),
                iMessage = getString(R.string.send_insurance_error)
            )
            return
        }

        // Prepare file to upload
        val requestFile = RequestBody.create("application/pdf".toMediaTypeOrNull(), iFile.readBytes())
        // The headers come from ApiUtils with the third flag off. Content-type is then set to PDF
        // to match the request body.
        val headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)
        headers["Content-type"] = "application/pdf"

        // Start uploading
        val pdfId = iItemId
        // The spinner covers the upload and is turned off in both callbacks.
        onLoadingView(show = true)
        ApiUtils.get()?.uploadSignedInsurance(id = pdfId, pdf = requestFile, headers = headers)
            ?.enqueue(object : Callback<PDFResponse> {
                override fun onFailure(call: Call<PDFResponse>, t: Throwable) {
                    t.printStackTrace()

                    // Show message
                    onLoadingView(show = false)
                    showAlertDialogMsg(
                        iTitle = getString(R.string.warning),
                        iMessage = getString(R.string.send_insurance_error)
                    )
                }

                override fun onResponse(call: Call<PDFResponse>, response: Response<PDFResponse>) {
                    // An HTTP error shows the body's status message when it is non-empty, and
                    // otherwise the generic send error.
                    onLoadingView(show = false)
                    if (!response.isSuccessful) {

                        // API Message
                        val apiMessage = response.body()?.status?.message.takeUnless { it.isNullOrEmpty() }
                            ?: getString(R.string.send_insurance_error)

                        // Show alert message
                        showAlertDialogMsg(getString(R.string.warning), apiMessage)

                    } else {
                        response.body()?.status?.let {
                            // Only a status with success set changes anything. Otherwise no view
                            // is updated.
                            if (it.success) {
                                // Marking the item signed locally makes onBackPressed from the
                                // completed page reload the list.
                                pdfItem?.isSigned = true
                                updateToolbar(showSignature = false, showSave = false, showReload = false)
                                val origin = CompanyPlus.instance.origin
                                // For id 42 the relative URL is
                                // clients/insurances/conditions/42/completed. getUrlWith combines
                                // it with the origin, and the web view client loads it as a
                                // conditions page.
                                val insuranceUrl = "clients/insurances/conditions/$pdfId/completed"
                                loadURL(url = getUrlWith(origin, insuranceUrl))
                            }
                        }
                    }
                }
            })
    }

    /**
     * Back steps out one level at a time: from the web view or PDF view to the list, and from the
     * list out of the activity.
     */
    override fun onBackPressed() {
        if (isWebViewOpen()) {
            // Leaving the web view for a signed item reloads the list so its new state shows.
            // Otherwise the current list is kept.
            if (pdfItem != null && pdfItem!!.isSigned) {
                exitPDFView(fullRefresh = true)
            } else {
                exitPDFView(fullRefresh = false)
            }
        } else if (isPDFViewVisible()) {
            // Only an unsigned item with a drawn signature asks for confirmation before leaving.
            // In every other case the PDF is closed directly.
            if (pdfItem == null || pdfItem!!.isSigned || signatureBitmap == null) {
                exitPDFView(fullRefresh = false)
            } else {
                showSigningConfirmationDialog()
            }

        } else {
            // The list is the outermost view, so back finishes the activity and returns
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED, intent)
            supportFinishAfterTransition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance)

        // PDFBox needs its resource loader started before any document is loaded in
        // applySignatureAnnotations or by PDFUtils.
        PDFBoxResourceLoader.init(applicationContext)

        // Main view references
        appBarView = findViewById(R.id.appBarView)
        mainLayout = findViewById(R.id.mainLayout)
        tvHeader = findViewById(R.id.tvHeader)
        webview = findViewById(R.id.webView)
        recyclerView = findViewById(R.id.recyclerView)
        refresh = findViewById(R.id.refresh)
        pdfView = findViewById(R.id.pdfView)

        // Setup spinner
        setupSpinnerView(view = findViewById(R.id.spinnerView))

        // Setup Toolbar
        setupToolbar(toolbar = findViewById<Toolbar>(R.id.toolbar))

        // Setup vertical toolbar
        vMenu = CVerticalMenuView(context = this@InsuranceActivity)
        // The vertical menu is added by code to the main layout and aligned to its end. It starts
        // closed.
        mainLayout.addView(vMenu)
        vMenu.setRelativeRule(arrayOf(RelativeLayout.ALIGN_PARENT_END))
        vMenu.onVMenuVisibility(false)
        vMenu.btnInsurances.visibility = GONE
        vMenu.btnAbout.visibility = GONE
        vMenu.btnChat.visibility = GONE
        vMenu.btnAlerts.visibility = GONE
        vMenu.btnSettings.visibility = GONE
        vMenu.btnGPSTracking.visibility = GONE
        vMenu.btnQRCode.visibility = GONE
        // Only the signature and save buttons are kept in this menu. Their visibility is then
        // managed by updateToolbar.
        vMenu.btnSignature.visibility = VISIBLE
        vMenu.btnSave.visibility = VISIBLE
        vMenu.btnSignature.setOnClickListener {
            openSignatureDialog()
        }
        vMenu.btnSave.setOnClickListener {
            showSigningConfirmationDialog()
        }

        // Setup AppBarView
        appBarView.btnLAction.visibility = VISIBLE
        // The left app bar button runs the same steps as the system back button.
        appBarView.btnLAction.setOnClickListener { onBackPressed() }
        appBarView.btnRAction.visibility = GONE
        // The right button only opens and closes the vertical menu.
        appBarView.btnRAction.setOnClickListener { vMenu.onVMenuVisibility(!vMenu.isVMenuVisible) }
        appBarView.tvTitle.text = getString(R.string.insurances)

        // Recyclerview
        refresh.setOnRefreshListener {
            // A pull to refresh reloads the first page of the list.
            refresh.isRefreshing = true
            getInsurances()
        }
        refresh.setColorSchemeColors(CompanyPlus.instance.primaryColor)
        refresh.isRefreshing = false
        recyclerView.visibility = GONE

        // Header
        webview.visibility = GONE
        // The header shows two lines, with the title in bold and the section title in normal
        // weight.
        val headerTitle = getString(R.string.allianz_insurances)
        val sectionTitle = getString(R.string.insurances_section_title)
        val headerText = SpannableString("$headerTitle\n$sectionTitle")
        // The bold span covers only the title's characters. For a 10-character title, characters 0
        // to 9 are bold, and the normal span runs from index 10, the newline, to the end.
        headerText.setSpan(StyleSpan(Typeface.BOLD), 0, headerTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        headerText.setSpan(
            StyleSpan(Typeface.NORMAL), headerTitle.length, headerText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvHeader.text = headerText
        tvHeader.setBackgroundColor(CompanyPlus.instance.primaryColor)
        // Tapping the header ends the activity with OPEN_INFO_NOTICE, so the caller can open the
        // info notice.
        tvHeader.setOnClickListener {
            setResult(OPEN_INFO_NOTICE, intent)
            supportFinishAfterTransition()
        }

        // Setup WebView
        val webview = findViewById<WebView>(R.id.webView)
        // The client has to be set before any loadURL call, so the subscription URLs are
        // intercepted.
        webview.webViewClient = getWebViewClient()

        // Hide all interface
        pdfView.visibility = GONE
        // All three content views start hidden, and getInsurances shows the list once data
        // arrives.
        findViewById<WebView>(R.id.webView).visibility = GONE
        recyclerView.visibility = GONE
        // Old PDFs are removed before the list loads, so new downloads are not mixed with stale
        // files.
        checkFiles()
        getInsurances()
    }

    override fun onDestroy() {
        // The snackbars are dismissed and the signing state is cleared before the base class tears
        // down the activity.
        dismissSnackbars()
        pdfItem = null
        signatureBitmap = null
        conditionsUrl = ""
        super.onDestroy()
    }
}
