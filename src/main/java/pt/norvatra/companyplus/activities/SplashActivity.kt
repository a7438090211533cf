/*
 * Runs the start-up decision after the app's channels load. When remember-me is on and a stored
 * user and token exist, it renews the token, then loads the menu and opens MainActivity. Otherwise
 * it clears stored data and shows a demo web page, whose floating button leads to LoginActivity. A
 * connection listener restarts the same flow when connectivity returns while no channels are
 * loaded, and isCallingMenu stops getMenu calls from overlapping. Deep-link extras, from the
 * launching intent or from onNewIntent, open ChatActivity when they name a chat element.
 */
package pt.norvatra.companyplus.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import app.network.ConnectionListener
import org.json.JSONObject
import pt.norvatra.companyplus.CompanyPlus.Companion.instance
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.hostSetting
import pt.norvatra.companyplus.activities.chat.ChatActivity
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.Shortcut
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.model.ErrorStatusResponse
import retrofit2.Response
import java.net.HttpURLConnection

@SuppressLint("LogNotTimber", "LongLogTag")
class SplashActivity : BaseActivity() {

    /**
     * These views are lateinit and are bound in onCreate after setContentView, so any method that
     * touches them earlier throws.
     */
    private lateinit var demoLayout: RelativeLayout
    private lateinit var demoWebView: WebView
    private lateinit var floatingButton: ImageView
    private lateinit var splashSpinnerInclude: SpinKitView

    /**
     * Both the initial channel load and the connection listener can run initFun, and so reach
     * getMenu; this flag makes a second call return at once while one is in flight.
     */
    private var isCallingMenu = false

    @SuppressLint("SetJavaScriptEnabled")
    private fun displayDemo() {
        try {
            demoLayout.visibility = View.VISIBLE
            // JavaScript and content/file access are enabled on the demo web view on every call,
            // before the page loads.
            demoWebView.settings.javaScriptEnabled = true
            demoWebView.settings.allowContentAccess = true
            demoWebView.settings.allowFileAccess = true
            demoWebView.webViewClient = onWebViewClient()
            demoWebView.loadUrl(hostSetting("https://demo.example"))
            // Like the success path in getMenu, leaving the demo for login calls stopConnection
            // first.
            floatingButton.setOnClickListener {
                stopConnection()
                goToScreen(Intent(this@SplashActivity, LoginActivity::class.java))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Routes by the menu result: success opens MainActivity, and failure wipes stored data and
     * then goes either to login or to the demo.
     */
    private fun getMenu() {
        if (isCallingMenu) {
            return
        }
        isCallingMenu = true

        instance.getCPlusMenu(object : APIListener {
            override fun onAPIResponse(success: Boolean, response: Response<*>?) {
                if (success) {
                    // The stored login message goes to MainActivity as EXTRA_MESSAGE only when it
                    // is non-empty.
                    val loginMsg = CPreferences.Companion.getLoginMSg()

                    stopConnection()
                    goToScreen(Intent(this@SplashActivity, MainActivity::class.java).apply {
                        if (loginMsg.isNotEmpty()) {
                            this.putExtra(MainActivity.EXTRA_MESSAGE, loginMsg)
                        }
                    })
                    // A notification tap starts a new instance, so its deep link opens over MainActivity.
                    handleIntent(intent)
                } else {
                    // Stored data is wiped on every failure, before the code chooses between login
                    // and demo.
                    CPreferences.Companion.removeAllData(applicationContext)

                    // Only a non-2xx response takes this branch. With a null response (e.g. a
                    // network error) both sides are false: the demo shows, and the flag is reset
                    // below so a later call can retry.
                    if (response?.code() == HttpURLConnection.HTTP_FORBIDDEN || response?.isSuccessful == false) {
                        // status.message from the error body, parsed as ErrorStatusResponse,
                        // replaces the default; a null message, a missing body or bad JSON leaves
                        // session_expired in place.
                        var errorMessage = getString(R.string.session_expired)
                        try {
                            errorMessage = Gson().fromJson(
                                response?.errorBody()?.string(),
                                ErrorStatusResponse::class.java
                            )
                                .status?.message ?: getString(R.string.session_expired)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Only a server message that is an empty string reaches this check as
                        // empty, and then no toast is shown.
                        if (errorMessage.isNotEmpty()) {
                            toast(errorMessage)
                        }
                        goToLoginScreen()
                        // Returning here skips the reset below, so isCallingMenu stays true on
                        // this path.
                        return
                    }
                    displayDemo()
                }

                // Reached after MainActivity is opened and after displayDemo, so a later getMenu
                // call can run again.
                isCallingMenu = false
            }

        })
    }

    /**
     * Ties the loading indicator to page events: it shows when a page starts, and it hides when
     * the page finishes, which also makes the web view visible.
     */
    private fun onWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                demoWebView.visibility = View.VISIBLE
                onLoadingView(false)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                onLoadingView(true)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failure of the demo page itself blanks the view, not a failed
                // sub-resource. A null request gives the string "null", which never matches.
                // clearHistory drops the failed page from the back list.
                if (request?.url.toString() == hostSetting("https://demo.example")) {
                    demoWebView.loadUrl("about:blank")
                    view?.clearHistory()
                }
                super.onReceivedError(view, request, error)
            }
        }
    }

    /**
     * Chooses between resuming a session and showing the demo. It can run more than once, from
     * onCreate and from the connection listener.
     */
    internal fun initFun() {
        val remember = instance.rememberMe
        val previousSession: Boolean = instance.baseUserDetails != null &&
                instance.getToken().isNotEmpty()

        when {
            // A session is resumed only when remember-me is on and both a stored user and a
            // non-empty token exist. A failed renewal wipes data and falls back to the demo, and
            // setupColors is not called on that path.
            remember && previousSession -> {
                renewToken(object : APIListener {
                    override fun onAPIResponse(success: Boolean, response: Response<*>?) {
                        // move to menu
                        if (success) {
                            getMenu()
                        } else {
                            CPreferences.Companion.removeAllData(applicationContext)
                            displayDemo()
                        }
                    }

                })
            }
            else -> {
                // With no resumable session, stored data is cleared, colours are set up, and the
                // demo is shown.
                CPreferences.Companion.removeAllData(this)
                setupColors()
                displayDemo()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        setContentView(R.layout.activity_splash)

        // A non-empty "shortcut" extra is stored on the application instance as a Shortcut; an
        // empty one is ignored.
        if (intent.hasExtra("shortcut")) {
            intent.getStringExtra("shortcut")?.let {
                if (it.isNotEmpty()) {
                    instance.shortcut = Shortcut("shortcut", it)
                }
            }
        }

        demoLayout = findViewById(R.id.demoLayout)
        demoWebView = findViewById(R.id.demoWebView)
        floatingButton = findViewById(R.id.floatingButton)
        splashSpinnerInclude = findViewById(R.id.splashSpinnerInclude)
        setupSpinnerView(findViewById(R.id.spinnerView))

        // The spinner shows until the start-up flow moves on.
        splashSpinnerInclude.visibility = View.VISIBLE

        // Runs start-up again when connectivity returns and no channels are loaded. Unlike the
        // first call below, this one runs initFun whatever the channel request's outcome.
        mUIConnectionListener = (object : ConnectionListener {

            override fun onConnectionAvailabilityChanges(isAvailable: Boolean) {

                if (isAvailable && instance.mChannels.isEmpty()) {
                    getChannels(object : APIListener {
                        override fun onAPIResponse(success: Boolean, response: Response<*>?) {
                            initFun()
                        }
                    })
                }
            }
        })

        // On failure this call does nothing more, and only the connection listener above can start
        // initFun again.
        getChannels(object : APIListener {
            override fun onAPIResponse(success: Boolean, response: Response<*>?) {
                if (success) {
                    initFun()
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent = intent)
    }

    /**
     * Called from onNewIntent, and for the launching intent once the session is resumed.
     */
    private fun handleIntent(intent: Intent) {
        // Any parse error leaves idTarget at -1, so a bad or empty "moredata" string opens
        // nothing.
        if (intent.extras != null) {
            var idTarget = -1
            var screenTarget = ""
            try {
                // The "moredata" JSON takes precedence over the package-prefixed extras. A missing
                // element_id gives -1, so nothing opens.
                if (intent.hasExtra("moredata")) {
                    val moreData = JSONObject(intent.extras!!.getString("moredata", ""))
                    idTarget = moreData.optInt("element_id", -1)
                    screenTarget = moreData.optString("element_type")
                } else {
                    idTarget =
                        intent.getIntExtra("$packageName.extra_element_id", -1)
                    screenTarget = intent.getStringExtra("$packageName.extra_element_type") ?: ""
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Only element types that start with "chat", in any case, open a screen. For example,
            // element_id 12 with type "Chat_group" starts ChatActivity with chat id "12".
            if (idTarget != -1) {
                if (screenTarget.isNotEmpty()) {
                    when {
                        screenTarget.startsWith("chat", true) -> {
                            startActivity(Intent(this, ChatActivity::class.java).apply {
                                this.putExtra(ChatActivity.KEY_CHAT_ID, idTarget.toString())
                            })
                        }
                    }
                }
            }
        }
    }

}
