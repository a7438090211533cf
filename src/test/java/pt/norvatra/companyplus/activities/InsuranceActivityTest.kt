/*
 * Drives the insurances screen under Robolectric with native graphics against the portal stub.
 * Each test signs in user 1, opens the activity and waits until the list's adapter holds the three
 * seeded items (1001–1003 in row order). Web navigation is simulated by calling the screen's own
 * WebViewClient with hand-built requests. Snackbar actions are found by their message text in the
 * window's view tree. Signing uses a synthetic touch stroke on the pad. Files are checked in the
 * directory PDFUtils reports for insurances, where the screen writes downloaded and signed PDFs
 * and removes old ones on start.
 */
package pt.norvatra.companyplus.activities

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.barteksc.pdfviewer.PDFView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.adapters.InsurancesAdapter
import pt.norvatra.companyplus.fragments.SignatureDialogFragment
import pt.norvatra.companyplus.helpers.PDFUtils
import pt.norvatra.companyplus.ws.ApiUtils

/** The insurances screen against the portal stub, opened as the vertical menu, route and shortcut open it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InsuranceActivityTest {

    private val base get() = StubHarness.stub.base()
    private lateinit var a: InsuranceActivity
    private val list get() = a.findViewById<RecyclerView>(R.id.recyclerView)
    private val web get() = a.findViewById<WebView>(R.id.webView)
    private val pdf get() = a.findViewById<PDFView>(R.id.pdfView)
    private val header get() = a.findViewById<TextView>(R.id.tvHeader)
    private val dir get() = PDFUtils.getInsurancesDirectory()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): InsuranceActivity {
        StubHarness.signIn("1")
        a = Robolectric.buildActivity(InsuranceActivity::class.java).setup().get()
        // The list fills asynchronously from the stub, so this waits for all three items before
        // any row is read.
        StubHarness.waitFor { list.adapter?.itemCount == 3 }
        return a
    }

    private fun row(position: Int): InsurancesAdapter.ViewHolder {
        // RecyclerView binds view holders only during layout. Measuring and laying it out at a
        // fixed 1080×4000 size makes every row exist before its holder is looked up. Because each
        // call lays out again, repeated calls inside waitFor observe rows rebound after a reload.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position) as InsurancesAdapter.ViewHolder
    }

    /**
     * Badges show their state as a ColorDrawable background. Any other background makes this cast
     * throw.
     */
    private fun color(view: View) = (view.background as ColorDrawable).color
    private fun color(id: Int) = ContextCompat.getColor(a, id)

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The action button of the snackbar that shows [message]. */
    private fun snackAction(message: String): View {
        idle()
        // If several snackbars carry the same message, the last one found in the tree is used. Its
        // action button is a sibling under the same parent as the text view.
        val text = views(a.window.decorView).last { it.id == R.id.snackbar_text && (it as TextView).text.toString() == message }
        return (text.parent as View).findViewById(R.id.snackbar_action)
    }

    /**
     * A minimal main-frame GET with a user gesture, which is enough for the screen's
     * shouldOverrideUrlLoading to decide on the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The conditions page's subscribe link, as the WebView hands it to the screen's client. */
    private fun followSubscribeLink(id: Int) {
        // The client must claim the subscribe link by returning true. The screen then shows the
        // PDF view asynchronously, which the wait covers.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("$base/clients/insurances/subscribe/$id")))
        StubHarness.waitFor { pdf.visibility == View.VISIBLE }
    }

    /** A stroke across the pad, as its touch events come. */
    private fun draw(pad: View) {
        // All events share one down time and are spaced 40 ms apart. The first point is
        // ACTION_DOWN, the last is ACTION_UP, and the three in between are moves, giving a zigzag
        // across the pad.
        val t = SystemClock.uptimeMillis()
        val points = listOf(20f to 60f, 80f to 20f, 140f to 90f, 200f to 30f, 260f to 80f)
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40L, action, x, y, 0))
        }
    }

    /** Opens the filled, unsigned item 1002, follows its subscribe link, and signs on the pad. */
    private fun signFilledItem(): SignatureDialogFragment {
        // Row 1 is the filled but unsigned item 1002. Its subscribe link opens the PDF, and the
        // read-before-signing snackbar's action opens the signature dialog.
        row(1).btnAction.performClick()
        followSubscribeLink(1002)
        snackAction(a.getString(R.string.read_before_sign_insurance_info)).performClick()
        idle()
        val dialog = a.supportFragmentManager.fragments.filterIsInstance<SignatureDialogFragment>().single()
        // Save stays disabled until something is drawn, which the assertions on either side of the
        // stroke check.
        assertFalse(dialog.btnSave.isEnabled)
        draw(dialog.signaturePad)
        assertTrue(dialog.btnSave.isEnabled)
        dialog.btnSave.performClick()
        idle()
        return dialog
    }

    @Test
    fun listWithBadgesRefreshAndHeader() {
        start()
        val header = a.getString(R.string.allianz_insurances) + "\n" + a.getString(R.string.insurances_section_title)
        assertEquals(header, this.header.text.toString())
        val first = row(0)
        assertEquals(listOf("[Telemóvel] FT 2026/101", "Cliente: Rui Matos", "Seguro de ecrã", "2026-12-01"),
            listOf(first.tvTitle, first.tvClient, first.tvExtras, first.tvDate).map { it.text.toString() })
        val green = color(R.color.colorGreen)
        val grey = color(R.color.colorGrey)
        fun state(i: Int) = row(i).let {
            listOf(color(it.tvFilled), color(it.tvSigned), it.tvCancelled.visibility, it.btnAction.text.toString(), it.btnAction.isEnabled)
        }
        // Each state reads as filled colour, signed colour, cancelled visibility, action label and
        // action enabled. Row 0 has neither flag and cannot be subscribed. Row 1 is filled but
        // unsigned. Row 2 is both, so its action is "Ver".
        assertEquals(listOf(grey, grey, View.GONE, "Subscrever", false), state(0))
        assertEquals(listOf(green, grey, View.GONE, "Subscrever", true), state(1))
        assertEquals(listOf(green, green, View.GONE, "Ver", true), state(2))

        // Signed elsewhere meanwhile: pulling the list down reloads it.
        ApiUtils.get()!!.uploadSignedInsurance(1002, "%PDF-1.4\n%%EOF".toByteArray().toRequestBody("application/pdf".toMediaTypeOrNull())).execute()
        val refresh = a.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // What the layout calls once the pull's spinner settles (its animation does not run under Robolectric).
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The listener sets the refreshing flag at once. The flag is cleared after the reload
        // returns, so the wait for row 1's new state must finish before the flag is checked as
        // false.
        assertTrue(refresh.isRefreshing)
        StubHarness.waitFor { state(1) == listOf(green, green, View.GONE, "Ver", true) }
        assertFalse(refresh.isRefreshing)

        // The header asks MainActivity for the notice page.
        this.header.performClick()
        // A header tap sets the OPEN_INFO_NOTICE result and finishes the activity, leaving the
        // notice page to whichever activity receives that result.
        assertEquals(InsuranceActivity.OPEN_INFO_NOTICE, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun filledItemOpensItsConditionsPageWithTheAppHeaders() {
        start()
        row(1).btnAction.performClick()
        assertEquals("$base/clients/insurances/conditions/1002", shadowOf(web).lastLoadedUrl)
        // The conditions page is loaded with the same headers the app's API calls carry, including
        // a non-empty Token, so the stub sees the signed-in user.
        assertEquals(ApiUtils.getHeaders(true, true, true), shadowOf(web).lastAdditionalHttpHeaders)
        assertTrue(shadowOf(web).lastAdditionalHttpHeaders["Token"]!!.isNotEmpty())
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(web, list, header).map { it.visibility })

        // The page stays in the WebView; other hosts are refused, documents go to a viewer app.
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "$base/clients/insurances/conditions/1002", null)
        assertNull(shadowOf(a).nextStartedActivity)
        // A further page on the same base URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$base/clients/insurances/conditions/1002/step2")))
        // Another host is claimed and dropped. The next started activity checked below is the
        // PDF's, which shows this link started nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/clients/insurances/conditions/1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("$base/resources/assets/insurance/docs/ipid.pdf")))
        // The document link was claimed and handed to an external activity with the URL as its
        // data.
        assertEquals("$base/resources/assets/insurance/docs/ipid.pdf", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun signedItemShowsItsDownloadedPdf() {
        start()
        row(2).btnAction.performClick()
        StubHarness.waitFor { pdf.visibility == View.VISIBLE }
        val file = File(dir, "seguro_1003.pdf")
        // The signed item is downloaded into the insurances directory byte for byte from the
        // stub's storage, then shown in the PDF view.
        assertArrayEquals(URL("$base/storage/insurances/seguro_1003.pdf").readBytes(), file.readBytes())
        assertEquals(1, (pdf.getChildAt(0) as ViewGroup).childCount)
        // An already signed item offers no action button.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(web, list, a.findViewById<View>(R.id.btnRAction)).map { it.visibility })
    }

    @Test
    fun signingStampsTheDrawingIntoEachSignatureField() {
        start()
        signFilledItem()
        // The screen found one signature field in item 1002's PDF.
        assertEquals(listOf("signature_client"), a.signFields.map { it.fieldName })
        val signed = File(dir, "seguro_1002_signed.pdf")
        PDDocument.load(signed).use { doc ->
            val field = doc.documentCatalog.acroForm.getField("signature_client") as PDSignatureField
            // Stamping gives the field's widget a normal appearance stream whose only XObject is
            // an image, namely the drawn signature.
            val appearance = field.widgets[0].appearance.normalAppearance.appearanceStream
            assertTrue(appearance.resources.xObjectNames.map { appearance.resources.getXObject(it) }.single() is PDImageXObject)
        }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(pdf, a.findViewById<View>(R.id.btnRAction)).map { it.visibility })
        snackAction(a.getString(R.string.confirm_signature))

        // Back with a drawn signature offers the submit; cancelling it drops the signature.
        a.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.exit_insurance_subscription), shadowOf(dialog).message)
        // The negative button drops the signature: the PDF view closes, the list returns and the
        // held bitmap is cleared.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(pdf, list).map { it.visibility })
        assertNull(a.signatureBitmap)
    }

    @Test
    fun submitSendsTheSignedPdfAndShowsTheCompletedPage() {
        start()
        signFilledItem()
        // The confirm snackbar's action asks for confirmation. Its positive button uploads the
        // signed PDF, after which the screen loads the conditions page's completed path.
        snackAction(a.getString(R.string.confirm_signature)).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubHarness.waitFor { shadowOf(web).lastLoadedUrl == "$base/clients/insurances/conditions/1002/completed" }
        // The stub now serves exactly the bytes of the locally signed file for item 1002.
        assertArrayEquals(File(dir, "seguro_1002_signed.pdf").readBytes(), URL("$base/storage/insurances/seguro_1002.pdf").readBytes())
        assertTrue(a.pdfItem!!.isSigned)

        // Back from the completed page reloads the list, where the item now reads as signed.
        a.onBackPressed()
        StubHarness.waitFor { row(1).btnAction.text == "Ver" }
        assertEquals(color(R.color.colorGreen), color(row(1).tvSigned))
    }

    @Test
    fun backFromEachState() {
        start()
        // Kept so the test can check that backing out of the conditions page reuses the same
        // adapter rather than building a new one.
        val adapter = list.adapter
        row(1).btnAction.performClick()
        a.onBackPressed()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(web, list, header).map { it.visibility })
        assertTrue(adapter === list.adapter)

        // A subscription's completed page closes the web view; nothing is downloaded.
        row(1).btnAction.performClick()
        // The completed URL, even with a trailing slash, is claimed and closes the web view
        // straight back to the list, with no PDF shown.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("$base/clients/insurances/subscribe/1002/completed/")))
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(pdf, web, list).map { it.visibility })

        row(1).btnAction.performClick()
        followSubscribeLink(1002)
        a.onBackPressed()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(pdf, web, list).map { it.visibility })

        // Back from the list itself finishes the screen with RESULT_CANCELED.
        a.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    /** PDFs kept more than 5 days from today, either way, are removed when the screen opens; others stay. */
    @Test
    fun oldFilesAreCleanedUpOnStart() {
        val day = TimeUnit.DAYS.toMillis(1)
        val now = System.currentTimeMillis()
        // Relative to now: old.pdf is 7 days past and future.PDF is 7 days ahead, both beyond 5
        // days, so both go (the extension match ignores case). recent.pdf is only 4 days old and
        // stays. old.txt is not a PDF and stays despite being 9 days old. The files are written
        // before start so the cleanup on opening sees them.
        val files = mapOf("old.pdf" to now - 7 * day, "future.PDF" to now + 7 * day, "recent.pdf" to now - 4 * day, "old.txt" to now - 9 * day)
            .map { (name, time) -> File(dir, name).apply { writeText("x"); setLastModified(time) } }
        start()
        assertEquals(listOf(false, false, true, true), files.map { it.exists() })
    }
}
