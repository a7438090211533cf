/*
 * Base activity that other screens extend for shared behaviour: locale handling, fade transitions,
 * themed colours, connectivity polling, barcode scanning, and calls to the companion web service.
 * Connectivity checking follows the lifecycle: onStart builds a ConnectivityController and starts
 * a handler loop, onPause and onStop cancel it, and onResume restarts it. Network helpers enqueue
 * Retrofit calls and report back through APIListener, usually with a success flag and the raw
 * response. Scanning goes through checkCameraPermission, then startScanner, then the ScanContract
 * result callback, with scannerListener and scanOptions held on the activity in between. Channels,
 * colours, user data and URLs live on CompanyPlus.instance and CPreferences, which several methods
 * read and overwrite.
 */
package pt.norvatra.companyplus.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import androidx.activity.result.contract.ActivityResultContracts

import app.network.ConnectionListener
import app.network.ConnectivityController

import com.github.ybq.android.spinkit.SpinKitView

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import java.net.HttpURLConnection
import java.util.Locale

import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.applyTextColor
import pt.norvatra.companyplus.hostSetting
import pt.norvatra.companyplus.fragments.ConnectionFragment
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.firebase.FirebaseHelper
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CStoreWorkersDialog
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.UserLoginRequest
import pt.norvatra.companyplus.ws.model.ChannelsResponse
import pt.norvatra.companyplus.ws.model.ErrorStatusResponse
import pt.norvatra.companyplus.ws.model.LogoutResponse
import pt.norvatra.companyplus.ws.model.TokenResponse
import pt.norvatra.companyplus.ws.model.UserDetails
import pt.norvatra.companyplus.ws.model.UserDetailsResponse

import com.google.gson.Gson

/**
 * Open so that screens inherit the lifecycle hooks below; subclasses that override onStart,
 * onStop, onPause or onResume must call super, or the connectivity polling is never started or
 * never cancelled.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Callback for one scan; it receives the scanned text and RESULT_OK or RESULT_CANCELED.
     */
    interface ScannerListener {
        fun onScanResult(contents: String?, resultCode: Int)
    }

    /**
     * Shared callback for the network helpers and the worker chooser; response is null when the
     * call failed, or when the helper has nothing to pass on.
     */
    interface APIListener {
        fun onAPIResponse(success: Boolean, response: Response<*>?)
    }

    /**
     * Set by goToScreen and never cleared here, so this activity performs at most one goToScreen
     * transition.
     */
    private var isTransiting = false
    /**
     * Assigned only by setupSpinnerView; until then onLoadingView does nothing.
     */
    var spinnerView: View? = null

    // Network controller
    var mUIConnectionListener: ConnectionListener? = null
    /**
     * Created in onCreate on the main looper; onStart, onResume and stopConnection use it, so they
     * depend on onCreate having run first, which the activity lifecycle ensures.
     */
    private lateinit var mHandler: Handler
    /**
     * Nulled in onStop so the next onStart builds a fresh controller with the current base URL.
     */
    var mConnectivityChecker: ConnectivityController? = null

    /**
     * Self-rescheduling poll: each run starts a check if a controller exists, then posts itself
     * again 5 * 1000 = 5000 ms later. Only removeCallbacks in stopConnection breaks the chain.
     */
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mConnectivityChecker != null) {
                mConnectivityChecker!!.start()
            }
            // This code will run repeatedly
            mHandler.postDelayed(this, 5 * 1000)
        }
    }

    /**
     * Reads the stored environment key that handleUserChannel matches against each channel's
     * areaCode.
     */
    private fun getEnvironmentAreaCode(): String {
        val envAC = CPreferences.Companion.environmentKey

        return if (envAC.isEmpty()) {
            ""

        } else envAC
    }

    /**
     * Picks a default channel only when none is selected and the list is non-empty. The first
     * channel whose areaCode equals the environment key, ignoring case, wins; if none matches,
     * mChannel stays null.
     */
    private fun handleUserChannel() {
        val channels = CompanyPlus.instance.mChannels
        if (CompanyPlus.instance.mChannel == null && channels.isNotEmpty()) {

            val channel = channels.firstOrNull { item ->
                item.areaCode.equals(getEnvironmentAreaCode(), ignoreCase = true)

            } ?: return

            CompanyPlus.instance.mChannel = channel
        }
    }

    /**
     * Wrapping the base context with the saved language makes resources resolve in that language
     * from the first inflation, before onCreate runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(ContextWrapper(setLocale(base)))
    }

    /**
     * Builds a new context for the saved language without changing the JVM default locale or the
     * given context's resources.
     */
    open fun setLocale(context: Context): Context {
        val locale = Locale(CPreferences.Companion.getAppLanguage(context))
        val config = context.resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * Changes the running resources in place and sets the JVM default locale. Pass recreate = true
     * to restart the activity so that views already inflated pick up the language.
     */
    open fun setLocale(context: Context, recreate: Boolean) {
        val locale = Locale(CPreferences.Companion.getAppLanguage(context))
        Locale.setDefault(locale)
        val resources = context.resources
        val dm = resources.displayMetrics
        val config = resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        resources.updateConfiguration(config, dm)
        if (recreate) {
            // Restart activity
            restartActivity()
        }
    }

    /**
     * Runs before subclass setup that calls super first, so a default channel and the base colours
     * are already set when the subclass builds its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler(mainLooper)

        // Try to handle user channel
        handleUserChannel()

        // Apply base colors
        setupColors()
    }

    /**
     * Every navigation started through this activity gets the fade, including goToAct, goToScreen,
     * goToLoginScreen and restartActivity.
     */
    override fun startActivity(intent: Intent)
    {
        super.startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The checker is set up before super.onStart. setConnection then detaches and reattaches the
     * receiver and starts the poll; onResume repeats setConnection, and its own stopConnection
     * keeps that repetition from doubling the poll.
     */
    override fun onStart()
    {
        // Start connection check
        setupConnectionChecker(CompanyPlus.instance.mBaseUrl)
        mConnectivityChecker?.registerReceiver()
        setConnection()

        super.onStart()
    }

    /**
     * Must be registered as a field initializer, because AndroidX allows registerForActivityResult
     * only before the activity reaches STARTED. On denial nothing is stored, so a later
     * checkNotificationPermission asks again.
     */
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
            if (granted) {
                CPreferences.Companion.disableRequestNotificationPermission(applicationContext)
                FirebaseHelper.INSTANCE.setup(this.applicationContext)
            }
        }


    /**
     * Does nothing below Android 13, where no runtime notification permission exists. On 13 and
     * later, an existing grant takes the same path as the launcher's grant callback: the prompt
     * flag is cleared and Firebase is set up.
     */
    fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            val permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            )

            when {
                permissionCheck == PackageManager.PERMISSION_GRANTED -> {
                    CPreferences.Companion.disableRequestNotificationPermission(applicationContext)
                    FirebaseHelper.INSTANCE.setup(this.applicationContext)
                }

                else -> {
                    // You can directly ask for the permission. Shows a system dialog
                    // The registered ActivityResultCallback gets the result of this request.
                    requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

            }
        }
    }

    /**
     * Stops the poll, unregisters again, and drops the controller, so a stopped activity holds no
     * controller and onStart must rebuild one.
     */
    override fun onStop()
    {
        stopConnection()
        mConnectivityChecker?.unregisterReceiver()
        mConnectivityChecker = null

        super.onStop()
    }

    /**
     * Cancels polling while the activity is only partially visible; onResume restarts it.
     */
    override fun onPause()
    {
        stopConnection()
        super.onPause()
    }

    /**
     * onPause stops the check (a permission dialog pauses without stopping), so it restarts here.
     */
    override fun onResume()
    {
        super.onResume()
        setConnection()
    }

    /**
     * Clears any pending run first, so repeated calls keep a single polling chain instead of
     * stacking several, and registers the receiver that stopConnection detached.
     */
    fun setConnection()
    {
        stopConnection()
        mConnectivityChecker?.registerReceiver()
        mHandler.post(mRunnable)
    }

    /**
     * Safe to call repeatedly; removeCallbacks is a no-op when nothing is pending.
     */
    fun stopConnection()
    {
        mHandler.removeCallbacks(mRunnable)
        mConnectivityChecker?.unregisterReceiver()
    }

    /**
     * Creates the controller only once per start cycle; while one exists, a different url passed
     * here is ignored.
     */
    fun setupConnectionChecker(url: String?)
    {
        if (mConnectivityChecker == null)
        {
            mConnectivityChecker = ConnectivityController(this, url, object: ConnectionListener {
                override fun onConnectionAvailabilityChanges(available: Boolean)
                {
                    // A lost connection shows the tagged ConnectionFragment; a regained one
                    // dismisses it only if it is visible. The UI listener is told of the change in
                    // both cases.
                    if (!available)
                    {
                        onInternetFragment()
                    }
                    else
                    {
                        val f = supportFragmentManager.findFragmentByTag(ConnectionFragment.Companion.getTag()) as? DialogFragment
                        if (f != null && f.isVisible) {
                            f.dismiss()
                        }
                    }

                    mUIConnectionListener?.onConnectionAvailabilityChanges(available)
                }


            })
        }
    }

    /**
     * Shows the no-connection dialog at most once: a visible instance under the shared tag stops
     * here. An existing but hidden instance is reused, otherwise a new one is created, and either
     * way it is given the current controller. Any exception from the fragment transaction is
     * printed and swallowed, so the screen stays as it was.
     */
    private fun onInternetFragment()
    {
        try
        {
            // Get the user has no internet connection fragment
            val availableConnectionFragment =
                supportFragmentManager.findFragmentByTag(ConnectionFragment.Companion.getTag()) as? ConnectionFragment

            // If the connection not available fragment is visible, do nothing
            if (availableConnectionFragment != null && availableConnectionFragment.isVisible)
                return

            // Show the connection not available fragment
            val connectionFragment = if (availableConnectionFragment !=
                null && availableConnectionFragment is ConnectionFragment) {
                availableConnectionFragment
            } else
                ConnectionFragment()
            connectionFragment.mConnController = mConnectivityChecker
            connectionFragment.isCancelable = true
            connectionFragment.show(supportFragmentManager, ConnectionFragment.Companion.getTag())

        }
        catch (e: java.lang.Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Fetches the channel list from a fixed base URL passed through hostSetting. While one request
     * is in flight, further calls return at once and their listener is never called. The flag is
     * reset on both response and failure.
     */
    fun getChannels(listener: APIListener?) {

        if (channelsRequested)
            return

        channelsRequested = true

        val api = ApiUtils.get(hostSetting("https://service.example/app/api/v1/"))
        val call = api?.getChannels()
        call?.enqueue(object: Callback<ChannelsResponse?> {
            override fun onResponse(call: Call<ChannelsResponse?>, response: Response<ChannelsResponse?>) {
                channelsRequested = false
                if (!response.isSuccessful)
                {
                    var message = ""
                    try {
                        // Only a 400 response is parsed for a message, falling back to the
                        // connection-check string if the status carries none. Any other error code
                        // leaves message empty, so no toast appears; a malformed error body is
                        // caught and printed.
                        when (response.code()) {
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                val gson = Gson()
                                val errorResponse = gson.fromJson(response.errorBody()?.string(), ErrorStatusResponse::class.java)
                                message = errorResponse.status?.message ?: getString(R.string.check_internet_connection)
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (message.isNotEmpty())
                        toast(message)
                }

                // Runs for error responses too; their body is null, so the stored channel list
                // becomes empty.
                val responses = response.body()
                CompanyPlus.instance.mChannels = responses?.endpoints ?: emptyList()

                // Try to handle user channel
                handleUserChannel()

                // Apply base colors
                CompanyPlus.instance.handleBaseColors(applicationContext)

                // Fills the API URL from the stored environment only when no URL is set yet.
                if (CompanyPlus.instance.mApiUrl.isEmpty())
                    CompanyPlus.instance.mApiUrl = CPreferences.Companion.getEnvironment()

                listener?.onAPIResponse(response.isSuccessful, response)
            }

            override fun onFailure(call: Call<ChannelsResponse?>, t: Throwable) {
                t.printStackTrace()
                channelsRequested = false
                listener?.onAPIResponse(false, null)
            }
        })
    }

    /**
     * Thin wrapper: the listener gets the raw response and decides what a failure means.
     */
    fun getUserDetails(params: HashMap<String, String>, listener: APIListener?)
    {
        val api = ApiUtils.get()
        val call = api?.getUserDetails(params)
        call?.enqueue(object: Callback<UserDetailsResponse?> {
            override fun onResponse(call: Call<UserDetailsResponse?>,
                                    response: Response<UserDetailsResponse?>) {

                listener?.onAPIResponse(response.isSuccessful, response)
            }

            override fun onFailure(call: Call<UserDetailsResponse?>, t: Throwable) {
                t.printStackTrace()
                listener?.onAPIResponse(false, null)
            }
        })
    }

    /**
     * Cache for getStoreUsers; once non-empty it is reused without another request.
     */
    var storeUsers = emptyList<UserDetails>()
    var scanOptions = emptyList<String>()

    private var channelsRequested = false

    /**
     * Set by checkCameraPermission and cleared by the scan result callback.
     */
    var scannerListener: ScannerListener? = null

    /**
     * A grant starts the scanner with the formats saved earlier. A denial shows an informational
     * dialog with OK only, and the scan listener is not called.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startScanner(scanOptions)
            } else {
                val dialog = AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.qr_code_permission_dialog_title))
                    .setMessage(resources.getString(R.string.qr_code_permission_dialog_description))
                    .setPositiveButton("OK") { d, _ ->
                        d.dismiss()
                    }
                    .setCancelable(true)
                    .create()

                dialog.applyTextColor(CompanyPlus.instance.primaryColor).show()
            }
        }

    /**
     * resultCode is RESULT_OK when content was read and RESULT_CANCELED otherwise. The listener and
     * options are cleared after each result, so a stale listener is never called twice.
     */
    private val scannerLauncher = registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
        var resultCode = Activity.RESULT_CANCELED
        if (!result.contents.isNullOrEmpty()) {
            resultCode = Activity.RESULT_OK
        }
        scannerListener?.onScanResult(result.contents, resultCode)

        scannerListener = null
        scanOptions = listOf()
    }

    /**
     * An empty type list falls back to both ScanOptions lists plus QR_CODE, DATA_MATRIX and PDF_417.
     */
    fun checkCameraPermission(types: List<String>, listener: ScannerListener?) {
        // Listener and formats are stored before any permission prompt, because the asynchronous
        // permission callback reads them back.
        scannerListener = listener
        scanOptions = types
        if (scanOptions.isEmpty()) {
            val defaultTypes = mutableListOf<String>()
            defaultTypes.addAll(ScanOptions.PRODUCT_CODE_TYPES)
            defaultTypes.addAll(ScanOptions.ONE_D_CODE_TYPES)
            defaultTypes.addAll(listOf("QR_CODE", "DATA_MATRIX", "PDF_417"))
            scanOptions = defaultTypes.toList()
        }
        // Three outcomes: already granted, scan now; the system asks for a rationale (Android 6+),
        // explain first and request on OK, while Cancel just closes and the listener is not
        // called; otherwise, request directly.
        if (utils.checkPermissions(this, arrayOf(Manifest.permission.CAMERA))) {
            startScanner(scanOptions)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
            val dialog = AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.qr_code_permission_dialog_title))
                .setMessage(resources.getString(R.string.qr_code_permission_dialog_description))
                .setPositiveButton("OK") { d, _ ->
                    d.dismiss()
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
                .setNegativeButton(resources.getString(R.string.cancel)) { d, _ ->
                    d.dismiss()
                }
                .setCancelable(true)
                .create()

            dialog.applyTextColor(CompanyPlus.instance.primaryColor).show()

        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }


    /**
     * Opens the scanner on camera 0 with the beep and torch on, no saved barcode image, an empty
     * prompt and free rotation. The result arrives in scannerLauncher. A launch exception is
     * printed, and no scan result is delivered.
     */
    fun startScanner(types: List<String>) {
        try {
            // Scanner configuration
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(types)
            options.setPrompt("")
            options.setCameraId(0)
            options.setBeepEnabled(true)
            options.setTorchEnabled(true)
            options.setBarcodeImageEnabled(false)
            options.setOrientationLocked(false)
            scannerLauncher.launch(options)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reports failure at once when there are no cached users; otherwise the dialog's onFinish
     * outcome is forwarded, always with a null response.
     */
    fun popupWorkerChooser(listener: APIListener?)
    {
        if (storeUsers.isEmpty())
        {
            listener?.onAPIResponse(false, null)
        }
        else
        {
            val dialog = CStoreWorkersDialog(storeUsers,
                object: CStoreWorkersDialog.CStoreWorkersDialogListener {
                    override fun onFinish(success: Boolean)
                    {
                        listener?.onAPIResponse(success, null)
                    }
                }
            )
            dialog.show(supportFragmentManager, null)
        }
    }

    /**
     * Uses the cache first: cached users open the chooser without a request. A null or empty
     * storeId with an empty cache returns without calling the listener.
     */
    fun getStoreUsers(storeId: String?, listener: APIListener?)
    {
        // Do nothing when nothing is provided
        if (storeUsers.isNotEmpty())
        {
            popupWorkerChooser(listener)
            return
        }
        else if (storeId.isNullOrEmpty())
            return

        // Headers come from ApiUtils.getHeaders with HMAC, token saving and nulls off, plus the
        // session token under "Token".
        val params = ApiUtils.getHeaders(showHmac = false, saveToken = false, showNulls = false)
        params["Token"] = CPreferences.Companion.getSessionToken()

        val api = ApiUtils.get()
        val call = api?.getStoreById(storeId, params)
        call?.enqueue(object: Callback<UserDetailsResponse?> {
            override fun onResponse(call: Call<UserDetailsResponse?>,
                                    response: Response<UserDetailsResponse?>) {

                // Check response
                if (!response.isSuccessful) {
                    // A 403 clears the session and opens login. Every error then shows a snackbar
                    // and returns without calling the listener.
                    if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                        goToLoginScreen()
                    }
                    val error = getString(R.string.store_get_users_error)
                    utils.snack(this@BaseActivity, error)?.show()
                    return
                }

                // Get data
                val responses = response.body()
                // A missing data or item gives an empty user list, which makes popupWorkerChooser
                // report false.
                val data = responses?.data?.item
                storeUsers = data?.users ?: emptyList()

                // Open users chooser popup
                popupWorkerChooser(listener)
            }

            // Any transport failure ends the session and sends the user to login; the listener is
            // not called.
            override fun onFailure(call: Call<UserDetailsResponse?>, t: Throwable) {
                t.printStackTrace()

                goToLoginScreen()
            }
        })
    }

    /**
     * Brings the spinner to the front so that views added later do not cover it.
     */
    fun onLoadingView(show: Boolean)
    {
        spinnerView?.visibility = if (show) View.VISIBLE else View.GONE
        spinnerView?.bringToFront()
    }

    /**
     * Renews the session with a request carrying empty user and password fields, the Firebase
     * token and true. The headers are built with saveToken = true.
     */
    fun renewToken(listener: APIListener?)
    {
        val params = ApiUtils.getHeaders(showHmac = false, saveToken = true, showNulls = false)
        params["Token"] = CPreferences.Companion.getSessionToken()

        //ignore model password
        val jModel = UserLoginRequest(
            "", "",
            CompanyPlus.instance.firebaseToken, true)

        val api = ApiUtils.get()
        val call = api?.renewToken(jModel, params)
        call?.enqueue(object: Callback<TokenResponse?> {
            override fun onResponse(call: Call<TokenResponse?>,
                                    response: Response<TokenResponse?>) {

                // The error text comes from the parsed web service status, or falls back to the
                // session-ended string; the listener gets false.
                if (!response.isSuccessful)
                {
                    val error =
                        utils.statusWSError(response)?.message
                            ?: getString(R.string.user_session_ended_login_again)

                    utils.snack(this@BaseActivity, error)?.show()

                    listener?.onAPIResponse(response.isSuccessful, null)
                    return
                }

                val responses = response.body()
                val data = responses?.data
                val status = responses?.status

                // Set updated user data
                if (data?.userDetails != null) {
                    // Updates the in-memory user and the stored copy together, so they agree after
                    // a renewal.
                    CompanyPlus.instance.baseUserDetails = data.userDetails
                    CPreferences.Companion.setUserDetails(applicationContext, data.userDetails)
                }

                // Set user new token renew
                val token = data?.token
                // The login record is rewritten only when a non-empty token arrives. Username and
                // password are read back from preferences (empty if those are missing), so the
                // record keeps the stored values apart from the new token, base URL, status
                // message and rememberMe.
                if (token?.isNotEmpty() == true) {

                    val pref = CPreferences.Companion.get(applicationContext)
                    var user = ""
                    var pass = ""
                    if (pref != null) {
                        user = pref.getString(CPreferences.USERNAME_KEY, "")?: ""
                        pass = pref.getString(CPreferences.PASSWORD_KEY, "") ?: ""
                    }

                    val envRequest = CompanyPlus.instance.getApiBaseUrl()
                    CPreferences.Companion.setLoginData(applicationContext, user, pass,
                        token, envRequest, status?.message ?: "", CompanyPlus.instance.rememberMe)
                }

                // Reached only for successful responses, so this reports true, always with a null
                // response.
                listener?.onAPIResponse(response.isSuccessful, null)
            }

            override fun onFailure(call: Call<TokenResponse?>, t: Throwable) {
                t.printStackTrace()
                listener?.onAPIResponse(false, null)
            }
        })
    }

    /**
     * Whatever the outcome (success, error status or network failure), local session data is
     * cleared and login opens.
     */
    fun logoutUser()
    {
        val api = ApiUtils.get()
        val call = api?.logoutUser()
        call?.enqueue(object: Callback<LogoutResponse?> {
            override fun onResponse(call: Call<LogoutResponse?>, response: Response<LogoutResponse?>) {
                val status = response.body()?.status
                // Prefers the body's status message, then the parsed error status; an empty result
                // shows no toast.
                val message = status?.message ?: (utils.statusWSError(response)?.message ?: "")
                if (message.isNotEmpty())
                    toast(message)

                goToLoginScreen()
            }

            override fun onFailure(call: Call<LogoutResponse?>, t: Throwable) {
                t.printStackTrace()
                goToLoginScreen()
            }
        })
    }

    /**
     * Relaunches this activity with its own intent. The no-animation flag and
     * overridePendingTransition(0, 0) run before the overridden startActivity applies its fade
     * transition.
     */
    fun restartActivity() {
        try {
            val intent = intent
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            finish()

            overridePendingTransition(0, 0)

            startActivity(intent)
        } catch (ex: java.lang.Exception) {
            Log.e("restartActivity", ex.message.toString(), ex)
        }
    }

    /**
     * The first call starts the target and finishes this activity; later calls are ignored, which
     * guards against double taps.
     */
    fun goToScreen(goTo: Intent)
    {
        if (!isTransiting) {
            isTransiting = true
            startActivity(goTo)
            finish()
        }
    }

    /**
     * Unlike goToScreen, this keeps the current activity on the back stack.
     */
    fun goToAct(cls: Class<*>, extras: Bundle?) {
        val goTo = Intent(this, cls)
        extras?.let {
            goTo.putExtras(it)
        }
        startActivity(goTo)
    }

    /**
     * Clears stored and in-memory session data before starting login, so the login screen starts
     * with no session.
     */
    fun goToLoginScreen()
    {
        // Clear current session data
        CPreferences.Companion.removeAllData(this@BaseActivity)

        // Release user data
        CompanyPlus.instance.releaseLoggedVarsData()

        // Go to login
        startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
        finish()
    }

    fun setupToolbar(toolbar: Toolbar?)
    {
        try
        {
            val primaryColor = CompanyPlus.instance.primaryColor

            // Set Toolbar
            toolbar?.setBackgroundColor(primaryColor)
            // Passing null removes the support action bar. Any exception, such as from a theme
            // that already provides an action bar, is printed and ignored.
            setSupportActionBar(toolbar)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Only tints the background; a null view is skipped.
     */
    fun setupSideNavigationView(navigationView: View?)
    {
        try
        {
            val primaryColor = CompanyPlus.instance.primaryColor

            // Set navigation view
            navigationView?.setBackgroundColor(primaryColor)

        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    fun setupSpinnerView(view: View)
    {
        try
        {
            // The view is kept for onLoadingView even when it is not a SpinKitView; only a
            // SpinKitView is tinted.
            this.spinnerView = view
            val primaryColor = CompanyPlus.instance.primaryColor

            // Tint the spinner
            if (view is SpinKitView)
                view.setColor(primaryColor)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * handleBaseColors runs before primaryColor is read, so the status bar gets the colour as it
     * stands after that call.
     */
    fun setupColors()
    {
        CompanyPlus.instance.handleBaseColors(this)

        // Status Bar Color
        window.statusBarColor = CompanyPlus.instance.primaryColor
    }
}
