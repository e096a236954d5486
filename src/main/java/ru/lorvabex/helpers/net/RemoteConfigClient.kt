/*
 * Fetches key-value settings for one package and build number from a JSON endpoint through
 * Retrofit and Gson, and returns them as a map. getConfig() runs the call synchronously on the
 * calling thread, so it can block up to the OkHttp connect and read timeouts. A 404 means there is
 * no configuration and gives an empty map. Other error statuses go to CommonHandler.throwIfError.
 */
package ru.lorvabex.helpers.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

import ru.lorvabex.helpers.retrofit.CommonHandler
import ru.lorvabex.helpers.retrofit.Serializer

class RemoteConfigClient(
    private val baseUrl: String,
    private val packageName: String,
    private val buildNumber: Int
) {

    private val GSON = Serializer.GSON

    private val client = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(GSON))
        .client(client)
        .build()

    private val api = retrofit.create(API::class.java)

    private class Item(
        val name: String,
        val value: String?
    ) {
        // Items compare by name only, so when Gson fills the Set, a later entry with an
        // already-seen name is dropped as a duplicate.
        override fun equals(other: Any?): Boolean {
            return if (other is Item) {
                name == other.name
            } else false
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }
    }

    private interface API {
        @GET("api/device/config")
        fun getConfig(@Query("packageName") packageName: String, @Query("buildNumber") buildNumber: Int): Call<Set<Item>>
    }

    fun getConfig(): Map<String, String?> {
        api.getConfig(packageName, buildNumber).execute().run {
            if (code() == 404) {
                return mapOf()
            } else {
                CommonHandler.throwIfError(this)
                // A missing body also gives an empty map, while a null value stays in the map
                // under its name.
                return body()?.run {
                    associate { it.name to it.value }
                } ?: mapOf()
            }
        }
    }

    companion object {
        const val API_HOST = "api.host"
    }
}
