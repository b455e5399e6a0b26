/*
 * Sends a new service order and checks promo codes through the REST client, then reports each
 * outcome to the attached view. requestServiceApiCall turns every field of the request model into
 * a form-data text part keyed by its server name. It adds an optional card id and any image files
 * as extra parts, then enqueues one multipart call. Both methods show the loader before the call
 * and hide it in every callback. Each result then goes to a success handler, handleApiError or
 * apiFailure, and because view is read as nullable on each use, callbacks arriving after it is
 * detached do nothing.
 */
package com.elravik.customer.ui.home.customerdetail

import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.order.Order
import com.elravik.customer.webservices.models.promo.ValidatePromoCode
import com.elravik.utilities.PaymentType
import com.elravik.utilities.getApiError
import com.elravik.utilities.basearc.BasePresenterImpl
import com.elravik.utilities.constants.SUCCESS_CODE
import com.google.gson.Gson

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomerDetailPresenter:BasePresenterImpl<CustomerDetailContract.View>(),
    CustomerDetailContract.Presenter {

    /**
     * Fills two collections for a single requestService call: map holds one text part per field,
     * keyed by the exact name the server expects, and parts holds the image files.
     */
    override fun requestServiceApiCall(requestModel: ServiceRequestModel) {
        view?.showLoader(true)
        val parts = ArrayList<MultipartBody.Part>()
        val map = HashMap<String,RequestBody>()
        // Every field, whatever its type, is sent as the text of its toString(); a null field
        // would reach the server as the literal text "null", not as a missing field.
        val category_id = RequestBody.create(MultipartBody.FORM, requestModel.category_id.toString())
        map.put("category_id",category_id)
        val category_brand_id = RequestBody.create(MultipartBody.FORM, requestModel.category_brand_id.toString())
        map.put("category_brand_id",category_brand_id)
        val category_brand_product_id = RequestBody.create(MultipartBody.FORM, requestModel.category_brand_product_id.toString())
        map.put("category_brand_product_id",category_brand_product_id)
        val product_quantity = RequestBody.create(MultipartBody.FORM, requestModel.product_quantity.toString())
        map.put("product_quantity",product_quantity)
        val pickup_address = RequestBody.create(MultipartBody.FORM, requestModel.pickup_address.toString())
        map.put("pickup_address",pickup_address)
        val pickup_latitude = RequestBody.create(MultipartBody.FORM, requestModel.pickup_latitude.toString())
        map.put("pickup_latitude",pickup_latitude)
        val pickup_longitude = RequestBody.create(MultipartBody.FORM, requestModel.pickup_longitude.toString())
        map.put("pickup_longitude",pickup_longitude)
        val dropoff_address = RequestBody.create(MultipartBody.FORM, requestModel.dropoff_address.toString())
        map.put("dropoff_address",dropoff_address)
        val dropoff_latitude = RequestBody.create(MultipartBody.FORM, requestModel.dropoff_latitude.toString())
        map.put("dropoff_latitude",dropoff_latitude)
        val dropoff_longitude = RequestBody.create(MultipartBody.FORM, requestModel.dropoff_longitude.toString())
        map.put("dropoff_longitude",dropoff_longitude)
        val order_timings = RequestBody.create(MultipartBody.FORM, requestModel.order_timings.toString())
        map.put("order_timings",order_timings)
        val future = RequestBody.create(MultipartBody.FORM, requestModel.future.toString())
        map.put("future",future)
        val booking_type = RequestBody.create(MultipartBody.FORM, requestModel.booking_type.toString())
        map.put("booking_type",booking_type)
        val payment_type = RequestBody.create(MultipartBody.FORM, requestModel.payment_type.toString())
        map.put("payment_type",payment_type)
        val distance = RequestBody.create(MultipartBody.FORM, requestModel.distance.toString())
        map.put("distance",distance)
        val organisation_coupon_user_id = RequestBody.create(MultipartBody.FORM, requestModel.organisation_coupon_user_id.toString())
        map.put("organisation_coupon_user_id",organisation_coupon_user_id)
        val product_weight = RequestBody.create(MultipartBody.FORM, requestModel.product_weight.toString())
        map.put("product_weight",product_weight)
        val details = RequestBody.create(MultipartBody.FORM, requestModel.details.toString())
        map.put("details",details)
        val material_details = RequestBody.create(MultipartBody.FORM, requestModel.material_details.toString())
        map.put("material_details",material_details)
        val order_distance = RequestBody.create(MultipartBody.FORM, requestModel.order_distance.toString())
        map.put("order_distance",order_distance)
        val order_time = RequestBody.create(MultipartBody.FORM, requestModel.order_distance.toString())
        map.put("order_time",order_time)
        val pickup_person_name = RequestBody.create(MultipartBody.FORM, requestModel.pickup_person_name.toString())
        map.put("pickup_person_name",pickup_person_name)
        val pickup_person_phone = RequestBody.create(MultipartBody.FORM, requestModel.pickup_person_phone.toString())
        map.put("pickup_person_phone",pickup_person_phone)
        val invoice_number = RequestBody.create(MultipartBody.FORM, requestModel.invoice_number.toString())
        map.put("invoice_number",invoice_number)
        val delivery_person_name = RequestBody.create(MultipartBody.FORM, requestModel.delivery_person_name.toString())
        map.put("delivery_person_name",delivery_person_name)
        // The model's couponId is sent under the snake_case key coupon_id.
        val coupon_id = RequestBody.create(MultipartBody.FORM, requestModel.couponId.toString())
        map.put("coupon_id",coupon_id)
        val customer_name = RequestBody.create(MultipartBody.FORM, requestModel.customer_name.toString())
        map.put("customer_name",customer_name)
        val customer_last_name = RequestBody.create(MultipartBody.FORM, requestModel.customer_last_name.toString())
        map.put("customer_last_name",customer_last_name)
        val customer_phone_code = RequestBody.create(MultipartBody.FORM, requestModel.customer_phone_code.toString())
        map.put("customer_phone_code",customer_phone_code)
        val customer_phone_number = RequestBody.create(MultipartBody.FORM, requestModel.customer_phone_number.toString())
        map.put("customer_phone_number",customer_phone_number)
        val customer_passport = RequestBody.create(MultipartBody.FORM, requestModel.customer_passport.toString())
        map.put("customer_passport",customer_passport)
        val customer_email = RequestBody.create(MultipartBody.FORM, requestModel.customer_email.toString())
        map.put("customer_email",customer_email)
        val city_detail_id = RequestBody.create(MultipartBody.FORM, requestModel.city_detail_id.toString())
        map.put("city_detail_id",city_detail_id)
        val numOfcars = RequestBody.create(MultipartBody.FORM, requestModel.numOfcars.toString())
        map.put("numOfcars",numOfcars)
        // The extra stops go as one JSON array; the order returns them as ride_stops.
        val stops = RequestBody.create(MultipartBody.FORM, Gson().toJson(requestModel.stops))
        map.put("stops",stops)
        // card_id is added only when the payment type is PaymentType.CARD and the id is neither
        // null nor empty; in every other case the key is left out of the map entirely.
        if (requestModel.payment_type == PaymentType.CARD){
            if (!requestModel.card_id.isNullOrEmpty()){
                val card_id = RequestBody.create(MultipartBody.FORM, requestModel.card_id.toString())
                map.put("card_id",card_id)
            }
        }
        if (requestModel.images.isNotEmpty()){
            for (image in requestModel.images) {
                val file = File(image)
                // Each file is labelled image/jpeg whatever its real format, and OkHttp reads it
                // from disk only when the request body is written, so the path must still point to
                // a readable file when the call runs.
                val requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file)
                // All images share the part name order_images, so the server receives them as
                // repeated values of one field, each carrying the file's own name as its filename.
                val body = MultipartBody.Part.createFormData("order_images", file.name, requestFile)
                parts.add(body)
            }
        }
        // enqueue runs the call asynchronously; on Android, Retrofit delivers onResponse and
        // onFailure on the main thread, so the view can be updated directly.
        RestClient.get().requestService(map,parts).enqueue(object : Callback<ApiResponse<Order>> {
            override fun onResponse(call: Call<ApiResponse<Order>>?, response: Response<ApiResponse<Order>>?) {
                view?.showLoader(false)
                // Success needs two checks: a 2xx HTTP status and a body statusCode equal to
                // SUCCESS_CODE. A 2xx reply with any other statusCode goes to handleApiError with
                // the body's own code and message.
                if (response?.isSuccessful == true) {
                    if (response.body()?.statusCode == SUCCESS_CODE){
                        // result may be null and is passed on as is.
                        view?.onApiSuccess(response.body()?.result)
                    }
                    else {
                        view?.handleApiError(response.body()?.statusCode, response.body()?.msg)
                    }
                }
                else {
                    // For a non-2xx reply, the raw error body is read as a string and parsed by
                    // getApiError; its statusCode and msg reach the view through the same
                    // handleApiError path as an in-body error.
                    val errorModel = getApiError(
                        response?.errorBody()?.string())
                    view?.handleApiError(errorModel.statusCode,errorModel.msg)
                }
            }

            // Reached on network errors, timeouts or a body that cannot be converted; t is not
            // inspected, and the view only gets apiFailure after the loader is hidden.
            override fun onFailure(call: Call<ApiResponse<Order>>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFailure()
            }
        })

    }

    /**
     * Sends code, finalCharge and category_brand_id to the promo validation endpoint unchanged,
     * nulls included, and shows the loader until a callback arrives.
     */
    override fun validatePromoCode(code: String?, finalCharge: String?,category_brand_id: String?) {
        view?.showLoader(true)
        RestClient.get().validatePromoCode(code, finalCharge,category_brand_id).enqueue(object : Callback<ApiResponse<ValidatePromoCode>> {
            override fun onResponse(call: Call<ApiResponse<ValidatePromoCode>>?, response: Response<ApiResponse<ValidatePromoCode>>?) {
                view?.showLoader(false)
                // Only the HTTP status is checked here: any 2xx reply passes its result, possibly
                // null, to onValidateCouponApiSuccess without looking at the body's statusCode.
                if (response?.isSuccessful == true) {
                    view?.onValidateCouponApiSuccess(  response.body()?.result
                    )
                }
                else {
                    // Non-2xx replies are parsed from the error body by getApiError and reported
                    // through handleApiError, as in the order call.
                    val errorModel = getApiError(
                        response?.errorBody()?.string())
                    view?.handleApiError(errorModel.statusCode,errorModel.msg)
                }
            }

            // Transport or conversion failures hide the loader and report apiFailure, without
            // passing on any detail from t.
            override fun onFailure(call: Call<ApiResponse<ValidatePromoCode>>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFailure()
            }
        })

    }
}
