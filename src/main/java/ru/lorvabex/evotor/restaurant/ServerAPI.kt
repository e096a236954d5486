/*
 * Declares the Retrofit interface for the device endpoints under the server root, and keeps one
 * shared instance of it in the companion. Callers go through API, which is created on first use
 * and then cached. Changing useOnlyIPv4 replaces the cached instance with one made by buildApi, so
 * later reads of API use the new DNS setting.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import ru.lorvabex.evotor.restaurant.data.ActivityOnlineModeRequest
import ru.lorvabex.evotor.restaurant.data.cloud.DataResponse
import ru.lorvabex.evotor.restaurant.data.net.UpdateExternalOrderRequest
import ru.lorvabex.evotor.restaurant.helpers.DnsV4Selector
import ru.lorvabex.evotor.restaurant.modules.extorders.domain.ExtOrder
import ru.lorvabex.evotorhelpers.retrofit.Serializer

interface ServerAPI {

    @GET("data")
    suspend fun getData() : Response<DataResponse>

    /**
     * Unlike the suspend calls, this returns a Call that the caller must execute or enqueue
     * itself.
     */
    @POST("data")
    fun activateOnlineMode(@Body migrateRequest: ActivityOnlineModeRequest): Call<DataResponse>

    @GET("order")
    suspend fun getExternalOrders(@Query("sinceGmt") sinceGmt: String): Response<List<ExtOrder>>

    /**
     * Because the return type is the body and not a Response, Retrofit throws an HttpException
     * here on a non-2xx reply.
     */
    @PATCH("order/{uuidOrder}")
    suspend fun updateStateExternalOrder(@Path("uuidOrder") uuidOrder: String, @Body request: UpdateExternalOrderRequest): ResponseBody

    companion object {
        private var api: ServerAPI? = null

        var useOnlyIPv4: Boolean = false
            set(value) {
                // The client is rebuilt only on a real change. The field starts as false, so
                // setting false before any true does nothing.
                if (field != value) {
                    api = buildApi(value)
                    field = value
                }
            }

        /**
         * Retrofit needs the trailing slash so that relative paths such as "data" resolve to
         * .../api/device/data.
         */
        val BASE_URL: String = "${Constants.SERVER_ROOT}/api/device/"
        val GSON: Gson = Serializer.GSON
        val retrofit: Retrofit = Retrofit.Builder().baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(GSON)).build()

        val API: ServerAPI
            get() = api ?: retrofit.create(ServerAPI::class.java).also { api = it }

        private fun buildApi(useOnlyIP4: Boolean): ServerAPI {
            val builder = Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(GSON))
            // When true, requests go through an OkHttpClient with DnsV4Selector; otherwise
            // Retrofit's default client is used.
            if (useOnlyIP4) {
                builder.client(OkHttpClient.Builder().dns(DnsV4Selector()).build())
            }
            return builder.build().create(ServerAPI::class.java)
        }
    }
}
