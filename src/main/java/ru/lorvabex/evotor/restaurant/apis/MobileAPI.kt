/*
 * Declares the Retrofit activation call, a POST of an ActivateRequest to the mobile API, and
 * builds one shared Retrofit instance that uses the common Gson serializer. Callers reach it
 * through API from a coroutine and check the Response themselves.
 */
package ru.lorvabex.evotor.restaurant.apis

import com.google.gson.Gson

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

import ru.lorvabex.evotor.restaurant.Constants
import ru.lorvabex.evotor.restaurant.data.net.ActivateRequest
import ru.lorvabex.evotor.restaurant.data.net.ActivateResponse
import ru.lorvabex.evotorhelpers.retrofit.Serializer

@Suppress("unused")
interface MobileAPI{

    @POST("activate")
    suspend fun activate(@Body request: ActivateRequest): Response<ActivateResponse>

    companion object{

        // Retrofit needs the trailing slash so that "activate" resolves to
        // .../api/mobile/activate.
        val BASE_URL = "${Constants.SERVER_ROOT}/api/mobile/"
        val GSON: Gson = Serializer.GSON

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(GSON))
            .build()

        val API: MobileAPI = retrofit.create(MobileAPI::class.java)
    }
}
