package pt.norvatra.companyplus.ws

import java.io.File
import java.io.IOException
import java.util.HashMap

import androidx.core.content.ContextCompat
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import pt.norvatra.companyplus.CompanyPlus

/**
 * Builds the API services and the headers they send. One OkHttp client, with its HTTP cache in
 * the app's cache folder, serves every base URL; the service for each base URL is built once.
 */
object ApiUtils {

    private const val HTTP_CACHE_DIR = "http_cache"
    private const val HTTP_CACHE_SIZE = 10L * 1024 * 1024

    private var client: OkHttpClient? = null
    private val services = HashMap<String, ApiRetrofitCalls>()

    @Synchronized
    private fun getClient(): OkHttpClient {
        return client ?: OkHttpClient.Builder()
            .cache(Cache(File(CompanyPlus.instance.cacheDir, HTTP_CACHE_DIR), HTTP_CACHE_SIZE))
            .build()
            .also { client = it }
    }

    /**
     * The service on the current API URL, or null while there is none.
     */
    fun get(): ApiRetrofitCalls? {
        return get(CompanyPlus.instance.getApiBaseUrl())
    }

    /**
     * Null when baseUrl is not an http(s) URL ending in "/" (the paths resolve under it).
     */
    @Synchronized
    fun get(baseUrl: String): ApiRetrofitCalls? {
        services[baseUrl]?.let { return it }
        val url = baseUrl.toHttpUrlOrNull() ?: return null
        if (!baseUrl.endsWith("/")) return null
        val service = Retrofit.Builder()
            .baseUrl(url)
            .client(getClient())
            // callbacks on the main thread, as Retrofit gives them on Android
            .callbackExecutor(ContextCompat.getMainExecutor(CompanyPlus.instance))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiRetrofitCalls::class.java)
        services[baseUrl] = service
        return service
    }

    /**
     * Every request carries DeviceOS and Language. showHmac adds Token, the session's token (the
     * worker's when one is signed in); saveToken adds FirebaseToken, the device's messaging token,
     * for the server to keep. Headers without a value are left out unless showNulls is set, which
     * sends them empty.
     */
    fun getHeaders(showHmac: Boolean, saveToken: Boolean, showNulls: Boolean): HashMap<String, String> {
        val app = CompanyPlus.instance
        val values = LinkedHashMap<String, String?>()
        values["DeviceOS"] = app.getSystem()
        values["Language"] = app.getCurrentLanguage()
        if (showHmac) values["Token"] = app.getToken()
        if (saveToken) values["FirebaseToken"] = app.firebaseToken
        val headers = HashMap<String, String>()
        for ((name, value) in values) {
            if (!value.isNullOrEmpty()) headers[name] = value
            else if (showNulls) headers[name] = ""
        }
        return headers
    }

    /**
     * Empties the HTTP cache and the other files the app keeps in its cache folder.
     */
    fun clearCache() {
        try {
            getClient().cache?.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        CompanyPlus.instance.cacheDir.listFiles()?.forEach {
            if (it.name != HTTP_CACHE_DIR) it.deleteRecursively()
        }
    }
}
