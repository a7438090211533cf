/*
 * Exercises MainActivity against the stubbed portal without going through login: start signs a
 * user in through StubHarness, fetches the menu as the login screen does, builds the activity and
 * drops intents started during setup. Tests then drive the WebView through its shadow's clients,
 * loading menu pages, routing URLs to native screens, intercepting a language change and handling
 * errors and downloads, and check the loaded URL, its extra headers, the drawer header and the
 * next started activity. Small helpers lay out a RecyclerView at a fixed size so its rows exist to
 * be clicked, and build WebResourceRequests that carry a dashboard Referer by default.
 */
package pt.norvatra.companyplus.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.activities.chat.ChatsActivity
import pt.norvatra.companyplus.adapters.WorkerAdapter
import pt.norvatra.companyplus.fragments.DownloadDialog
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import pt.norvatra.companyplus.helpers.views.CStoreWorkersDialog
import pt.norvatra.companyplus.ws.ApiUtils
import retrofit2.Response
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Getters rather than stored values: each access reads the stub's base and the current main
     * built by start.
     */
    private val base get() = StubHarness.stub.base()
    private lateinit var main: MainActivity
    private val web get() = main.findViewById<WebView>(R.id.webView)
    /**
     * The URL the WebView was last asked to load, read from its shadow; clicks on menu rows or
     * scans show up here.
     */
    private val loaded get() = shadowOf(web).lastLoadedUrl
    /**
     * Header views live in the NavigationView's first header view, not in the activity's own
     * layout.
     */
    private fun header(id: Int) = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(id)
    private fun text(id: Int) = (header(id) as TextView).text.toString()

    /** Signs [userId] in, fetches the menu and opens the main screen, as the login screen does. */
    private fun start(userId: String): MainActivity {
        val app = CompanyPlus.instance
        StubHarness.signIn(userId)
        // Set from the listener with the call's success, so a failed menu call keeps it false and
        // the activity is built only after the menu arrived.
        var menu = false
        app.getCPlusMenu(object : BaseActivity.APIListener {
            override fun onAPIResponse(success: Boolean, response: Response<*>?) { menu = success }
        })
        StubHarness.waitFor { menu }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work posted to the main looper during setup, such as the first page load, before
        // any assertion.
        shadowOf(main.mainLooper).idle()
        // Drops intents started during setup, so next() in a test sees only what that test caused.
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    /**
     * Consumes the next started intent and gives null when none is queued, which pageRoutes relies
     * on.
     */
    private fun next() = shadowOf(main).nextStartedActivity

    private fun row(list: RecyclerView, position: Int): View {
        // Rows get view holders only after measure and layout, so the list is laid out at 1080 by
        // 4000 pixels; a row outside that area would have no holder and the !! would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun clickRow(list: RecyclerView, position: Int) = row(list, position).performClick()

    /**
     * Builds a GET request with a gesture; page=false marks a sub-resource such as an image, and
     * headers default to a Referer from the dashboard.
     */
    private fun request(url: String, headers: Map<String, String> = mapOf("Referer" to "$base/dashboard"), page: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = page
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun userDetailsMenuPagesWithTheAppHeadersAndBack() {
        start("1")
        // The first menu page, with the session's headers.
        assertEquals("$base/dashboard", loaded)
        // A plain user's page loads carry these three headers: session token, system and current
        // language.
        val headers = mapOf("Token" to CPreferences.Companion.getSessionToken(), "DeviceOS" to CompanyPlus.instance.getSystem(), "Language" to CompanyPlus.instance.getCurrentLanguage())
        assertEquals(headers, shadowOf(web).lastAdditionalHttpHeaders)
        // The drawer header: environment, avatar, name and email.
        StubHarness.waitFor { text(R.id.tvName) == "Ana Silva" }
        assertEquals("ana@norvatra.pt", text(R.id.tvEmail))
        assertEquals("Norvatra", text(R.id.tvEnvironment))
        assertEquals("$base/storage/avatars/1.png", (header(R.id.imgAvatar) as CProfileAvatarView).url)
        // Hidden for a plain user; the store account test expects it shown.
        assertEquals(View.GONE, header(R.id.btnSwitchProfile).visibility)
        // The server menu fills the drawer; an item loads its page, a page the WebView finishes joins the stack.
        val menu = main.findViewById<RecyclerView>(R.id.menuListView)
        // Seven rows; the tests use position 3 for chats, 4 for insurances, 5 for reports and 6
        // for logout.
        assertEquals(7, menu.adapter!!.itemCount)
        clickRow(menu, 5)
        assertEquals("$base/reports", loaded)
        // With this sub-page finished, back takes three presses to leave: to reports, to the
        // dashboard, then home.
        shadowOf(web).webViewClient.onPageFinished(web, "$base/reports/2026")
        // Back walks the stack down to the first page, then leaves the app to the home screen.
        main.onBackPressed()
        assertEquals("$base/reports", loaded)
        main.onBackPressed()
        assertEquals("$base/dashboard", loaded)
        // Going back reloads with the same headers, not with a bare URL.
        assertEquals(headers, shadowOf(web).lastAdditionalHttpHeaders)
        main.onBackPressed()
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun verticalMenuAndScans() {
        // A back-facing camera and the camera permission are set up before start, so the QR button
        // can start the scanner below.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(CompanyPlus.instance.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        shadowOf(CompanyPlus.instance).grantPermissions(Manifest.permission.CAMERA)
        start("1")
        // The app bar's right action is clicked before the alert, settings, chat, insurance, about
        // and QR buttons below are clicked.
        main.appBarView.btnRAction.performClick()
        main.findViewById<View>(R.id.btnAlerts).performClick()
        assertEquals("$base/users/alerts", loaded)
        main.findViewById<View>(R.id.btnSettings).performClick()
        // The settings page carries the signed-in user's id, 1, in its path.
        assertEquals("$base/users/1/config", loaded)
        // A link to an outside site opens the browser; the current page stays.
        shadowOf(web).webViewClient.onPageStarted(web, "https://www.example.org/ajuda", null)
        assertEquals(Uri.parse("https://www.example.org/ajuda"), next().data)
        assertEquals("$base/users/1/config", loaded)
        // A blank page, which no app opens, leaves the screen as it is.
        shadowOf(CompanyPlus.instance).checkActivities(true)
        shadowOf(web).webViewClient.onPageStarted(web, "about:blank", null)
        shadowOf(CompanyPlus.instance).checkActivities(false)
        assertEquals("$base/users/1/config", loaded)
        main.findViewById<View>(R.id.btnChat).performClick()
        assertEquals(ChatsActivity::class.java.name, next().component?.className)
        main.findViewById<View>(R.id.btnInsurances).performClick()
        assertEquals(InsuranceActivity::class.java.name, next().component?.className)
        main.findViewById<View>(R.id.btnAbout).performClick()
        assertEquals(AboutActivity::class.java.name, next().component?.className)

        // The scanner's result: a URL is loaded as is, anything else as a barcode of the portal.
        fun scan(content: String) {
            // Answers the scan that the QR button, or the card page, started for a result, with
            // RESULT_OK and the text in the scan result extra.
            val scanner = shadowOf(main).nextStartedActivityForResult.intent
            shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, content))
        }
        main.findViewById<View>(R.id.btnQRCode).performClick()
        scan("$base/stores/10/")
        assertEquals("$base/stores/10/", loaded)
        main.findViewById<View>(R.id.btnQRCode).performClick()
        scan("5601234567890")
        // Text that is not a URL goes to the portal's barcode page as its query value, and the
        // title becomes the scanner string.
        assertEquals("$base/barcode?barcode=5601234567890", loaded)
        assertEquals(main.getString(R.string.scanner), main.appBarView.tvTitle.text.toString())
        // The client card page scans the card first.
        main.loadUrl("$base/clients/card")
        scan("C-77")
        assertEquals("$base/clients/card/C-77", loaded)
        assertEquals(main.getString(R.string.client_card), main.appBarView.tvTitle.text.toString())
    }

    @Test
    fun pageRoutes() {
        start("1")
        val client = shadowOf(web).webViewClient
        // Returns the client's decision: true means the WebView does not load the URL itself.
        fun route(url: String, headers: Map<String, String> = mapOf("Referer" to "$base/dashboard")) =
            client.shouldOverrideUrlLoading(web, request(url, headers))
        // Extras become a map so keys and value types are both compared: evaluation_id is the Int
        // 1, the notes ids are strings.
        fun extras() = next().extras!!.let { e -> e.keySet().associateWith { e.get(it) } }

        assertTrue(route("$base/users/evaluations/1"))
        assertEquals(mapOf("evaluation_id" to 1), extras())
        assertTrue(route("$base/notes/workers"))
        // Notes with no id in the URL get one from the account, "1" for workers and "10" for
        // stores; project/5 keeps the id from its URL.
        assertEquals(mapOf("element_type" to "workers", "element_id" to "1"), extras())
        assertTrue(route("$base/notes/stores"))
        assertEquals(mapOf("element_type" to "stores", "element_id" to "10"), extras())
        assertTrue(route("$base/notes/project/5"))
        assertEquals(mapOf("element_type" to "project", "element_id" to "5"), extras())
        // Other pages stay in the WebView; a link elsewhere that carries no headers is dropped.
        assertFalse(route("$base/users/evaluations/new"))
        // True with no intent started means the link is neither loaded nor handed to a browser.
        assertTrue(route("https://elsewhere.example/", emptyMap()))
        assertEquals(null, next())
        // Chat and insurances entries of the menu open their screens.
        val menu = main.findViewById<RecyclerView>(R.id.menuListView)
        clickRow(menu, 3)
        assertEquals(ChatsActivity::class.java.name, next().component?.className)
        clickRow(menu, 4)
        // Insurances is started for a result, unlike chats, so its answer can pick the next page.
        val insurances = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(InsuranceActivity::class.java.name, insurances.component?.className)
        // A signed insurance (result 1001) leads to its presentation page.
        shadowOf(main).receiveResult(insurances, 1001, null)
        assertEquals("$base/notices/154/apresentation", loaded)

        // The page's language change is saved, the menu reloaded and the app shown in it.
        val language = CPreferences.Companion.getAppLanguage(main)
        // Chooses whichever of pt and en is not current, so the change is real from either
        // starting language.
        val other = if (language == "pt") "en" else "pt"
        // The request is only intercepted, never loaded; intercepting it must save the language on
        // its own.
        client.shouldInterceptRequest(web, request("$base/update-language?lang=$other"))
        assertEquals(other, CPreferences.Companion.getAppLanguage(main))
        StubHarness.waitFor { Locale.getDefault().language == other }
        // The saved language is set back once the change has been seen.
        CPreferences.Companion.setAppLanguage(main, language)
        // A worker's update renews the session token.
        val token = CPreferences.Companion.getSessionToken()
        // The success flag in a finished workers URL starts the token renewal; the wait ends when
        // the stored token differs.
        client.onPageFinished(web, "$base/workers?success=worker_updated")
        StubHarness.waitFor { CPreferences.Companion.getSessionToken() != token }
        // The site root ends a worker's session.
        route("$base/")
        StubHarness.waitFor { next()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun storeAccountChoosesAWorkerWhoseTokenIsUsed() {
        // User 10 is a store account, so a worker chooser dialog opens over the main screen after
        // start.
        start("10")
        fun choose(name: String, pin: String?, accepted: Boolean = true) {
            lateinit var chooser: CStoreWorkersDialog
            StubHarness.waitFor {
                // The wait is for the chooser's list adapter, which is set some time after the
                // dialog is added; the dialog is captured on the way.
                main.supportFragmentManager.fragments.filterIsInstance<CStoreWorkersDialog>().firstOrNull()?.also { chooser = it }?.listView?.adapter != null
            }
            val list = chooser.listView!!
            val adapter = list.adapter as WorkerAdapter
            // The search starts at position 1, so position 0 is never matched by name; first
            // throws if no row carries the name.
            val pos = (1 until adapter.itemCount).first { adapter.getItem(it)?.data?.name == name }
            clickRow(list, pos)
            // The row is looked up again after the click, from a fresh layout, before its PIN
            // field and OK button are used.
            if (pin != null) row(list, pos).findViewById<EditText>(R.id.etPin).setText(pin)
            row(list, pos).findViewById<View>(R.id.btnOK).performClick()
            // An accepted choice removes the dialog; a rejected PIN keeps it open and shows the
            // server's toast.
            if (accepted) StubHarness.waitFor { chooser.isRemoving || !chooser.isAdded }
            else StubHarness.waitFor { ShadowToast.getTextOfLatestToast() == "PIN inválido." }
        }
        // A wrong PIN first, then the right one on the same open dialog.
        choose("Carla Dias", "0000", accepted = false)
        choose("Carla Dias", "1234")
        // Straight after the first choice the header name is still the store's alone.
        assertEquals("Loja Centro", text(R.id.tvName))
        val carla = CPreferences.Companion.getWorkerSessionToken()
        assertTrue(carla.isNotEmpty())
        // Pages now load with the worker's token, not the store account's session token.
        assertEquals(carla, shadowOf(web).lastAdditionalHttpHeaders!!["Token"])
        assertEquals(View.VISIBLE, header(R.id.btnSwitchProfile).visibility)
        // The site root offers the chooser again; the chosen worker's details then show in the header.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("$base/"))
        choose("Carla Dias", "1234")
        StubHarness.waitFor { text(R.id.tvName) == "Loja Centro -> Carla Dias" }
        assertEquals("loja@norvatra.pt -> carla@norvatra.pt", text(R.id.tvEmail))
        // Switch profile from the header; the current page is reloaded.
        clickRow(main.findViewById(R.id.menuListView), 5)
        header(R.id.btnSwitchProfile).performClick()
        // This worker is chosen without entering a PIN.
        choose("Diogo Reis", null)
        assertEquals("$base/reports", loaded)
        assertNotEquals(carla, CPreferences.Companion.getWorkerSessionToken())
        val diogo = CPreferences.Companion.getWorkerSessionToken()
        assertEquals(diogo, shadowOf(web).lastAdditionalHttpHeaders!!["Token"])
        // The stub answers a details request made with the new token with that worker, so the
        // token is the chosen worker's.
        assertEquals("Diogo Reis", ApiUtils.get()!!.getUserDetails(hashMapOf("Token" to diogo)).execute().body()!!.data!!.userDetails!!.name)
    }

    @Test
    fun logoutFromTheDrawerOrTheHeaderIcon() {
        start("1")
        val token = CPreferences.Companion.getSessionToken()
        // Row 6 is the logout entry.
        clickRow(main.findViewById(R.id.menuListView), 6)
        StubHarness.waitFor { next()?.component?.className == LoginActivity::class.java.name }
        assertEquals("", CPreferences.Companion.getSessionToken())
        // The old token now gets 401 from the server, so the session is ended there as well as on
        // the device.
        assertEquals(401, ApiUtils.get()!!.getUserDetails(hashMapOf("Token" to token)).execute().code())

        // A fresh sign-in in the same test, to log out through the header icon instead.
        start("1")
        header(R.id.btnLogout).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubHarness.waitFor { next()?.component?.className == LoginActivity::class.java.name }
        // Main finishes too, so back cannot return to it.
        assertTrue(main.isFinishing)
    }

    /** A page's file input opens the chooser, which needs no storage permission; its answer, or none, reaches the page. */
    @Test
    fun fileInputAndPageErrors() {
        start("1")
        // as on Android 13+, where the legacy storage permissions are never granted
        shadowOf(CompanyPlus.instance).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each answer the page receives is recorded as a list of URIs, or null when none was
        // given.
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        fun choose(result: Intent) {
            // The lambda plays the WebView's callback; onShowFileChooser must return true to take
            // on the request and answer it later.
            assertTrue(shadowOf(web).webChromeClient!!.onShowFileChooser(web, { answers.add(it?.toList()) }, params))
            val chooser = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result)
        }
        choose(Intent()) // no data URI, as from a camera capture
        choose(Intent().setData(Uri.parse("content://media/external/images/1")))
        // An empty result reaches the page as null, so the page's file input still gets an answer.
        assertEquals(listOf(null, listOf(Uri.parse("content://media/external/images/1"))), answers)
        // the last permission asked for is still the notifications' one, from the start
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        // Failed images keep the screen, however many; a page the server forbids signs out.
        val client = shadowOf(web).webViewClient
        // Four failed image loads, not main-frame requests, must not close the screen.
        repeat(4) { client.onReceivedError(web, request("$base/img/logo.png", page = false), null) }
        assertFalse(main.isFinishing)
        // A 403 on a main-frame page sends the user to login.
        client.onReceivedHttpError(web, request("$base/reports"), WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", null, null))
        StubHarness.waitFor { next()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun aPageDownloadIsSavedToDownloadsAndOpened() {
        start("1")
        // Storage laid out as on a device, and the app's FileProvider installed.
        StubHarness.deviceStorage()
        Robolectric.buildContentProvider(pt.norvatra.companyplus.helpers.FileProvider::class.java).create()
        // A download that fails shows the buttons again, so the dialog can be closed.
        shadowOf(web).downloadListener.onDownloadStart("$base/storage/files/perdido.pdf", "", "", "application/pdf", 0)
        shadowOf(main.mainLooper).idle()
        // This download is expected to fail once saving is confirmed.
        val failed = (main.supportFragmentManager.findFragmentByTag(DownloadDialog.tag) as DownloadDialog).requireView()
        failed.findViewById<View>(R.id.btnPositive).performClick()
        // On failure the message starts with the error string and the action buttons return so the
        // dialog can be dismissed.
        StubHarness.waitFor { failed.findViewById<TextView>(R.id.dialogMessage).text.startsWith(main.getString(R.string.error)) }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.actionsLayout).visibility)
        failed.findViewById<View>(R.id.btnNegative).performClick()
        // Idle so the dismissed dialog is gone before the next one is looked up by the same tag.
        shadowOf(main.mainLooper).idle()
        shadowOf(web).downloadListener.onDownloadStart("$base/storage/files/relatorio.pdf", "", "", "application/pdf", 0)
        shadowOf(main.mainLooper).idle()
        val dialog = main.supportFragmentManager.findFragmentByTag(DownloadDialog.tag) as DownloadDialog
        fun view(id: Int) = dialog.requireView().findViewById<TextView>(id)
        assertEquals(main.getString(R.string.save_download) + " relatorio.pdf?", view(R.id.dialogMessage).text.toString())
        view(R.id.btnPositive).performClick()
        StubHarness.waitFor { view(R.id.dialogMessage).text.toString() == main.getString(R.string.download_completed) }
        assertEquals("100%", view(R.id.dialogProgressBarText).text.toString())
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "relatorio.pdf")
        // The saved file starts with the PDF header bytes, so the downloaded body itself was
        // written.
        assertEquals("%PDF", file.readText().take(4))
        // Open hands the file to a viewer through the app's FileProvider.
        view(R.id.btnPositive).performClick()
        val open = next()
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The URI uses the app provider's authority and downloads path; the read grant lets the
        // viewer open it, and reading it back gives the file's full length.
        assertEquals("content://pt.norvatra.companyplus.provider/downloads/relatorio.pdf", open.data.toString())
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(file.length(), main.contentResolver.openInputStream(open.data!!)!!.readBytes().size.toLong())
    }

    @Test
    fun shortcutsOpenTheirScreenAfterSignIn() {
        // Each shortcut runs from a fresh sign-in through Splash, which must pass it on to Main.
        for ((shortcut, screen) in listOf("notes" to NotesActivity::class.java, "insurances" to InsuranceActivity::class.java)) {
            StubHarness.signIn("1")
            shadowOf(CompanyPlus.instance).clearNextStartedActivities()
            // Splash receives the shortcut name in its "shortcut" extra.
            val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("shortcut", shortcut)).setup().get()
            lateinit var toMain: Intent
            StubHarness.waitFor { splash.isFinishing }
            // Started intents are taken until one names MainActivity; any others are skipped.
            StubHarness.waitFor { shadowOf(splash).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }?.also { toMain = it } != null }
            // Main is built from that exact intent, so it gets the shortcut and opens the screen
            // during setup.
            main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
            val opened = next()
            assertEquals(screen.name, opened.component?.className)
            // The notes shortcut opens notes for the signed-in worker: type workers, id 1.
            if (shortcut == "notes") assertEquals("workers" to "1", opened.getStringExtra("element_type") to opened.getStringExtra("element_id"))
        }
    }
}
