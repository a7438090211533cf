/*
 * Runs the sign-in screen: it reads an area (channel) code, an email and a password, checks them,
 * resolves the channel and points the API at it, then starts the login request. A plain login goes
 * checkLoginViewsData, then loginUser, onOKLogin and getMenu, and finally opens MainActivity. When
 * the server asks for a second factor, loginUser shows display2FDialog, which calls authLogin and
 * then the same onOKLogin path. Password recovery follows checkRecoverViewData and then
 * recoverPassword. The screen shares the selected channel and API base URL through
 * CompanyPlus.instance and stores the session in CPreferences, and one Boolean flag per request
 * drops repeated taps while that request is in flight.
 */
package pt.norvatra.companyplus.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import java.net.HttpURLConnection
import kotlin.math.roundToInt
import okhttp3.ResponseBody
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.getEncrypt
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CInputView
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.AuthUserRequest
import pt.norvatra.companyplus.ws.UserLoginRequest
import pt.norvatra.companyplus.ws.model.ErrorStatusResponse
import pt.norvatra.companyplus.ws.model.LoginResponse
import pt.norvatra.companyplus.ws.model.LoginResult
import pt.norvatra.companyplus.ws.model.RecoverResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("LongLogTag", "SetTextI18n", "LogNotTimber")
class LoginActivity : BaseActivity() {

    private lateinit var etArea: CInputView
    private lateinit var etEmail: CInputView
    private lateinit var etPassword: CInputView
    private lateinit var loginButton: Button
    private lateinit var forgotPasswordText: TextView
    private lateinit var rememberMe: SwitchCompat

    private val encodedPassword: String get() {
        return (etEmail.etInput.text.toString().trim().lowercase() + etPassword.etInput.text).getEncrypt()
    }
    /**
     * Drops the first character, which the text watcher keeps as '#', then trims and uppercases
     * the rest: "# ab" becomes " ab", which becomes "AB".
     */
    private val area: String get() = etArea.etInput.text.subSequence(1,etArea.etInput.text.length).toString().trim().uppercase()

    /**
     * Each flag is set before its request is queued and cleared in that request's callbacks. While
     * a flag is true, a new call to the matching method returns at once.
     */
    private var isCallingLogin: Boolean = false
    private var isCallingMenu: Boolean = false
    private var isCallingRecover: Boolean = false
    private var isAuthLogin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        setContentView(R.layout.activity_login)
        // Clears any shortcut held on the shared application instance whenever the login screen is
        // created.
        CompanyPlus.instance.shortcut = null

        etArea = findViewById(R.id.etArea)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        loginButton = findViewById(R.id.loginButton)
        forgotPasswordText = findViewById(R.id.forgotPasswordText)
        rememberMe = findViewById(R.id.rememberMe)

        setupSpinnerView(findViewById(R.id.spinnerView))

        // region: keep the fixed '# ' prefix on the area input
        etArea.etInput.setText("# ")
        // Puts the caret after the "# " prefix so that typed text is appended to it.
        Selection.setSelection(etArea.etInput.text, etArea.etInput.text.length)
        // Rebuilds the prefix whenever an edit removes "# ". If a '#' is still present, only the
        // '#' is stripped before re-prefixing, so "#ab" (space deleted) becomes "# ab". If no '#'
        // is left, the text is kept as is, so "ab" also becomes "# ab". The setText call fires
        // this watcher again, but the new text contains "# ", so it does not loop.
        etArea.etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!s.toString().contains("# ")){
                    val value = s.toString().replace((if (!s.toString().contains("# ".substring(0, 1))) "# " else "# ".substring(0, 1)), "")
                    etArea.etInput.setText("# $value")
                    // Index 2 is just past the two-character prefix.
                    etArea.etInput.setSelection(2)
                }
            }
        })
        // endregion

        etArea.setButtonVisibility(false)
        // Clicks reported by the custom input open the channel picker, which fills the field for
        // the user.
        etArea.setListener(object : CInputView.CInputViewListener {
            override fun onClick(view: View) {
                showAreasDialog()
            }
        })

        loginButton.setOnClickListener {
            utils.hideSoftKeyboard(this)
            checkLoginViewsData()
        }

        forgotPasswordText.setOnClickListener {
            checkRecoverViewData()
        }
    }

    // region: [P] Screen methods
    private fun checkLoginViewsData() {
        // The checks run in order and stop at the first failure, showing its toast.
        // checkIfChannelExists also stores the matched channel, and the `!!` on the next branch
        // relies on that match having just succeeded.
        when {
            etEmail.etInput.text.toString().isEmpty() || etPassword.etInput.text.toString().isEmpty() -> {
                toast(resources.getString(R.string.invalid_input_fields))
            }
            !utils.isEmailValid(etEmail.etInput.text.toString()) -> {
                toast(resources.getString(R.string.invalid_email_input))
            }
            area.isEmpty() -> {
                toast(getString(R.string.channel_empty_input_message_text))
            }
            !checkIfChannelExists() -> {
                toast(getString(R.string.channel_input_error_message_text))
            }
            else -> {
                CompanyPlus.instance.setupApiBaseUrl(CompanyPlus.instance.mChannel!!)
                loginUser()
            }
        }
    }

    /**
     * Compares each channel name to the area text, ignoring case, and stores the first match as
     * the current channel. An empty list or no match returns false and leaves any earlier mChannel
     * in place.
     */
    private fun checkIfChannelExists(): Boolean {
        val channels = CompanyPlus.instance.mChannels
        if (channels.isEmpty()) {
            return false
        }

        for (endpoint in channels) {
            if (endpoint.name.toString().equals(area, true)) {
                CompanyPlus.instance.mChannel = endpoint
                return true
            }
        }

        return false
    }

    /**
     * Here the channel check comes before the empty-email check, and the email format is not
     * checked. The base URL is set before recoverPassword builds its request.
     */
    private fun checkRecoverViewData() {
        val email = etEmail.etInput.text

        if(!checkIfChannelExists()) {
            toast(getString(R.string.channel_input_error_message_text))
            return
        }

        CompanyPlus.instance.setupApiBaseUrl(CompanyPlus.instance.mChannel)

        if (email.toString().isEmpty()) {
            toast(resources.getString(R.string.forgot_password_input_text))
        } else {
            recoverPassword()
        }
    }

    /**
     * code is the authToken from the login response and type selects the prompt text. An
     * unrecognised type shows an empty message, but the dialog still collects and sends a code.
     */
    private fun display2FDialog(code: String, type: String) {
        val v2FView = layoutInflater.inflate(R.layout.view_2f_input_dialog, null, false)
        val message = when(LoginResult.AuthType.toEnum(type)) {
            LoginResult.AuthType.AUTHENTICATOR -> getString(R.string.authenticator_auth_dialog_message)
            LoginResult.AuthType.EMAIL -> getString(R.string.email_auth_dialog_message)
            LoginResult.AuthType.SMS -> getString(R.string.sms_auth_dialog_message)
            else -> ""
        }
        val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.auth_dialog_title))
                .setMessage(message)
                .setView(v2FView)
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    utils.hideSoftKeyboard(this@LoginActivity)
                    // The code is read only when the inflated root has children. Otherwise an
                    // empty code is passed on to authLogin.
                    val authCode = if ((v2FView as? ViewGroup)?.childCount?:0 > 0) (v2FView as? CInputView)?.etInput?.text.toString() else ""
                    authLogin(code, type, authCode)
                }
                .setCancelable(false)
                .create()
        // The message TextView exists only once the dialog is shown, so its padding, size and
        // colour are set in the show listener.
        dialog.setOnShowListener { _ ->
            val textView = dialog.findViewById<TextView>(android.R.id.message)
            textView?.let {
                it.setPadding(it.paddingLeft, getDpToPx(6f).roundToInt(), it.paddingRight, 0)
                it.textSize = 12f
                it.setTextColor(ResourcesCompat.getColor(resources, R.color.colorGrey, theme))
            }
        }
        dialog.show()
    }


    // region: [P] WS Requests methods
    private fun loginUser() {
        // A tap while a login is pending is ignored. The flag is cleared on every callback path
        // except a direct success, which is handled by the existing note below.
        if (isCallingLogin) {
            return
        }
        isCallingLogin = true
        spinnerView?.visibility = View.VISIBLE

        val mAPIService = ApiUtils.get()
        mAPIService?.let {

            // execute the request
            val loginCall = it.loginUser(UserLoginRequest(
                    etEmail.etInput.text.toString(),
                    encodedPassword,
                    CompanyPlus.instance.firebaseToken,
                    rememberMe.isChecked))
            loginCall?.enqueue(object : Callback<LoginResponse?>{
                override fun onResponse(call: Call<LoginResponse?>, response: Response<LoginResponse?>) {
                    try {
                        // If there is a token but no authType, the login is complete. If authType
                        // is set, a second factor is required and its token goes to the dialog. If
                        // both are empty, nothing is shown and only the spinner and the flag are
                        // reset.
                        if (response.isSuccessful && response.body()?.data != null) {
                            val token = response.body()?.data?.token ?:""
                            val authToken =  response.body()?.data?.authToken ?:""
                            val authType =  response.body()?.data?.authType ?:""
                            if (authType.isEmpty() && token.isNotEmpty()) {
                                onOKLogin(response.body())
                                // This return skips the reset below, so isCallingLogin stays true
                                // and further taps are ignored while the menu loads; a failed menu
                                // request clears it.
                                return
                            } else if (authType.isNotEmpty()) {
                                display2FDialog(authToken, authType)
                            }

                        } else {
                            var message = resources.getString(R.string.error_login_text)
                            // A 400 response clears stored preferences and tries to read the
                            // server's status message from the error body. runCatching turns a
                            // parse failure into null, so the generic text is used instead.
                            if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                CPreferences.Companion.removeAllData(applicationContext)
                                val gson = Gson()
                                val json: ResponseBody? = response.errorBody()
                                val status = runCatching { gson.fromJson(json?.charStream(), ErrorStatusResponse::class.java)?.status }.getOrNull()
                                message = status?.message ?: resources.getString(R.string.error_login_text)

                            }
                            toast(message, Toast.LENGTH_SHORT)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    spinnerView?.visibility = View.GONE
                    isCallingLogin = false
                }

                // A transport failure also clears all stored preference data before showing the
                // generic error.
                override fun onFailure(call: Call<LoginResponse?>,  t: Throwable) {
                    t.printStackTrace()
                    CPreferences.Companion.removeAllData(baseContext)

                    toast(resources.getString(R.string.error_login_text), Toast.LENGTH_SHORT)
                    spinnerView?.visibility = View.GONE
                    isCallingLogin = false
                }
            })
        }

    }

    /**
     * From loginUser the body is always non-null. From authLogin, a successful response can carry
     * a null body, and that case ends here with an error toast.
     */
    private fun onOKLogin(response: LoginResponse?) {
        if(response == null) {
            spinnerView?.visibility = View.GONE
            toast(resources.getString(R.string.error_login_text))
            return
        }

        // set cplus channel
        val environment = CompanyPlus.instance.mChannel?.areaCode ?:""
        CPreferences.Companion.setEnvironment(applicationContext, environment)
        // Persists the email, the hashed password, the token, the current API base URL, the server
        // message and the remember-me choice before the menu is fetched.
        CPreferences.Companion.setLoginData(
                applicationContext,
                etEmail.etInput.text.toString(),
                encodedPassword,
                response.data?.token ?:"",
                CompanyPlus.instance.getApiBaseUrl(),
                response.status?.message ?:"",
                rememberMe.isChecked)

        getMenu()
    }

    /**
     * Sends the second-factor token, its type, the code the user typed and the Firebase token. Any
     * successful HTTP status goes to onOKLogin without checking for a token.
     */
    private fun authLogin(code: String, type: String, authCode: String) {
        if (isAuthLogin) {
            return
        }
        isAuthLogin = true
        spinnerView?.visibility = View.VISIBLE
        utils.hideSoftKeyboard(this@LoginActivity)

        val mAPIService = ApiUtils.get()
        mAPIService?.let {
            val authPassCall = it.authUserLogin(AuthUserRequest(
                    code, type, authCode,
                    CompanyPlus.instance.firebaseToken))
            authPassCall?.enqueue(object : Callback<LoginResponse?>{
                override fun onResponse(call: Call<LoginResponse?>,  response: Response<LoginResponse?>) {
                    spinnerView?.visibility = View.GONE
                    if(response.isSuccessful) {
                        onOKLogin(response.body())
                    } else {
                        toast(getString(R.string.login_error))
                    }
                    isAuthLogin = false
                }

                override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                    t.printStackTrace()
                    toast(getString(R.string.login_error))
                    spinnerView?.visibility = View.GONE
                    isAuthLogin = false
                }
            })
        }

    }

    /**
     * get cplus menu
     */
    private fun getMenu() {
        if (isCallingMenu) {
            return
        }
        isCallingMenu = true
        spinnerView?.visibility = View.VISIBLE
        // On success, MainActivity is opened and given the stored login message under
        // "main_activity_key" when that message is not empty. On failure, the saved login is
        // discarded and isCallingLogin is reset, which re-enables the login button.
        CompanyPlus.instance.getCPlusMenu(object : APIListener {
            override fun onAPIResponse(success: Boolean, response: Response<*>?) {
                if (success) {
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    val loginMsg = CPreferences.Companion.loginMSg
                    if (loginMsg.isNotEmpty()) {
                        intent.putExtra("main_activity_key", loginMsg)
                    }
                    goToScreen(intent)
                } else {
                    // On menu failure, stored data is cleared and the user stays on this screen,
                    // free to sign in again.
                    CPreferences.Companion.removeAllData(applicationContext)
                    isCallingLogin = false
                }

                spinnerView?.visibility = View.GONE
                isCallingMenu = false
            }
        })
    }
    /**
     * Unlike login, this request does not show the spinner, although both callbacks hide it. A
     * successful response with no message shows nothing to the user.
     */
    private fun recoverPassword() {
        if (isCallingRecover) {
            return
        }
        isCallingRecover = true

        val mAPIService = ApiUtils.get()
        mAPIService?.let {
            val recoverCall = it.passRecovery(UserLoginRequest(
                    etEmail.etInput.text.toString()))
            recoverCall?.enqueue(object : Callback<RecoverResponse?>{
                override fun onResponse(call: Call<RecoverResponse?>, response: Response<RecoverResponse?>) {
                    if (response.isSuccessful) {
                        val message = response.body()?.status?.message ?: ""
                        if (message.isNotEmpty()) {
                            toast(message)
                        }
                    } else {
                        toast(resources.getString(R.string.error_recover_password))
                    }
                    spinnerView?.visibility = View.GONE
                    isCallingRecover = false
                }

                override fun onFailure(call: Call<RecoverResponse?>, t: Throwable) {
                    t.printStackTrace()

                    // A failed recovery request clears stored preferences and shows no toast.
                    CPreferences.Companion.removeAllData(baseContext)
                    spinnerView?.visibility = View.GONE
                    isCallingRecover = false
                }
            })
        }

    }
    // endregion: [P] WS Requests methods


    // region: [P] Dialogs
    private fun showAreasDialog() {
        // The picker lists channel names in the order they are stored. Cancelling resets the field
        // to the bare "# " prefix. Choosing an item writes "# " plus that channel's name, which
        // the area getter later uppercases for matching.
        val areas = CompanyPlus.instance.mChannels
        if (areas.isEmpty()) {
            toast(getString(R.string.channels_not_available))
            return
        }

        val dialogItems = Array(areas.size) { areas[it].name }
        AlertDialog.Builder(this@LoginActivity)
                .setTitle(getString(R.string.areas))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    this.etArea.etInput.setText("# ")
                    dialog.dismiss()
                }
                .setItems(dialogItems) { dialog, index ->
                    val selectedName = dialogItems.getOrNull(index)
                    // The name is looked up again among the channels, ignoring case, and the field
                    // is left unchanged if nothing matches.
                    areas.firstOrNull {
                        it.name.equals(selectedName, true)
                    }?.let {
                        this.etArea.etInput.setText("# ${it.name}")
                    }
                    dialog.dismiss()
                }
                .create().show()
    }
    // endregion: [P] Dialogs
}
