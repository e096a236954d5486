/*
 * Carries a list of items as a JSON array, tagged with a Type and optional options. The factories
 * serialize positions or bitmaps with the shared Gson instance, and the getters parse data back
 * into typed lists. Nothing checks that a getter matches type; the caller picks the getter that
 * fits how data was produced.
 */
package ru.lorvabex.evotorhelpers.drivers.priceprinter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.google.gson.reflect.TypeToken

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.retrofit.Serializer

open class PrintJob(
    val type: Type,
    val data: JSONArray,
    val options: JSONObject? = null
) {
    /**
     * Tells a reader which getter fits data; Products and Uuids have no factory here, so those
     * jobs are built with the constructor.
     */
    enum class Type {
        Products,
        Positions,
        Uuids,
        Bitmaps,
    }

    companion object {
        fun fromPositions(positions: List<Position>): PrintJob {
            return PrintJob(
                Type.Positions,
                JSONArray(Serializer.GSON.toJson(positions))
            )
        }

        /**
         * Each bitmap is compressed to PNG, where the quality value is ignored because PNG is
         * lossless, and Base64-encoded; the list of strings becomes the JSON array.
         */
        fun fromBitmaps(bitmaps: List<Bitmap>): PrintJob {
            return PrintJob(
                Type.Bitmaps,
                JSONArray(
                    Serializer.GSON.toJson(
                        bitmaps.map {
                            ByteArrayOutputStream().use { byteStream ->
                                it.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
                                Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT)
                            }
                        }
                    )
                ),
            )
        }
    }

    fun getPositions(): List<Position> {
        // data.toString() turns the array back into JSON text, and the anonymous TypeToken keeps
        // the generic element type that Gson needs.
        return Serializer.GSON.fromJson<List<Position>>(
            data.toString(),
            object : TypeToken<List<Position>>() {}.type
        )
    }

    fun getProducts(): List<ProductItem.Product> {
        return Serializer.GSON.fromJson<List<ProductItem.Product>>(
            data.toString(),
            object : TypeToken<List<ProductItem.Product>>() {}.type
        )
    }

    fun getUuids(): List<String> {
        return Serializer.GSON.fromJson<List<String>>(
            data.toString(),
            object : TypeToken<List<String>>() {}.type
        )
    }

    /**
     * Reverses fromBitmaps: it parses the Base64 strings and decodes each PNG back into a Bitmap;
     * flag 0 is the same as Base64.DEFAULT.
     */
    fun getBitmaps(): List<Bitmap> {
        val imagesBase64 = Serializer.GSON.fromJson<List<String>>(
            data.toString(),
            object : TypeToken<List<String>>() {}.type
        )
        return imagesBase64.map {
            val decodedBytes = Base64.decode(it, 0)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
    }
}
