/*
 * Declares the server's endpoints for Retrofit. Each method builds an unsent Call, which the
 * caller runs with enqueue or execute. Paths are relative, so they resolve against the base URL of
 * the Retrofit instance that created the service. Most replies are wrapped in ApiResponse, while
 * logout, places and getRoadPoints return their bodies unwrapped. Form-encoded methods send plain
 * string fields, and multipart ones send RequestBody parts so files can go with text.
 */
package com.elravik.customer.webservices

import com.elravik.customer.webservices.models.SendOtp
import com.elravik.customer.webservices.models.etokens.ETokensModel
import com.elravik.customer.webservices.models.homeapi.ServiceDetails
import com.elravik.customer.webservices.models.nearestroad.RoadPoints
import com.elravik.customer.webservices.models.order.Order
import com.elravik.customer.webservices.models.paymentdetails.PaymentDetail
import com.elravik.customer.webservices.models.placessearch.PlaceModel
import com.elravik.customer.webservices.models.promo.Coupons
import com.elravik.customer.webservices.models.promo.ValidatePromoCode
import com.elravik.utilities.webservices.models.AppDetail
import com.elravik.utilities.webservices.models.DropOffLocationDetail
import com.elravik.utilities.webservices.models.LoginModel
import com.elravik.utilities.webservices.models.Service
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The server's REST calls. Every request carries the access_token header (see RestClient).
 */
interface ApiService {

    /**
     * Each map entry becomes one form field.
     */
    @FormUrlEncoded
    @POST("api/user/sendOtp")
    fun sendOtp(@FieldMap map: Map<String, String>): Call<ApiResponse<SendOtp>>

    @FormUrlEncoded
    @POST("api/user/verifyOtp")
    fun verifyOtp(@FieldMap map: HashMap<String, String>): Call<ApiResponse<AppDetail>>

    /**
     * Each key is the part name, and its RequestBody carries that part's content and content type.
     */
    @Multipart
    @POST("api/user/addName")
    fun addName(@PartMap nmap: HashMap<String, RequestBody>): Call<ApiResponse<AppDetail>>

    @Multipart
    @POST("api/user/acceptTermCondition")
    fun acceptTermCondition(@PartMap nmap: HashMap<String, RequestBody>): Call<ApiResponse<AppDetail>>

    @Multipart
    @POST("api/user/updateProfile")
    fun updateProfile(@PartMap map: HashMap<String, RequestBody>): Call<ApiResponse<AppDetail>>

    @FormUrlEncoded
    @POST("api/user/updateData")
    fun updateData(@FieldMap map: HashMap<String, String>): Call<ApiResponse<LoginModel>>

    @FormUrlEncoded
    @POST("api/user/updateSettings")
    fun updateSettings(
        @Field("language_id") languageId: String,
        @Field("notifications") notificationFlag: String
    ): Call<ApiResponse<Any>>

    @GET("api/user/supportList")
    fun supportList(): Call<ApiResponse<ArrayList<Service>>>

    /**
     * Call<Any> lets Gson read the body into generic maps and lists without a model class.
     */
    @POST("api/user/logout")
    fun logout(): Call<Any>

    @GET("api/service/home")
    fun homeApi(@QueryMap map: HashMap<String, String>): Call<ApiResponse<ServiceDetails>>

    @Multipart
    @POST("api/service/request")
    fun requestService(
        @PartMap map: HashMap<String, RequestBody>,
        @Part parts: List<MultipartBody.Part>
    ): Call<ApiResponse<Order>>

    @FormUrlEncoded
    @POST("api/service/validatePromoCode")
    fun validatePromoCode(
        @Field("code") code: String?,
        @Field("final_charge") finalCharge: String?,
        @Field("category_brand_id") category_brand_id: String?
    ): Call<ApiResponse<ValidatePromoCode>>

    /**
     * This property getter is annotated as a request. Each read calls the getter and returns a new
     * Call, so a Call runs only once, but the property can be read again for a fresh one.
     */
    @get:GET("api/service/promoCodes")
    val promoCodeList: Call<ApiResponse<Coupons>>

    @GET("api/service/onGoingOrders")
    fun onGoingOrders(): Call<ApiResponse<List<Order>>>

    @FormUrlEncoded
    @POST("api/service/cancel")
    fun cancelOrder(@FieldMap map: HashMap<String, String>): Call<ApiResponse<Any>>

    @GET("api/service/bookings")
    fun bookings(
        @Query("type") type: String,
        @Query("skip") skip: Int,
        @Query("take") take: Int
    ): Call<ApiResponse<ArrayList<Order>>>

    @FormUrlEncoded
    @POST("api/service/rate")
    fun rateOrder(@FieldMap map: HashMap<String, String>): Call<ApiResponse<Any>>

    @GET("api/service/transferCities")
    fun transferCities(): Call<ApiResponse<List<DropOffLocationDetail>>>

    @GET("api/etokens/list")
    fun eTokens(@QueryMap map: Map<String, String>): Call<ApiResponse<ETokensModel>>

    @FormUrlEncoded
    @POST("api/etokens/buy")
    fun buyETokens(@Field("organisation_coupon_id") tokenId: String?): Call<ApiResponse<Any>>

    @GET("api/etokens/paymentDetails")
    fun paymentDetails(@Query("category_brand_id") categoryBrandId: String): Call<ApiResponse<PaymentDetail>>

    @FormUrlEncoded
    @POST("api/etokens/confirmOrder")
    fun confirmETokenOrder(
        @Field("order_id") orderId: Long,
        @Field("status") status: String
    ): Call<ApiResponse<Any>>

    @GET("places/v1/autosuggest")
    fun places(
        @Query("app_id") id: String,
        @Query("app_code") appcode: String,
        @Query("q") query: String
    ): Call<PlaceModel>

    /**
     * A null key is left out of the query string. The reply is read as RoadPoints directly, not as
     * ApiResponse.
     */
    @GET("roads/v1/nearestRoads")
    fun getRoadPoints(@Query("points") path: String, @Query("key") key: String?): Call<RoadPoints>
}
