/*
 * Declares Retrofit calls to create a QR payment, read its status and delete it by request id,
 * each answered with a PaymentStatusResponse. The companion's init block builds one OkHttp client,
 * one Retrofit instance and the API proxy before API is first used. Every request passes through
 * an interceptor that adds an Authorization header from AUTHORIZATION, but only on the Play
 * version. AUTHORIZATION is read on each request, so setting it later changes the calls that
 * follow.
 */
package ru.lorvabex.evotor.restaurant.apis

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

import ru.lorvabex.evotor.restaurant.Constants
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentRequest
import ru.lorvabex.evotor.restaurant.qrpayment.PaymentStatusResponse

interface PaymentAPI {

    /**
     * "." resolves to the base URL itself, so a new payment is posted to .../api/payment/.
     */
    @POST(".")
    suspend fun create(@Body paymentRequest: PaymentRequest): Response<PaymentStatusResponse>

    @GET("{requestId}")
    suspend fun getStatus(@Path("requestId") requestId: String): Response<PaymentStatusResponse>

    @DELETE("{requestId}")
    suspend fun delete(@Path("requestId") requestId: String): Response<PaymentStatusResponse>

    companion object {

        val BASE_URL = "${Constants.SERVER_ROOT}/api/payment/"

        //заголовок Authorization, отправляется только в плей версии Эвотора
        var AUTHORIZATION: String? = null

        val client: OkHttpClient

        val retrofit: Retrofit

        val API: PaymentAPI

        init {

            val clientBuilder = OkHttpClient.Builder()
                .apply {
                    addInterceptor {
                        // Runs once per request. When the version check fails or AUTHORIZATION is
                        // null, the request goes out unchanged.
                        val request = it.request()
                        val builder = request.newBuilder()
                        if (SettingsHelper.isPlayVersion())
                            AUTHORIZATION?.let { auth -> builder.addHeader("Authorization", auth) }

                        it.proceed(builder.build())
                    }
                    // A response may take up to 60 seconds to arrive, while a connection attempt
                    // fails after 15 seconds.
                    readTimeout(60L, TimeUnit.SECONDS)
                    connectTimeout(15L, TimeUnit.SECONDS)
                }

            client = clientBuilder.build()

            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(ServerAPI.GSON))
                .client(client)
                .build()

            API = retrofit.create(PaymentAPI::class.java)
        }
    }
}
