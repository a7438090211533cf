package pt.norvatra.companyplus

import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.stub.PortalStub
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.UserLoginRequest
import okhttp3.OkHttpClient
import java.io.File
import java.io.IOException

/**
 * The portal stub that the job tests run against: started once per test JVM on https://127.0.0.x (port 443,
 * the port the app's base URL implies; surefire makes this JVM's HTTPS clients trust it), and named by the
 * `companyplus.host` setting so the app's fixed hosts point at it. [reset] gives each test the seeded state
 * and points the setting at this stub.
 */
object StubHarness {
    val stub: PortalStub by lazy {
        val tls = File(System.getProperty("companyplus.stub.tls", "target/stub-tls"))
        // the first free loopback address, so that test JVMs running side by side each have their own stub
        (1..9).firstNotNullOf { i ->
            PortalStub("127.0.0.$i", tls).takeIf { runCatching { it.start(443) }.isSuccess }
        }
    }

    fun reset(): PortalStub {
        val app = RuntimeEnvironment.getApplication()
        // statics that outlive one test's application under Robolectric: the app's preferences, and Firebase's
        // default app, which FirebaseInitProvider makes at start on a device (Robolectric starts no providers)
        CPreferences.Companion.setPrefs(null)
        CPreferences.Companion.setEditor(null)
        CPreferences.Companion.get(app)
        FirebaseApp.initializeApp(app)
        // each Robolectric sandbox (e.g. another graphics mode) has its own stub: the setting names this one
        System.setProperty("companyplus.host", stub.base())
        return stub.also { it.reset() }
    }

    /**
     * Resets the stub and signs the seeded user [userId] in through the app's own login call, keeping the
     * session as the app does (channel and area, stored login data, base URL, user details), so later calls carry
     * its token.
     */
    fun signIn(userId: String): PortalStub {
        val stub = reset()
        val user = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
            .getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == userId }
        val app = CompanyPlus.instance
        // the channels as the splash screen loads them, and the user's area as the login screen picks it
        app.mChannels = ApiUtils.get(stub.base() + PortalStub.API)!!.getChannels().execute().body()!!.endpoints!!
        app.mChannel = app.mChannels.first()
        app.setupApiBaseUrl(app.mChannel)
        app.mBaseUrl = stub.base()
        CPreferences.Companion.setEnvironment(app, app.mChannel!!.areaCode)
        val email = user["email"].asString
        val hash = user["password"].asString
        val token = ApiUtils.get()!!.loginUser(UserLoginRequest(email, hash)).execute().body()!!.data!!.token
        CPreferences.Companion.setLoginData(app, email, hash, token, app.mApiUrl, "", true)
        app.baseUserDetails = ApiUtils.get()!!.getUserDetails(hashMapOf("Token" to token!!)).execute().body()!!.data!!.userDetails
        CPreferences.Companion.setUserDetails(app, app.baseUserDetails)
        return stub
    }

    /**
     * Storage as on a device: Robolectric keeps the public folders (Downloads) apart from the external storage
     * root, where the app's FileProvider paths point; and no FileProvider roots cached by an earlier test.
     */
    fun deviceStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs [block] with the app's requests to paths ending in [path] failing as on a lost network (no HTTP response). */
    fun <T> networkErrorOn(path: String, block: () -> T): T {
        val client = ApiUtils::class.java.getDeclaredField("client").apply { isAccessible = true }
        val services = ApiUtils::class.java.getDeclaredField("services").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        services.clear()
        client.set(null, OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.encodedPath.endsWith(path)) throw IOException("sem rede") else chain.proceed(chain.request())
        }.build())
        try {
            return block()
        } finally {
            services.clear()
            client.set(null, null)
        }
    }

    /** Runs the main looper (where the app's callbacks land) until [done] holds, or fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
