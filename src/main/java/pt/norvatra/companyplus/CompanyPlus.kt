/*
 * Holds the app's process-wide state: fixed feature switches and environment constants in the
 * companion, plus the current API URL, loaded menu, channel list, selected channel, theme colours
 * and user details. onCreate publishes the instance, initialises preferences and, when remember-me
 * is set, restores the stored API URL and user details. setupApiBaseUrl later replaces the API URL
 * from a chosen endpoint, and getCPlusMenu fills the menu and base URL asynchronously. Colours use
 * 0 as "unset", are filled by handleBaseColors, and are cleared with the other login state by
 * releaseLoggedVarsData.
 */
package pt.norvatra.companyplus

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import pt.norvatra.companyplus.activities.BaseActivity
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.Shortcut
import pt.norvatra.companyplus.helpers.firebase.FirebaseHelper
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.Endpoint
import pt.norvatra.companyplus.ws.model.MenuEntry
import pt.norvatra.companyplus.ws.model.MenuResponse
import pt.norvatra.companyplus.ws.model.UserDetails
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class CompanyPlus : Application() {

    companion object {
        /**
         * Assigned at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CompanyPlus
        val MODE: EnvType = EnvType.PROD

        const val AUTO_LOGIN_FILL = false

        const val ENABLE_VERTICAL_MENU_DISPLAY = true
        const val ENABLE_NOTES_SCREEN = true
        const val ENABLE_WEBVIEW_JAVASCRIPT = true
        const val SSL_HANDLE_FORCE = false
        const val CHECKER_URL = "https://google.com"
        //Environment
        const val DEMO_URL = "https://portal.example"

        const val API_MID_POINT = "/app/api/v1/"

        const val SHOW_AREAS_LOGIN_SCREEN = false
        const val ENABLE_MENU_SETTINGS_BUTTON = true
        const val ENABLE_MENU_NOTIFICATIONS_BUTTON = true
        const val ENABLE_MENU_CHAT_BUTTON = false
        const val ENABLE_MENU_QR_CODE_BUTTON = true
        const val ENABLE_MENU_OPEN_QUIZ = false
        const val ENABLE_MENU_DELIVERIES_AND_PICKUPS_BUTTON = false
        const val ENABLE_MENU_INSURANCES = true
        /**
         * Evaluated on every read from MODE, so while MODE is PROD this is false.
         */
        val DEV_MODE: Boolean get() = MODE == EnvType.DEV
    }

    enum class EnvType { DEV, PROD }

    private val tag: String = CompanyPlus::class.java.simpleName

    var mBaseUrl: String? = null
    /**
     * Empty until restored in onCreate or set by setupApiBaseUrl; origin and originHost are
     * derived from it.
     */
    var mApiUrl: String = ""

    var mMenu: List<MenuEntry> = emptyList()

    /**
     * 0 means not yet resolved, so a colour whose int value is exactly 0 cannot be told apart from
     * "unset".
     */
    private var primary : Int = 0
    private var secondary : Int = 0

    var baseUserDetails : UserDetails? = null

    var mChannel : Endpoint? = null
    var mChannels : List<Endpoint> = emptyList()

    var shortcut: Shortcut? = null

    fun getApiBaseUrl() : String {
        return mApiUrl
    }

    val appVersion get() = "1.0.18 (40)"

    /**
     * If ApiUtils.get() or getMenu() yields null, nothing is enqueued and the listener is never
     * called. Otherwise the callback arrives later: mMenu and mBaseUrl change only when the
     * response carries a non-empty menu, so earlier values survive failed or empty responses.
     */
    fun getCPlusMenu(listener: BaseActivity.APIListener? = null) {
        ApiUtils.get()?.getMenu()?.let {
            it.enqueue(object : Callback<MenuResponse?> {
                override fun onFailure(call: Call<MenuResponse?>, t: Throwable) {
                    t.printStackTrace()
                    if(listener != null) {
                        listener.onAPIResponse(false,null)
                    }
                }
                override fun onResponse(call: Call<MenuResponse?>, response: Response<MenuResponse?>) {
                    try {
                        if (response.isSuccessful) {
                            val body = response.body()
                            val data = body?.data
                            if (data != null && data.menu != null) {
                                val menu = data.menu
                                if(menu!=null && menu.isNotEmpty()) {
                                    // A missing baseUrl is stored as an empty string, not null,
                                    // and is then left unparsed.
                                    val baseUrl = data.baseUrl ?: ""
                                    mBaseUrl = baseUrl
                                    if (baseUrl.isNotEmpty()) {
                                        val uri: Uri = baseUrl.toUri()
                                        mBaseUrl = uri.scheme + "://" + uri.host
                                    }
                                    mMenu = data.menu ?: emptyList()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Called after every response, even when parsing threw or the menu was empty,
                    // so the listener must check the data itself.
                    if(listener != null){
                        listener.onAPIResponse(response.isSuccessful,response)
                    }
                }
            })
        }

    }

    fun getCurrentLanguage(): String {
        return try {
            CPreferences.Companion.getAppLanguage(applicationContext)
        }catch (e: Exception){
            e.printStackTrace()
            Locale.getDefault().language.lowercase()
        }
    }

    /**
     * Returns the name of the first channel whose areaCode matches the key ignoring case; a null
     * or blank key, no match, or a null name all give "".
     */
    fun getEnvironmentNameByKey(key : String?) : String {
        if (mChannels.isNotEmpty()) {
            mChannels.forEach {
                if(key != null && key.isNotEmpty() && key.isNotBlank()) {
                    if(it.areaCode.equals(key,true)) {
                        return it.name ?: ""
                    }
                }
            }
        }
        return ""
    }

    val firebaseToken : String? get() = CPreferences.Companion.getFirebaseToken()

    val origin : String get() {
        return getApiBaseUrl().toUri().let { uri ->
            "${uri.scheme}://${uri.host}"
        }
    }

    val originHost : String get() {
        return getApiBaseUrl().toUri().run {
            host ?: ""
        }
    }

    /**
     * Prefers the colour resolved by handleBaseColors, otherwise reads colorPrimary from
     * resources; if that lookup throws, the unset value 0 is returned.
     */
    val primaryColor : Int get() {
        return try {
            if (primary != 0) {
                primary
            } else {
                ResourcesCompat.getColor(
                    applicationContext.resources,
                    R.color.colorPrimary,
                    applicationContext.theme
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return primary
        }
    }

    val rememberMe : Boolean get() {
        return CPreferences.Companion.rememberMe(applicationContext)
    }

    /**
     * The resource fallback here is colorAccent, while handleBaseColors fills secondary from
     * colorPrimaryDark, so the result depends on whether handleBaseColors has run.
     */
    val secondaryColor : Int get() {
        return try {
            if (secondary != 0) {
                secondary
            } else {
                ResourcesCompat.getColor(
                    applicationContext.resources,
                    R.color.colorAccent,
                    applicationContext.theme
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
             secondary
        }
    }

    fun getSystem() : String {
        return try {
            // Produces a string such as "33 - device - model - product" from the SDK level and
            // build fields.
            String.format("%s - %s - %s - %s", Build.VERSION.SDK_INT, Build.DEVICE, Build.MODEL,
                Build.PRODUCT)
        } catch (e: java.lang.Exception) {
            Log.e("system",e.message.toString(), e)
            ""
        }
    }

    fun getToken() : String {
        // A non-empty worker session token takes precedence over the regular session token.
        val workerSessionToken = CPreferences.Companion.getWorkerSessionToken()
        return if(workerSessionToken.isNotEmpty()) {
            workerSessionToken
        }else{
            CPreferences.Companion.getSessionToken()
        }
    }

    /**
     * For a store user this returns the stored worker details, which may be null; the URL getters
     * below then fall back to the base user's details.
     */
    fun getUserDetails() : UserDetails? {
        val userStoreDetails = CPreferences.Companion.getWorkerUserDetails()
        return if(baseUserDetails?.isStore() == true) {
            userStoreDetails
        } else{
            baseUserDetails
        }
    }

    fun getUsrAlertsURL(): String {
        return getUserDetails()?.getAlertsUrl() ?: baseUserDetails?.getAlertsUrl()?: ""
    }

    fun getUsrConfigsURL(): String {
        return getUserDetails()?.getConfigsUrl() ?: baseUserDetails?.getConfigsUrl()?: ""
    }

    /**
     * For a store user with stored worker details, both emails are joined, for example base "a"
     * and worker "b" give "a -> b"; with an empty base email only "b" remains.
     */
    fun getUsrEmail(): String {
        val userStoreDetails = CPreferences.Companion.getWorkerUserDetails()
        var usrEmail = baseUserDetails?.email ?: ""
        if(baseUserDetails?.isStore() == true && userStoreDetails != null) {
            if(usrEmail.isNotEmpty()){
                usrEmail += " -> "
            }
            usrEmail += userStoreDetails.email ?: ""

        }
        return usrEmail
    }

    /**
     * Builds the same "base -> worker" form as getUsrEmail, using names.
     */
    fun getUsrName(): String {
        val userStoreDetails = CPreferences.Companion.getWorkerUserDetails()
        var usrName = baseUserDetails?.name ?: ""
        if(baseUserDetails?.isStore() == true && userStoreDetails != null) {
            if(usrName.isNotEmpty()){
                usrName += " -> "
            }
            usrName += userStoreDetails.name ?: ""

        }
        return usrName
    }

    fun getUsrProfileUrl() : String {
        return getUserDetails()?.getProfileUrl() ?: baseUserDetails?.getProfileUrl()?: ""
    }

    /**
     * Resource defaults are applied only while a colour is 0, so they apply once until
     * releaseLoggedVarsData resets them. The channel's colours are applied on every call and
     * override them. Color.parseColor throws IllegalArgumentException on a malformed string, and
     * nothing here catches it.
     */
    fun handleBaseColors(context: Context) {
        if(primary == 0) {
            primary = ResourcesCompat.getColor(
                context.resources,
                R.color.colorPrimary,
                context.theme
            )
        }
        if(secondary == 0) {
            secondary = ResourcesCompat.getColor(
                context.resources,
                R.color.colorPrimaryDark,
                context.theme
            )
        }
        var bPrimary = ""
        var bSecondary = ""
        val cPColors = mChannel?.colors
        if(cPColors != null) {
            bPrimary = cPColors.primary ?: ""
            bSecondary = cPColors.secundary ?: ""
            if(bPrimary.isNotEmpty()) {
                primary = Color.parseColor(bPrimary)
            }
            if(bSecondary.isNotEmpty()) {
                secondary = Color.parseColor(bSecondary)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CPreferences.Companion.get(applicationContext)
        // Below API 33, where notifications need no runtime permission, notification setup runs
        // here and the permission request is turned off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            FirebaseHelper.INSTANCE.setup(applicationContext)
            CPreferences.Companion.disableRequestNotificationPermission(applicationContext)
        }
        // Restores a remembered session: mApiUrl keeps the full stored environment, while mBaseUrl
        // is cut down to scheme and host.
        if(rememberMe) {
            mApiUrl = CPreferences.Companion.getEnvironment().let {
                mBaseUrl = it
                if (it.isNotEmpty()) {
                    val uri: Uri = it.toUri()
                    mBaseUrl = uri.scheme + "://" + uri.host
                }
                it
            }
            baseUserDetails = CPreferences.Companion.getUserDetails()
        }
    }

    /**
     * Clears only per-login state; mApiUrl, mBaseUrl, mChannels and shortcut are kept.
     */
    fun releaseLoggedVarsData() {
        mMenu = emptyList()
        baseUserDetails = null
        mChannel = null
        primary  = 0
        secondary  = 0
    }

    /**
     * Joins environment, the first listed version and a trailing slash, for example environment
     * "E" with versions ["v2","v1"] gives "Ev2/". If either the environment or the version list is
     * missing, mApiUrl is left unchanged.
     */
    fun setupApiBaseUrl(endpoint: Endpoint?){
        val environment: String = endpoint?.environment ?: ""
        var currentVersion: String? = ""
        val versions: List<String> = endpoint?.versions ?: emptyList()
        if (environment.isNotEmpty() && versions.isNotEmpty()) {
            currentVersion = environment + versions.first() + "/"
        }
        if (currentVersion?.isNotEmpty() == true) {
            mApiUrl = currentVersion
        }

    }
}
