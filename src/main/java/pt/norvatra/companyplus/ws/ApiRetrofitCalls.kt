/*
 * Declares the Retrofit service for the app's backend. Each method maps to one GET or POST on a
 * path resolved against the base URL of the Retrofit instance that creates this interface. @Path
 * arguments fill placeholders, @Body objects go through that instance's converter, and each call
 * takes a header map that defaults to ApiUtils.getHeaders. The calls cover login and tokens, store
 * cars and pickup routes, notes, chats, insurance PDFs, evaluations and GPS movements. A returned
 * Call sends nothing until it is executed or enqueued, and it can run only once.
 */
package pt.norvatra.companyplus.ws

import okhttp3.RequestBody

import java.util.HashMap

import retrofit2.Call

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query

import pt.norvatra.companyplus.helpers.enums.ChatAttachment
import pt.norvatra.companyplus.ws.model.ChannelsResponse
import pt.norvatra.companyplus.ws.model.LoginResponse
import pt.norvatra.companyplus.ws.model.LogoutResponse
import pt.norvatra.companyplus.ws.model.MenuResponse
import pt.norvatra.companyplus.ws.model.RecoverResponse
import pt.norvatra.companyplus.ws.model.Status
import pt.norvatra.companyplus.ws.model.StatusResponse
import pt.norvatra.companyplus.ws.model.StoreWorkerRequest
import pt.norvatra.companyplus.ws.model.TokenResponse
import pt.norvatra.companyplus.ws.model.UserDetailsResponse
import pt.norvatra.companyplus.ws.model.car.AllAvailableCarsResponse
import pt.norvatra.companyplus.ws.model.chat.ChatCreateResponse
import pt.norvatra.companyplus.ws.model.chat.ChatRequest
import pt.norvatra.companyplus.ws.model.chat.ChatResponse
import pt.norvatra.companyplus.ws.model.chat.Message
import pt.norvatra.companyplus.ws.model.evaluation.EvaluationResponse
import pt.norvatra.companyplus.ws.model.evaluation.SubmitEvaluationRequest
import pt.norvatra.companyplus.ws.model.notes.NoteRequest
import pt.norvatra.companyplus.ws.model.notes.NotesResponse
import pt.norvatra.companyplus.ws.model.pdf.PDFResponse
import pt.norvatra.companyplus.ws.model.route.AllRoutesByCarIdResponse
import pt.norvatra.companyplus.ws.model.route.RoutesInReparationRequest

/**
 * Kotlin evaluates each default header map on the caller side at every call, before the proxy
 * runs. Passing an explicit map replaces the default headers rather than merging with them.
 */
interface ApiRetrofitCalls {
    /**
     * The getHeaders flags vary by endpoint, and the third is false in every default here. Login,
     * store login, auth login, password recovery and token renewal all use false, true, false.
     */
    @POST("users/login/")
    fun loginUser(@Body user: UserLoginRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, true, false)): Call<LoginResponse>

    @POST("users/login/store/")
    fun loginStoreWorker(@Body request: StoreWorkerRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, true, false)): Call<LoginResponse>

    @POST("users/login/auth/")
    fun authUserLogin(@Body request: AuthUserRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, true, false)): Call<LoginResponse>

    @POST("users/password-recovery")
    fun passRecovery(@Body request: UserLoginRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, true, false)): Call<RecoverResponse>

    /**
     * Logout uses true, false, false, the same set as most read-only calls such as getMenu.
     */
    @GET("users/logout")
    fun logoutUser(@HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<LogoutResponse>

    /**
     * getUserDetails and getChannels are the only calls whose defaults pass false for all three
     * flags.
     */
    @GET("users/token/detail/")
    fun getUserDetails(@HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, false, false)): Call<UserDetailsResponse>

    @GET("stores/{id}/")
    fun getStoreById(@Path("id") id: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<UserDetailsResponse>

    @GET("app/menu")
    fun getMenu(@HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<MenuResponse>

    @POST("users/renew-token")
    fun renewToken(@Body request: UserLoginRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, true, false)): Call<TokenResponse>

    @GET("stores/cars/all/")
    fun getAllAvailableCars(@HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<AllAvailableCarsResponse>

    /**
     * The Long id is written into the path as text, so id 42 requests stores/cars/42/route/.
     */
    @GET("stores/cars/{id}/route/")
    fun getAllRequestsByCarId(@Path("id") id: Long, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<AllRoutesByCarIdResponse>

    /**
     * These four pickup calls target the same ticket and differ only in the final state segment.
     * For example, id 7 here requests tickets/pickup/7/state/way_to_store/.
     */
    @GET("tickets/pickup/{id}/state/way_to_store/")
    fun notifyClientThatIsInStore(@Path("id") id: Long, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<StatusResponse>

    @GET("tickets/pickup/{id}/state/way_to_pickup/")
    fun notifyClientOfScheduledPickup(@Path("id") id: Long, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<StatusResponse>

    @GET("tickets/pickup/{id}/state/way_to_delivery/")
    fun notifyClientThatIsOnDelivery(@Path("id") id: Long, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<StatusResponse>

    @GET("tickets/pickup/{id}/state/delivered/")
    fun notifyClientThatIsDelivered(@Path("id") id: Long, @Query("archive") archive: Int, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<StatusResponse>

    /**
     * Instead of an id in the path, this call uses the fixed all segment and carries the affected
     * routes in the request body.
     */
    @POST("tickets/pickup/all/state/repairing/")
    fun notifyClientThatIsInReparation(@Body request: RoutesInReparationRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    @POST("notes/add/")
    fun addNote(@Body note: NoteRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    /**
     * Both segments are caller-supplied strings placed in order, so path car with id 3 requests
     * notes/get/car/3/.
     */
    @GET("notes/get/{path}/{id}/")
    fun allNotes(@Path("path") path: String, @Path("id") id: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<NotesResponse>

    @GET("notes/{id}/delete/")
    fun deleteNote(@Path("id") id: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    @POST("notes/{id}/edit/")
    fun editNote(@Path("id") id: String, @Body note: NoteRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    /**
     * value is inserted as text, so id 5 with value 1 requests notes/5/highlight/1/.
     */
    @GET("notes/{id}/highlight/{value}/")
    fun highlightNote(@Path("id") id: String, @Path("value") value: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    @GET("chat/{chatId}/")
    fun getChat(@Path("chatId") chatId: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<ChatResponse>

    @GET("chat/all/")
    fun getChats(@HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<ChatResponse>

    @POST("chat/new/")
    fun createChat(@Body request: ChatRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<ChatCreateResponse>

    /**
     * Archiving and reactivating a chat share the same path and differ only in the last segment,
     * archived or active.
     */
    @GET("chat/{chatId}/archived/")
    fun archiveChat(@Path("chatId") chatId: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<StatusResponse>

    @GET("chat/{chatId}/active/")
    fun unarchiveChat(@Path("chatId") chatId: String, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<StatusResponse>

    @POST("chat/{chatId}/send/")
    fun sendMsg(@Path("chatId") chatId: String, @Body msg: Message, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    /**
     * The ChatAttachment value is itself the body, so its form on the wire depends on the
     * converter registered with Retrofit.
     */
    @POST("chat/{chatId}/send/attachment/")
    fun sendChatAttachment(@Path("chatId") chatId: String, @Body attachment: ChatAttachment, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    /**
     * Like every path here, this has no leading slash and is resolved relative to the base URL in
     * use.
     */
    @GET("endpoints.php")
    fun getChannels(@HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(false, false, false)): Call<ChannelsResponse>

    /**
     * page is the last segment with no trailing slash, so page 2 requests
     * clients/insurances/all/2.
     */
    @GET("clients/insurances/all/{page}")
    fun getInsurancesByPage(@Path("page") page: Int, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<PDFResponse>

    /**
     * A RequestBody bypasses the converter and is sent as built, so the caller sets both its bytes
     * and its media type.
     */
    @POST("clients/insurances/{id}/pdf/upload/")
    fun uploadSignedInsurance(@Path("id") id: Int, @Body pdf: RequestBody, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<PDFResponse>

    @GET("clients/insurances/{id}/pdf/signed/")
    fun signInsurance(@Path("id") id: Int, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<PDFResponse>

    @GET("evaluations/{id}/")
    fun getEvaluationById(@Path("id") id: Int, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, false, false)): Call<EvaluationResponse>

    @POST("evaluations/{id}/answer/")
    fun submitEvaluation(@Path("id") id: Int, @Body answers: SubmitEvaluationRequest, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<StatusResponse>

    /**
     * Only the car id goes with this call because it has no body parameter. Its response is parsed
     * as Status rather than StatusResponse.
     */
    @POST("stores/cars/{id}/movements/register/")
    fun sendGPSMovements(@Path("id") id: Long, @HeaderMap headers: HashMap<String, String> = ApiUtils.getHeaders(true, true, false)): Call<Status>

}
