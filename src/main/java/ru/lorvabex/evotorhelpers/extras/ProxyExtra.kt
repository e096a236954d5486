/*
 * Wraps another app's ExtraKey inside an extra owned by appUuid, so the JSON holds both the
 * proxy's marker UUID and the wrapped key. fromExtraKey and fromPosition decode proxies,
 * discarding keys that fail to parse or lack the marker. sourceFromPosition then unwraps every
 * proxy on a position and decodes the wrapped keys of one app into a given BaseExtra subtype.
 */
package ru.lorvabex.evotorhelpers.extras

import com.google.gson.reflect.TypeToken
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.retrofit.Serializer

class ProxyExtra(appUuid: String, sourceExtra: ExtraKey) : BaseExtra(appUuid) {
    companion object {
        private const val MAGIC_UUID = "1f0fb9fb-cd44-46ff-8da6-3867f682009e"

        fun fromExtraKey(extraKey: ExtraKey): ProxyExtra? {
            try {
                val ret: ProxyExtra? = Serializer.GSON.fromJson<ProxyExtra>(
                    extraKey.identity,
                    object : TypeToken<ProxyExtra>() {}.type
                )
                return if (ret?._uuid == MAGIC_UUID) ret else null
            } catch (e: Exception) {
            }

            return null
        }

        fun fromPosition(position: Position, appUuid: String? = null): List<ProxyExtra> {
            return position.extraKeys
                ?.filter { appUuid == null || it.appId == appUuid }
                ?.mapNotNull {
                    try {
                        val ret = Serializer.GSON.fromJson<ProxyExtra>(
                            it.identity,
                            object : TypeToken<ProxyExtra>() {}.type
                        )
                        return@mapNotNull if (ret?._uuid == MAGIC_UUID) ret else null
                    } catch (e: Exception) {
                        return@mapNotNull null
                    }
                } ?: emptyList()
        }

        /**
         * Reads proxies from all apps, filters by the wrapped key's appId, and keeps only results
         * whose validate returns true; a wrapped identity that fails to parse throws here, unlike
         * in fromPosition.
         */
        inline fun <reified T : BaseExtra> sourceFromPosition(position: Position, appUuid: String): List<T> {
            return fromPosition(position)
                .map { it.sourceExtra }
                .filter { it.appId == appUuid }
                .map { Serializer.GSON.fromJson<T>(it.identity, object : TypeToken<T>() {}.type) }
                .filter { it.validate() }
        }
    }

    private val _uuid: String = MAGIC_UUID

    // An already proxied extra is unwrapped so proxies never nest
    val sourceExtra: ExtraKey = fromExtraKey(sourceExtra)?.sourceExtra ?: sourceExtra
}
