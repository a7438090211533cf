/*
 * Hosts the web app of the configured base URL in a WebView and wraps it in native navigation: a
 * side drawer built from the server menu, a vertical action menu and a back stack of visited pages
 * kept in a WebUrlManager. Every page request goes through loadUrl. It sends chat, insurance,
 * notes and client-card addresses to native screens or the scanner, and it adds the auth headers
 * only for the base host. The WebViewClient pushes finished pages onto the stack, keeps the app
 * language in step with the site, opens outside addresses in other apps and logs out on auth
 * failures. onCreate builds the views and the stack manager before it loads the user and the first
 * page. Back presses pop the stack before the app is sent to the home screen.
 */
package pt.norvatra.companyplus.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import app.network.ConnectionListener
import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern
import retrofit2.Response
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.activities.chat.ChatsActivity
import pt.norvatra.companyplus.applyTextColor
import pt.norvatra.companyplus.fragments.ConnectionFragment
import pt.norvatra.companyplus.fragments.DownloadDialog
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.WebUrlManager
import pt.norvatra.companyplus.helpers.firebase.FirebaseHelper
import pt.norvatra.companyplus.helpers.listeners.COnClickListener
import pt.norvatra.companyplus.helpers.menu.MenuAdapter
import pt.norvatra.companyplus.helpers.menu.MenuItem
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import pt.norvatra.companyplus.helpers.views.CVerticalMenuView
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.MenuEntry
import pt.norvatra.companyplus.ws.model.UserDetailsResponse

@SuppressLint("LogNotTimber", "LongLogTag", "RestrictedApi", "SetJavaScriptEnabled")
class MainActivity : BaseActivity() {

    /**
     * Root layout; the vertical menu view is created in code and added to it in onCreate, so it is
     * not in the inflated layout.
     */
    private lateinit var mainLayout: RelativeLayout

    /**
     * Public so other code can reach the toolbar; its title is rewritten after each page load, by
     * the scanner and by the client-card flow.
     */
    lateinit var appBarView: CAppBarView

    //Web View
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * The single WebView that shows every server page; loadUrl is the only path in this class that
     * sets its target, apart from reload and the injected script.
     */
    private lateinit var webView: WebView
    private lateinit var container: FrameLayout

    //Menu Side Navigation
    private var environmentName: TextView? = null
    /**
     * The header views are nullable because onCreate takes them from the header by child position
     * with safe casts; a child of another type leaves its field null and its listener unset.
     */
    private var userAvatarView: CProfileAvatarView? = null
    private var userNameTextView: TextView? = null
    private var logoutButton: ImageView? = null
    private var switchProfile: ImageButton? = null
    private var userEmailTextView: TextView? = null
    /**
     * Links the drawer to the toolbar's hamburger icon; it is registered as a drawer listener
     * before syncState so the icon matches the drawer's state.
     */
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    /**
     * Drawer list of server menu entries; updateMainSideMenu gives it its gradient background and
     * its adapter.
     */
    private var menuListView: RecyclerView? = null

    //Menu Vertical
    private lateinit var vMenu: CVerticalMenuView

    //Stack manager
    private var mUrlStackController: WebUrlManager? = null

    /**
     * Counts main-frame load failures on the base URL in onReceivedError. The code here only ever
     * raises it, so three failures clear the cache and the fourth finishes the activity.
     */
    private var failedToLoadWebViewCounter: Int = 0

    /**
     * Last URL handed to the download dialog by the WebView's download listener.
     */
    private var downloadUrl: String = ""

    /**
     * Kept from onShowFileChooser until the chooser opens, because the storage permission request
     * in between is asynchronous. Each outcome sets it, and the callback below, back to null.
     */
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * WebView callback for the file input in progress; it must get exactly one answer, a URI array
     * or null, before it is cleared.
     */
    private var fileChooserValueCallback: ValueCallback<Array<Uri>>? = null

    companion object {
        private const val INPUT_FILE_REQUEST_CODE = 5000

        /**
         * Intent extra holding a message that onCreate shows as a snackbar half a second after the
         * screen is built.
         */
        const val EXTRA_MESSAGE = "main_activity_key"
    }

    /**
     * Opens InsuranceActivity; when it returns the OPEN_INFO_NOTICE result code, a fixed notice
     * page under the base URL is loaded in the WebView. Any other result leaves the current page
     * as it is.
     */
    private val startInsuranceForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == InsuranceActivity.OPEN_INFO_NOTICE) {
            loadUrl(getUrlWith(CompanyPlus.instance.mBaseUrl, "/notices/154/apresentation"))
        }
    }

    /**
     * Receives the picker's result and answers the WebView callback. Not RESULT_OK answers null,
     * which the WebView treats as a cancel. Both fields are then cleared even if answering threw,
     * so a later file input starts clean and a stale callback is never answered twice.
     */
    private val fileChooserResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            try {
                if (result.resultCode == Activity.RESULT_OK) {
                    fileChooserValueCallback?.let { valueCallback ->
                        // No single data URI (e.g. a camera capture) answers null, as a cancel does.
                        val uris = result?.data?.data?.let { arrayOf(it) }
                        valueCallback.onReceiveValue(uris)
                    }
                } else {
                    fileChooserValueCallback?.onReceiveValue(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            fileChooserValueCallback = null
            fileChooserParams = null
        }

    /**
     * Launches the intent built from the stored chooser params. If launching throws (for example,
     * no app can handle the intent), the callback gets null straight away so the page's file input
     * is not left waiting.
     */
    private fun openFileChooser() {
        try {
            fileChooserResultLauncher.launch(fileChooserParams?.createIntent())
        } catch (e: Exception) {
            e.printStackTrace()
            fileChooserValueCallback?.onReceiveValue(null)
            fileChooserValueCallback = null
            fileChooserParams = null
        }
    }

    /**
     * Opens the chooser only when every requested permission was granted; one denial answers the
     * callback with null. An empty result map also counts as granted, because all() on no entries
     * is true.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { permissions ->
            if (permissions.values.all { it }) {
                openFileChooser()
            } else {
                fileChooserValueCallback?.onReceiveValue(null)
                fileChooserValueCallback = null
                fileChooserParams = null
            }
        }

    private fun canAddToStack(item: MenuItem): Boolean =
        (!item.anchor.equals("chat", true) &&
            item.url?.equals("/chat", true) != true &&
            !item.anchor.equals("clients/card", true) &&
            item.url?.endsWith("/clients/card", true) != true)

    /**
     * The order matters: views and the vertical menu are set up before their listeners, the stack
     * manager exists before any stack call, and the first page is loaded last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        setContentView(R.layout.activity_main)

        // The notification permission prompt appears only when CPreferences says it may still be
        // asked.
        if (CPreferences.Companion.canRequestNotificationPermission()) {
            checkNotificationPermission()
        }

        FirebaseHelper.INSTANCE.subscribeToDefaults(this)

        // A pending launcher shortcut is read and cleared first, so it fires once. The app then
        // opens the matching native screen while this activity still builds underneath it. Unknown
        // values do nothing.
        CompanyPlus.instance.shortcut?.let {
            CompanyPlus.instance.shortcut = null
            when (it.value) {
                "notes" -> {
                    // Falls back to an empty id when no user details are stored; the notes screen
                    // still opens in that case.
                    val elementId = CompanyPlus.instance.getUserDetails()?.id ?: ""
                    Intent(this, NotesActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra(NotesActivity.ELEMENT_TYPE, "workers")
                        putExtra(NotesActivity.ELEMENT_ID, elementId)
                        startActivity(this)
                    }
                }

                "insurances" -> {
                    startInsuranceForResult.launch(
                        Intent(this, InsuranceActivity::class.java),
                    )
                }
            }
        }

        mainLayout = findViewById(R.id.mainLayout)

        appBarView = findViewById(R.id.appBarView)

        // side menu view
        menuListView = findViewById(R.id.menuListView)

        //web view
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        webView = findViewById(R.id.webView)
        container = findViewById(R.id.container)

        //vertical menu
        vMenu = CVerticalMenuView(this)
        // The menu is attached to the right edge and starts hidden; the toolbar's right button,
        // the drawer and closeMenus toggle it later.
        mainLayout.addView(vMenu)
        vMenu.setRelativeRule(arrayOf(RelativeLayout.ALIGN_PARENT_END))
        vMenu.onVMenuVisibility(false)

        vMenu.btnAlerts.visibility = View.VISIBLE
        vMenu.btnSettings.visibility = View.VISIBLE
        vMenu.btnInsurances.visibility = View.VISIBLE
        vMenu.btnAbout.visibility = View.VISIBLE

        // The QR button is shown only on devices with a back camera; its click handler checks
        // again before scanning.
        val hasBackCamera = utils.hasBackCamera(this)
        vMenu.btnQRCode.visibility = if (hasBackCamera) View.VISIBLE else View.GONE

        // Signature and save actions are hidden on this screen.
        vMenu.btnSignature.visibility = View.GONE
        vMenu.btnSave.visibility = View.GONE

        // Must follow the creation of vMenu, since the handlers are set on its buttons.
        setupVMenuClickEvents()

        //toolbar & slide menu
        setupToolbar(appBarView.toolbar)
        setupSideNavigationView(findViewById(R.id.mainNavigationView))
        //Urls Stack
        if (mUrlStackController == null) {
            // The stack manager is created once, before handleFirstStackElement and
            // handleLastStackElement need it below.
            mUrlStackController = WebUrlManager()
        }

        //Slide menu
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        actionBarDrawerToggle =
            ActionBarDrawerToggle(
                this,
                drawerLayout,
                appBarView.toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close,
            )
        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()
        // A second listener hides the vertical menu whenever the drawer opens, so the two menus
        // are never open together.
        drawerLayout.addDrawerListener(
            object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}

                override fun onDrawerSlide(
                    drawerView: View,
                    slideOffset: Float,
                ) {
                }

                override fun onDrawerOpened(drawerView: View) {
                    vMenu.onVMenuVisibility(false)
                }

                override fun onDrawerClosed(drawerView: View) {}
            },
        )

        //side menu -> header
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        // Header children are taken by position: 0 environment name, 1 avatar, 2 name, 3 email, 4
        // logout, 5 switch profile. The header layout has to keep this order.
        val header = navigationView.getHeaderView(0) as ViewGroup
        environmentName = header.getChildAt(0) as? TextView
        userAvatarView = header.getChildAt(1) as? CProfileAvatarView
        userNameTextView = header.getChildAt(2) as? TextView
        userEmailTextView = header.getChildAt(3) as? TextView
        logoutButton = header.getChildAt(4) as? ImageView
        switchProfile = header.getChildAt(5) as? ImageButton

        //spinner view
        val spinner = findViewById<View>(R.id.spinnerView)
        setupSpinnerView(spinner)

        if (intent.hasExtra(EXTRA_MESSAGE)) {
            // The message is posted with a 500 ms delay rather than shown at once; a missing
            // string extra shows an empty snackbar.
            Handler(mainLooper).postDelayed({
                val message = intent.getStringExtra(EXTRA_MESSAGE) ?: ""
                utils.snack(this, message)?.show()
            }, 500)
        }

        swipeRefreshLayout.setColorSchemeColors(
            CompanyPlus.instance.primaryColor,
            CompanyPlus.instance.secondaryColor,
        )
        // Pull-to-refresh reloads the current page; onPageFinished turns the refresh spinner off
        // again.
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }

        // The avatar pushes the user profile page onto the stack, loads it and closes the drawer;
        // nothing happens without a stack manager except closing the drawer.
        userAvatarView?.setOnClickListener {
            mUrlStackController?.let {
                val profile =
                    MenuItem(
                        getString(R.string.profile),
                        getString(R.string.profile),
                        "",
                        CompanyPlus.instance.getUsrProfileUrl(),
                    )
                it.addToStack(profile)
                onWebViewUpdate(profile)
            }
            closeDrawer()
        }

        appBarView.btnRAction.setOnClickListener {
            vMenu.onVMenuVisibility(!vMenu.isVMenuVisible())
        }

        logoutButton?.setOnClickListener {
            displayLogoutDialog()
        }

        // Switching profile fetches the store's users for the base user; on success the top stack
        // page is reloaded and the header is refreshed.
        switchProfile?.setOnClickListener {
            getStoreUsers(CompanyPlus.instance.baseUserDetails?.id, object : APIListener {
                override fun onAPIResponse(
                    isSuccessful: Boolean,
                    response: Response<*>?,
                ) {
                    if (isSuccessful) {
                        handleLastStackElement()
                        updateNavigationDrawer()
                    }
                }
            })
        }

        // Adds the status bar height to the environment label's top margin, so the header clears
        // the status bar.
        handleAvatarMargins()

        //Main Layout
        appBarView.tvTitle.text = ""
        // The environment label shows the name for the stored environment key and is hidden when
        // that name is empty.
        val environmentNameText =
            CompanyPlus.instance.getEnvironmentNameByKey(
                CPreferences.Companion.get(this)?.getString("environment_key", ""),
            )
        environmentName?.text = environmentNameText
        environmentName?.visibility = if (environmentNameText.isEmpty()) View.GONE else View.VISIBLE

        val headers =
            ApiUtils
                .getHeaders(false, false, false)
        // User details are requested with the stored session token in the Token header rather than
        // the default headers.
        headers["Token"] = CPreferences.Companion.getSessionToken()
        // A failed request shows the server's error message when there is one, then always goes to
        // the login screen. A success stores the user details in memory and in preferences and
        // refreshes the drawer header. Store accounts then need their store users, and logging out
        // follows if that call fails.
        getUserDetails(headers, object : APIListener {
            override fun onAPIResponse(
                isSuccessful: Boolean,
                response: Response<*>?,
            ) {
                if (!isSuccessful) {
                    response?.let { res ->
                        val statusResponse = utils.statusWSError(res)
                        val message = statusResponse?.message ?: ""
                        if (message.isNotEmpty()) {
                            utils.snack(this@MainActivity, message)?.show()
                        }
                    }
                    goToLoginScreen()
                } else {
                    response?.let { res ->
                        (res.body() as UserDetailsResponse?)?.let { userDetailsResponse ->
                            CompanyPlus.instance.baseUserDetails = userDetailsResponse.data?.userDetails
                            CPreferences.Companion.setUserDetails(
                                this@MainActivity.applicationContext,
                                CompanyPlus.instance.baseUserDetails,
                            )
                            updateNavigationDrawer()

                            if (CompanyPlus.instance.baseUserDetails?.isStore() == true) {
                                getStoreUsers(
                                    CompanyPlus.instance.baseUserDetails?.id,
                                    object : APIListener {
                                        override fun onAPIResponse(
                                            isSuccessful: Boolean,
                                            response: Response<*>?,
                                        ) {
                                            if (isSuccessful) {
                                                handleLastStackElement()
                                                updateNavigationDrawer()
                                            } else {
                                                logoutUser()
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        })

        //Web view
        webView.requestFocus()
        // JavaScript is required by the server pages and by the script injected in onPageFinished.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.allowFileAccess = true
        webView.webViewClient = getWebViewClient()
        webView.webChromeClient =
            object : WebChromeClient() {
                // Stores the callback and params, then opens the chooser at once when permissions
                // are not needed or already held, or asks for them first. Returning true tells the
                // WebView the app will answer the callback itself, which the chooser result, a
                // launch failure or a permission denial each do.
                override fun onShowFileChooser(
                    mWebView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    fileChooserValueCallback = filePathCallback
                    this@MainActivity.fileChooserParams = fileChooserParams

                    val permissions =
                        arrayOf(
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        )

                    // From Android 10 the chooser reads picked files without storage permissions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || utils.checkPermissions(this@MainActivity, permissions)) {
                        openFileChooser()
                    } else {
                        storagePermissionLauncher.launch(permissions)
                    }
                    return true
                }
            }

        // Downloads started by a page open the download dialog with the URL; empty or null URLs
        // are ignored.
        webView.setDownloadListener { url: String?, _: String?, _: String?, _: String?, _: Long ->
            if (!url.isNullOrEmpty()) {
                createDownloadDialog(url)
            }
        }

        // With a server menu already loaded, the drawer is filled and the first menu entry is
        // pushed without being loaded, so it lies under whatever page comes next.
        if (!CompanyPlus.instance.mMenu.isEmpty()) {
            updateMainSideMenu()
            handleFirstStackElement(false)
        }

        // Loads the top of the stack, or the first menu entry when the stack is empty; with
        // neither, the WebView stays blank.
        handleLastStackElement()
    }

    /**
     * Settings and alerts are pushed onto the stack and loaded as pages; chat, insurances and
     * about open native screens; the GPS button only closes the menus.
     */
    private fun setupVMenuClickEvents() {
        vMenu.btnSettings.setOnClickListener {
            mUrlStackController?.let {
                closeMenus()
                val settings =
                    MenuItem(
                        getString(R.string.settings),
                        getString(R.string.settings),
                        "",
                        CompanyPlus.instance.getUsrConfigsURL(),
                    )
                it.addToStack(settings)
                onWebViewUpdate(settings)
            }
        }
        vMenu.btnAlerts.setOnClickListener {
            mUrlStackController?.let {
                closeMenus()
                val alerts =
                    MenuItem(
                        getString(R.string.alerts),
                        getString(R.string.alerts),
                        "",
                        CompanyPlus.instance.getUsrAlertsURL(),
                    )
                it.addToStack(alerts)
                onWebViewUpdate(alerts)
            }
        }

        vMenu.btnChat.setOnClickListener {
            closeMenus()
            startActivity(Intent(this, ChatsActivity::class.java))
        }
        vMenu.btnQRCode.setOnClickListener {
            closeMenus()
            // The camera check is repeated here, since the click can happen after the button was
            // shown.
            if (!utils.hasBackCamera(this)) {
                return@setOnClickListener
            }
            // The scanner accepts EAN-13 barcodes and QR codes.
            val barcodeType = listOf("EAN_13", "QR_CODE")
            checkCameraPermission(
                barcodeType,
                listener =
                    object : ScannerListener {
                        override fun onScanResult(
                            content: String?,
                            resultCode: Int,
                        ) {
                            if (resultCode == Activity.RESULT_OK) {
                                if (!content.isNullOrEmpty()) {
                                    appBarView.tvTitle.text = getString(R.string.scanner)
                                    // By default the code is sent to the server's barcode page.
                                    // Example: content "5601234567890" gives base +
                                    // "/barcode?barcode=5601234567890". When the scan is itself a
                                    // valid URL, that URL is loaded instead.
                                    var url =
                                        getUrlWith(
                                            CompanyPlus.instance.mBaseUrl,
                                            "/barcode?barcode=${Uri.encode(content)}",
                                        )
                                    onLoadingView(true)
                                    if (URLUtil.isValidUrl(content)) {
                                        url = content
                                    }
                                    loadUrl(url)
                                }
                            }
                        }
                    },
            )
        }

        vMenu.btnInsurances.setOnClickListener {
            closeMenus()
            startInsuranceForResult.launch(
                Intent(this, InsuranceActivity::class.java),
            )
        }
        vMenu.btnGPSTracking.setOnClickListener {
            closeMenus()
        }
        vMenu.btnAbout.setOnClickListener {
            closeMenus()
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    /**
     * Closes both the drawer and the vertical menu; every vertical menu action calls this first.
     */
    private fun closeMenus() {
        closeDrawer()
        vMenu.onVMenuVisibility(false)
    }

    /**
     * Looks the drawer up on each call and closes it only when the start drawer is open.
     */
    private fun closeDrawer() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Yes closes the drawer and logs out; No or a tap outside only dismisses. The title adds a
     * question mark to the localized string.
     */
    private fun displayLogoutDialog() {
        val builder =
            AlertDialog
                .Builder(this)
                .setTitle(resources.getString(R.string.exit_session_title) + "?")
                .setMessage(resources.getString(R.string.exit_session_text))
                .setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
                    //logout action
                    closeDrawer()
                    logoutUser()
                }.setNegativeButton(resources.getString(R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                    closeDrawer()
                }.setCancelable(true)
        val dialog = builder.create()
        // The dialog is created first so its buttons can be tinted with the primary color before
        // it is shown.
        dialog.applyTextColor(CompanyPlus.instance.primaryColor).show()
    }

    /**
     * Paints the drawer list with a top-to-bottom primary-to-secondary gradient, then either
     * builds the adapter on the first call or replaces the adapter's items with a fresh copy of
     * the server menu on later calls, such as after a language change.
     */
    internal fun updateMainSideMenu() {
        val drawable =
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(CompanyPlus.instance.primaryColor, CompanyPlus.instance.secondaryColor),
            )
        drawable.setGradientRadius(0f)
        menuListView?.background = drawable

        // Only the first call builds the adapter and its click handler; later calls keep that
        // handler and change only the items.
        if (menuListView?.adapter == null) {
            val list = arrayListOf<MenuItem>()
            if (!CompanyPlus.instance.mMenu.isEmpty()) {
                CompanyPlus.instance.mMenu.forEach {
                    val mi =
                        MenuItem(
                            it.anchor,
                            it.title,
                            it.imgIcon,
                            it.url,
                        )
                    list.add(mi)
                }
            }

            menuListView?.layoutManager = LinearLayoutManager(this)
            menuListView?.adapter =
                MenuAdapter(
                    list,
                    object : COnClickListener {
                        override fun onClick(
                            v: View,
                            position: Int,
                        ) {
                            (menuListView?.adapter as? MenuAdapter)?.let { adapter ->
                                val selectedItem = adapter.getItems()[position]
                                // A menu entry titled "Logout", in any letter case, logs out
                                // instead of opening a page.
                                if (selectedItem.title.toString().equals("Logout", ignoreCase = true)) {
                                    logoutUser()
                                } else {
                                    //Clear stack
                                    mUrlStackController?.let { stackController ->
                                        selectedItem.url =
                                            getUrlWith(
                                                CompanyPlus.instance.mBaseUrl,
                                                getItemURL(selectedItem.title.toString().trim()).toString(),
                                            )
                                        // Selecting a drawer entry resets the stack to the first
                                        // menu entry before pushing the new one. The item's URL is
                                        // rebuilt from the server menu by title, so submenu titles
                                        // work too. Chat and client-card entries are loaded but
                                        // never pushed.
                                        stackController.clearStackUntilFirstElement(firstStackElement())
                                        if (canAddToStack(selectedItem)) {
                                            stackController.addToStack(selectedItem)
                                        }
                                        onWebViewUpdate(selectedItem)
                                    }
                                }
                            }
                            // Menus are closed after every tap, including taps that found no
                            // adapter.
                            closeMenus()
                        }
                    },
                )
        } else {
            (menuListView?.adapter as? MenuAdapter)?.let { adapter ->
                val list = arrayListOf<MenuItem>()
                if (list.isEmpty() && !CompanyPlus.instance.mMenu.isEmpty()) {
                    CompanyPlus.instance.mMenu.forEach {
                        val mi =
                            MenuItem(
                                it.anchor,
                                it.title,
                                it.imgIcon,
                                it.url,
                            )
                        list.add(mi)
                    }
                }
                adapter.update(list)
            }
        }
    }

    /**
     * Looks up a URL by title, ignoring case, in top-level entries and in one level of submenus.
     * The loop does not stop at a match, so when several titles match, the last one wins. An empty
     * menu or no match gives an empty string.
     */
    private fun getItemURL(itemTitle: String): String? {
        if (CompanyPlus.instance.mMenu.isEmpty()) {
            return ""
        }
        var itemURL: String? = ""
        var found = false
        for (oItem in CompanyPlus.instance.mMenu) {
            if (oItem.title.toString().equals(itemTitle, ignoreCase = true)) {
                itemURL = oItem.url
                found = true
            } else {
                if (oItem.subMenu != null) {
                    if (!oItem.subMenu.isNullOrEmpty()) {
                        for (subItem in oItem.subMenu!!) {
                            if (subItem.submenuData?.title.toString().equals(itemTitle, ignoreCase = true)) {
                                itemURL = subItem.submenuData?.url
                                found = true
                            }
                        }
                    }
                }
            }
        }
        return if (found) itemURL else ""
    }

    /**
     * Builds the first server menu entry as a stack item with an absolute URL, or null when the
     * menu is empty; the drawer uses it as the point the stack is cleared back to.
     */
    private fun firstStackElement(): MenuItem? {
        val firstItem: MenuEntry = CompanyPlus.instance.mMenu.getOrNull(0) ?: return null
        return MenuItem(
            firstItem.anchor,
            firstItem.title,
            firstItem.imgIcon,
            getUrlWith(
                CompanyPlus.instance.mBaseUrl,
                firstItem.url.toString(),
            ),
        )
    }

    /**
     * Pushes the first server menu entry onto the stack; it is loaded only when updateWebView is
     * true. With an empty menu or no stack manager, nothing happens.
     */
    private fun handleFirstStackElement(updateWebView: Boolean) {
        val firstItem: MenuEntry = CompanyPlus.instance.mMenu.getOrNull(0) ?: return
        mUrlStackController?.let { stackController ->
            val mi =
                MenuItem(
                    firstItem.anchor,
                    firstItem.title,
                    firstItem.imgIcon,
                    getUrlWith(
                        CompanyPlus.instance.mBaseUrl,
                        firstItem.url.toString(),
                    ),
                )
            stackController.addToStack(mi)
            if (updateWebView) {
                onWebViewUpdate(mi)
            }
        }
    }

    /**
     * Reloads the page on top of the stack, or the first menu entry when the stack is empty. The
     * chosen item goes through addToStack again before loading. It runs after profile switches, on
     * reconnection and when a page leaves the base URL.
     */
    internal fun handleLastStackElement() {
        mUrlStackController?.run {
            val lastItem: MenuEntry?
            val top = this.getLastStackElement()
            val lastStackElement =
                if (top == null) {
                    lastItem = CompanyPlus.instance.mMenu.getOrNull(0)
                    if (lastItem != null) {
                        MenuItem(
                            lastItem.anchor,
                            lastItem.title,
                            lastItem.imgIcon,
                            getUrlWith(
                                CompanyPlus.instance.mBaseUrl,
                                lastItem.url.toString(),
                            ),
                        )
                    } else {
                        null
                    }
                } else {
                    top
                }

            if (lastStackElement != null) {
                this.addToStack(lastStackElement)
                onWebViewUpdate(lastStackElement)
            }
        }
    }

    /**
     * The order of checks matters: client card, chat, insurances and notes addresses are handled
     * natively and return early. Anything else shows the loading view and goes to the WebView.
     */
    internal fun loadUrl(url: String) {
        if (url.endsWith("/clients/card")) {
            if (utils.hasBackCamera(this)) {
                val barcodeType = listOf("QR_CODE")
                checkCameraPermission(
                    barcodeType,
                    listener =
                        object : ScannerListener {
                            override fun onScanResult(
                                content: String?,
                                resultCode: Int,
                            ) {
                                if (resultCode == Activity.RESULT_OK) {
                                    appBarView.tvTitle.text = getString(R.string.client_card)
                                    // Example: scanned "ABC123" loads base +
                                    // "/clients/card/ABC123". That no longer ends with
                                    // "/clients/card", so this second call reaches the WebView
                                    // instead of scanning again. A cancelled scan leaves the page
                                    // unchanged.
                                    loadUrl(getUrlWith(CompanyPlus.instance.mBaseUrl, "/clients/card/" + content))
                                }
                            }
                        },
                )
                // Without a back camera the card URL falls through and loads as a normal page.
                return
            }
        } else if (url.endsWith("/chat")) {
            startActivity(Intent(this, ChatsActivity::class.java))
            return
        } else if (url.endsWith("/insurances")) {
            startInsuranceForResult.launch(
                Intent(this, InsuranceActivity::class.java),
            )
            return
        } else if (url.endsWith("/notes/stores") || url.endsWith("/notes/workers")) {
            // The last path segment picks the notes owner. Example: "…/notes/stores" gives
            // "stores" and the user's associated store id. When that id is empty, the URL loads as
            // a page instead.
            val elementType = (url.split("/").lastOrNull() ?: "").lowercase(Locale.ROOT)
            var elementId = ""
            when (elementType) {
                "workers" -> {
                    elementId = CompanyPlus.instance.getUserDetails()?.id ?: ""
                }
                "stores" -> {
                    elementId = CompanyPlus.instance.getUserDetails()?.associated_store_id ?: ""
                }
            }
            if (elementType.isNotEmpty() && elementId.isNotEmpty()) {
                Intent(this, NotesActivity::class.java).apply {
                    this.putExtra(NotesActivity.ELEMENT_TYPE, elementType)
                    this.putExtra(NotesActivity.ELEMENT_ID, elementId)
                    startActivity(this)
                }
                return
            }
        }

        onLoadingView(true)
        // The Token, DeviceOS and Language headers are attached only when the URL is on the base
        // URL's host, scheme and port; other URLs load without them.
        if (isBaseUrl(url)) {
            webView.loadUrl(url, getExtraHeaders())
        } else {
            webView.loadUrl(url)
        }
    }

    private fun isBaseUrl(url: String): Boolean {
        val base = Uri.parse(CompanyPlus.instance.mBaseUrl ?: return false)
        val target = Uri.parse(url)
        return !base.host.isNullOrEmpty() &&
            base.host.equals(target.host, true) &&
            base.scheme.equals(target.scheme, true) &&
            base.port == target.port
    }

    /**
     * Values are read on each call, so a renewed token or a language change applies to the next
     * load.
     */
    private fun getExtraHeaders(): HashMap<String, String> =
        hashMapOf(
            "Token" to CompanyPlus.instance.getToken(),
            "DeviceOS" to CompanyPlus.instance.getSystem(),
            "Language" to CompanyPlus.instance.getCurrentLanguage(),
        )

    /**
     * Loads a stack or menu item through loadUrl, so items get the same native-screen diversion as
     * any other URL.
     */
    private fun onWebViewUpdate(mi: MenuItem?) {
        loadUrl(mi?.url.toString())
    }

    private fun getWebViewClient(): WebViewClient =
        @SuppressLint("WebViewClientOnReceivedSslError")
        object : WebViewClient() {
            // Ends the refresh and loading indicators, sets the toolbar title, pushes the finished
            // page onto the stack and removes the notes popup button from the page. Exceptions are
            // caught and printed, so a failure here never crashes the activity.
            override fun onPageFinished(
                view: WebView?,
                url: String?,
            ) {
                try {
                    swipeRefreshLayout.isRefreshing = false
                    onLoadingView(false)

                    val urlSplit = url?.split("/")
                    val urlParam = urlSplit?.lastOrNull() ?: ""

                    // The title is the part before the first colon, trimmed. Example: "Alerts:
                    // Company" gives "Alerts". With no page title, the URL's last segment is used
                    // with its first letter capitalised, e.g. "alerts" becomes "Alerts".
                    val title =
                        view
                            ?.title
                            ?.split(":")
                            ?.firstOrNull()
                            ?.trim()
                    if (title.isNullOrEmpty()) {
                        appBarView.tvTitle.text =
                            urlParam.replaceFirstChar {
                                if (it.isLowerCase()) {
                                    it.titlecase(Locale.getDefault())
                                } else {
                                    it.toString()
                                }
                            }
                    } else {
                        val pageTitle = view?.title
                        val formattedTitle =
                            if (pageTitle != null && pageTitle.isNotEmpty() && pageTitle.contains(":")) {
                                pageTitle.split(":").first().trim()
                            } else {
                                pageTitle
                            }
                        appBarView.tvTitle.text =
                            formattedTitle?.replaceFirstChar {
                                if (it.isLowerCase()) {
                                    it.titlecase(Locale.getDefault())
                                } else {
                                    it.toString()
                                }
                            }

                        // Only pages with a title are pushed. The anchor is the last URL segment,
                        // or the title when the URL ends in a slash; chat and client-card pages
                        // are left out.
                        mUrlStackController?.let {
                            val anchorName = if (urlParam.isEmpty()) formattedTitle else urlParam
                            val anchor = MenuItem(anchorName, formattedTitle, "", url.toString())
                            if (canAddToStack(anchor)) {
                                it.addToStack(anchor)
                            }
                        }
                        // After the server reports a worker update, the token is renewed and the
                        // header is refreshed; a failed renewal goes to the login screen.
                        if (url.toString().contains("workers?success=worker_updated", true)) {
                            renewToken(object : APIListener {
                                override fun onAPIResponse(
                                    isSuccessful: Boolean,
                                    response: Response<*>?,
                                ) {
                                    if (isSuccessful) {
                                        updateNavigationDrawer()
                                    } else {
                                        goToLoginScreen()
                                    }
                                }
                            })
                        }
                    }
                    // Runs after every finished page. If the page has no element with that id, the
                    // script fails inside the page and the Kotlin side carries on.
                    val jsRemoveView =
                        "javascript:(function() { " +
                            "document.getElementById('notes_popup_button').remove(); " +
                            "})()"
                    webView.loadUrl(jsRemoveView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Shows the loading view for every navigation. A URL that does not contain the base
            // URL reloads the top of the stack in this WebView and is offered to another app. A
            // missing handler app is only logged. With a null base URL, the contains check on an
            // empty string is always true, so nothing is diverted.
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?,
            ) {
                onLoadingView(true)

                if (!url.toString().contains(CompanyPlus.instance.mBaseUrl ?: "", true)) {
                    handleLastStackElement()
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url),
                            ),
                        )
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }

            // Auth errors log the user out. Only main-frame requests under the base URL count
            // toward the failure counter: failures one to three clear the cache and history, and
            // the fourth finishes the activity.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                error?.let {
                    if (it.errorCode == 403 || it.errorCode == WebViewClient.ERROR_AUTHENTICATION) {
                        logoutUser()
                    }
                }
                val url: String = request?.url.toString()
                // Only the pages themselves count; a failed image or script does not close the screen.
                if (request?.isForMainFrame == true && url.startsWith(CompanyPlus.instance.mBaseUrl ?: "", true)) {
                    if (failedToLoadWebViewCounter < 3) {
                        webView.clearCache(true)
                        webView.clearHistory()
                        failedToLoadWebViewCounter++
                    } else {
                        supportFinishAfterTransition()
                    }
                }
                super.onReceivedError(view, request, error)
            }

            // HTTP statuses such as 403 come here, not to onReceivedError.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // A 403 on the main page logs the user out; 403 responses for images, scripts and
                // other subresources are ignored.
                if (request?.isForMainFrame == true && errorResponse?.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    logoutUser()
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                super.onReceivedSslError(view, handler, error)
            }

            // Watches every request the WebView makes and never changes one: returning super lets
            // the WebView fetch it normally. A "language" request header, or a
            // "/update-language?lang=xx" path, that differs from the stored app language saves the
            // new language and reloads the server menu. When that succeeds, the drawer is rebuilt
            // and the locale is applied.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                Log.i("shouldOverrideUrlLoading", "view: $view | request: $request")
                request?.let { req ->
                    val context: Context = this@MainActivity

                    val url = req.url

                    val urlPath = url?.path ?: ""

                    val queryEncoded = url?.encodedQuery ?: ""

                    val requestHeaders = req.requestHeaders ?: mapOf()
                    if (requestHeaders.isNotEmpty() && requestHeaders.containsKey("language")) {
                        val currentLanguage = CPreferences.Companion.getAppLanguage(context)
                        val headAppLanguage =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                requestHeaders.getOrDefault("language", currentLanguage)
                            } else {
                                requestHeaders["language"] ?: currentLanguage
                            }
                        // Nothing happens when the header is empty or matches the stored language
                        // ignoring case, so repeated requests do not reload the menu.
                        if (headAppLanguage.isNotEmpty() && !currentLanguage.equals(headAppLanguage, true)) {
                            CPreferences.Companion.setAppLanguage(context, headAppLanguage)
                            CompanyPlus.instance.getCPlusMenu(object : APIListener {
                                override fun onAPIResponse(
                                    isSuccessful: Boolean,
                                    response: Response<*>?,
                                ) {
                                    if (isSuccessful) {
                                        updateMainSideMenu()
                                        setLocale(this@MainActivity, false)
                                    }
                                }
                            })
                        }
                    }

                    // Example: "/update-language?lang=en" while "pt" is stored saves "en" and
                    // refetches the menu; a missing or empty lang value changes nothing.
                    if (urlPath.equals("/update-language", true) &&
                        queryEncoded.contains("lang=")
                    ) {
                        val headAppLanguage =
                            (url?.getQueryParameter("lang") ?: "")
                        val currentLanguage = CPreferences.Companion.getAppLanguage(context)
                        if (headAppLanguage.isNotEmpty() && !currentLanguage.equals(headAppLanguage, true)) {
                            CPreferences.Companion.setAppLanguage(context, headAppLanguage)
                            CompanyPlus.instance.getCPlusMenu(object : APIListener {
                                override fun onAPIResponse(
                                    isSuccessful: Boolean,
                                    response: Response<*>?,
                                ) {
                                    if (isSuccessful) {
                                        updateMainSideMenu()
                                        setLocale(this@MainActivity, false)
                                    }
                                }
                            })
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Returning true stops the WebView from loading the URL, and returning false or the
            // super result lets it load. Header-less requests to hosts other than originHost are
            // blocked. Evaluation and notes URLs open native screens, and the bare base URL
            // refreshes the store or logs out.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                Log.i("shouldOverrideUrlLoading", "view: $view | request: $request")
                request?.let { req ->
                    val context: Context = this@MainActivity
                    val url = req.url
                    val urlHost = req.url.host ?: ""
                    val urlPath = req.url.path ?: ""

                    val requestHeaders = req.requestHeaders ?: mapOf()
                    if (requestHeaders.isEmpty() && !urlHost.equals(CompanyPlus.instance.originHost, ignoreCase = true)) {
                        return true
                    }

                    // Example: "/users/evaluations/42/edit" takes the text after "evaluations/",
                    // "42/edit", then its first segment gives id 42 and opens EvaluationActivity.
                    // A non-numeric or zero id falls through and loads as a page.
                    if (Pattern.compile("/users/evaluations/.*\\d").matcher(urlPath).find()) {
                        val evaluationIdEncoded = (urlPath.split("evaluations/").lastOrNull() ?: "").split("/").firstOrNull()
                        var evaluationId = evaluationIdEncoded?.toIntOrNull() ?: 0
                        if (evaluationId > 0) {
                            val extra =
                                Bundle().apply {
                                    putInt(EvaluationActivity.EXTRA_EVALUATION_ID, evaluationId)
                                }
                            this@MainActivity.goToAct(EvaluationActivity::class.java, extra)
                            return true
                        }
                    } else if (urlPath.endsWith("/notes/stores") ||
                        urlPath.endsWith("/notes/workers") ||
                        Pattern.compile("/notes/project/.*\\d").matcher(urlPath).find()
                    ) {
                        // The path is tested for "workers", then "stores", then "project". A
                        // project's id is its last path segment, e.g. "/notes/project/17" gives
                        // "17". With no type or id the method returns false, so the WebView loads
                        // the URL itself.
                        var elementType = ""
                        var elementId = ""
                        if (urlPath.contains("workers")) {
                            elementType = "workers"
                            CompanyPlus.instance.getUserDetails()?.id?.let { elementId = it }
                        } else if (urlPath.contains("stores")) {
                            elementType = "stores"
                            CompanyPlus.instance.getUserDetails()?.associated_store_id?.let { elementId = it }
                        } else if (urlPath.contains("project")) {
                            elementType = "project"
                            urlPath.split("/").lastOrNull()?.let { elementId = it }
                        }

                        if (elementType.isNotEmpty() && elementId.isNotEmpty()) {
                            Intent(this@MainActivity, NotesActivity::class.java).apply {
                                putExtra(NotesActivity.ELEMENT_TYPE, elementType)
                                putExtra(NotesActivity.ELEMENT_ID, elementId)
                                context.startActivity(this)
                            }
                            return true
                        }
                        return false
                    } else if (url.toString().equals(CompanyPlus.instance.mBaseUrl, ignoreCase = true) ||
                        url.toString().equals("${CompanyPlus.instance.mBaseUrl}/", ignoreCase = true)
                    ) {
                        // Landing on the base URL itself, with or without a trailing slash,
                        // refetches store users for store accounts. It then reloads worker details
                        // with the worker token, and the stack top and header are refreshed even
                        // if those details fail. For other accounts the user is logged out.
                        if (CompanyPlus.instance.baseUserDetails?.isStore() == true) {
                            getStoreUsers(CompanyPlus.instance.baseUserDetails?.id, object : APIListener {
                                override fun onAPIResponse(
                                    isSuccessful: Boolean,
                                    response: Response<*>?,
                                ) {
                                    if (isSuccessful) {
                                        val headers = ApiUtils.getHeaders(false, false, false)
                                        headers["Token"] = CPreferences.Companion.getWorkerSessionToken()
                                        getUserDetails(headers, object : APIListener {
                                            override fun onAPIResponse(
                                                isSuccessful: Boolean,
                                                response: Response<*>?,
                                            ) {
                                                if (isSuccessful) {
                                                    response?.let { res ->
                                                        (res.body() as UserDetailsResponse?)?.let { userDetailsResponse ->
                                                            CPreferences.Companion.setWorkerUserDetails(applicationContext, userDetailsResponse.data?.userDetails)
                                                        }
                                                    }
                                                }
                                                handleLastStackElement()
                                                updateNavigationDrawer()
                                            }
                                        })
                                    } else {
                                        logoutUser()
                                    }
                                }
                            })
                        } else {
                            logoutUser()
                            return false
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

    /**
     * True whenever the fragment back stack holds at least one entry.
     */
    private fun isFragmentRunning() = supportFragmentManager.backStackEntryCount > 0

    /**
     * Finds the fragment of the newest back-stack entry through that entry's name used as a tag,
     * or null when the stack is empty or no fragment carries that tag.
     */
    private fun getRunningFragment(): Fragment? {
        var lastFragmentAdded: FragmentManager.BackStackEntry? = null
        val index = supportFragmentManager.backStackEntryCount - 1
        if (index != -1) {
            lastFragmentAdded = supportFragmentManager.getBackStackEntryAt(index)
        }
        return if (lastFragmentAdded != null) supportFragmentManager.findFragmentByTag(lastFragmentAdded.name) else null
    }

    /**
     * Back handling goes in this order: close the open drawer, pop a running fragment, go back one
     * page in the URL stack, and finally send the app to the home screen. Without a session token,
     * the stack is skipped.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        //Handle the back button
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            //Close the Menu
            closeDrawer()
        } else if (isFragmentRunning() && getRunningFragment() != null) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            if (CPreferences.Companion.getSessionToken().length > 0) {
                val lastUrl = mUrlStackController?.popUlrFromStack()
                if (lastUrl != null) {
                    onWebViewUpdate(lastUrl)
                } else {
                    hideApp()
                }
            } else {
                hideApp()
            }
        }
    }

    /**
     * Starts the launcher's home screen instead of finishing, so this activity and its WebView
     * stay alive in the background.
     */
    @Suppress("DEPRECATION")
    private fun hideApp() {
        run {
            val startMain = Intent()
            startMain.action = Intent.ACTION_MAIN
            startMain.addCategory(Intent.CATEGORY_HOME)
            startActivity(startMain)
        }
    }

    /**
     * Shows the switch-profile button only for store accounts, then fills the name, email and
     * avatar from the current user details. The avatar URL is the user's photo path joined with
     * the base URL.
     */
    @SuppressLint("SetTextI18n")
    internal fun updateNavigationDrawer() {
        //Navigation drawer
        switchProfile?.run {
            val visibility =
                if (CompanyPlus.instance.baseUserDetails?.isStore() == true) View.VISIBLE else View.GONE
            this.visibility = visibility
        }

        val avatarUrl = getUrlWith(CompanyPlus.instance.mBaseUrl, CompanyPlus.instance.getUserDetails()?.photo)

        userNameTextView?.text = CompanyPlus.instance.getUsrName()
        userEmailTextView?.text = CompanyPlus.instance.getUsrEmail()
        userAvatarView?.loadAvatar(avatarUrl, CompanyPlus.instance.getUserDetails()?.name)
    }

    /**
     * Meant to run once from onCreate: each call adds the status bar height to the margin again.
     * The non-null cast needs the environment label to exist with RelativeLayout params.
     */
    private fun handleAvatarMargins() {
        val params = environmentName?.layoutParams as RelativeLayout.LayoutParams
        params.topMargin += utils.statusBarHeight(this)
        environmentName?.layoutParams = params
    }

    /**
     * Reuses the dialog fragment already registered under the "DownloadDialog" tag when there is
     * one. A dialog already visible keeps its own URL and this call returns; otherwise it gets the
     * new URL and is shown cancelable. Errors during show are only printed.
     */
    private fun createDownloadDialog(url: String) {
        downloadUrl = url
        try {
            val fragment = supportFragmentManager.findFragmentByTag("DownloadDialog")
            var dialog: DownloadDialog? = fragment as? DownloadDialog
            if (dialog != null) {
                if (dialog.isVisible) {
                    //do nothing
                    return
                } else {
                    dialog.setUrl(downloadUrl)
                    dialog.isCancelable = true
                }
            } else {
                dialog = DownloadDialog()
                dialog.setUrl(downloadUrl)
                dialog.isCancelable = true
            }
            dialog.show(supportFragmentManager, "DownloadDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The connection listener is assigned before super.onStart(). When the network returns while
     * the connection dialog is visible, the dialog is dismissed and the stack's top page is
     * reloaded on the UI thread.
     */
    override fun onStart() {
        //connection listener
        mUIConnectionListener = (
            object : ConnectionListener {
                override fun onConnectionAvailabilityChanges(available: Boolean) {
                    if (available) {
                        supportFragmentManager.findFragmentByTag(ConnectionFragment.Companion.getTag())?.let {
                            val dialog = it as? DialogFragment
                            if (dialog?.isVisible == true) {
                                dialog.dismiss()
                                runOnUiThread {
                                    handleLastStackElement()
                                }
                            }
                        }
                    }
                }
            }
        )
        super.onStart()
    }
}
