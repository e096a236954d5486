/*
 * Stores position flags as the Gson JSON of the whole object in an ExtraKey identity. fromPosition
 * reverses this, keeping only keys that parse and carry the fixed marker UUID, so unrelated extras
 * are skipped. Each instance gets a random change UUID that alone decides equality.
 */
package ru.lorvabex.evotorhelpers.extras

import com.google.gson.reflect.TypeToken
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import java.util.UUID

class ProgrammaticPositionExtra(
    val appUuid: String,
    val ignoreDiscounts: Boolean = true,
    val ignoreActivities: Boolean = true,
    val overrideEdits: Boolean = false
) {

    companion object {
        private const val MAGIC_UUID = "9a3aefd6-137d-4a33-9557-12b251f1f3a1"

        /**
         * A null appUuid reads keys from every app; a position with no extra keys yields an empty
         * list, and parse failures are dropped silently.
         */
        fun fromPosition(position: Position, appUuid: String? = null): List<ProgrammaticPositionExtra> {
            return position.extraKeys
                ?.filter { appUuid == null || it.appId == appUuid }
                ?.mapNotNull {
                    try {
                        val ret = Serializer.GSON.fromJson<ProgrammaticPositionExtra>(
                            it.identity,
                            object : TypeToken<ProgrammaticPositionExtra>() {}.type
                        )
                        return@mapNotNull if (ret?._uuid == MAGIC_UUID) ret else null
                    } catch (e: Exception) {
                    }
                    return@mapNotNull null
                } ?: emptyList()
        }
    }

    private val _uuid: String = MAGIC_UUID

    private val _changeUuid: String = UUID.randomUUID().toString()

    fun toExtraKey() = ExtraKey(Serializer.GSON.toJson(this), appUuid, null)

    override fun equals(other: Any?): Boolean {
        if (other !is ProgrammaticPositionExtra) {
            return false
        }

        // Flags and appUuid are ignored: two extras decoded from the same JSON are equal, while
        // separately built ones differ even with equal flags.
        return _changeUuid == other._changeUuid
    }

    override fun hashCode(): Int {
        return _changeUuid.hashCode()
    }
}
