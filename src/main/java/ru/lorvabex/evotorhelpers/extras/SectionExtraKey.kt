/*
 * Attaches a taxation section to a position as an extra under a fixed app UUID, serialized with
 * Gson. fromPosition looks first at the position's own keys, then at keys wrapped in proxies,
 * returning the first that decodes and passes validate, or null.
 */
package ru.lorvabex.evotorhelpers.extras

import com.google.gson.reflect.TypeToken
import ru.evotor.framework.receipt.ExtraKey
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.TaxationSystem
import ru.lorvabex.evotorhelpers.retrofit.Serializer

class SectionExtraKey(
    val section: Section
) : BaseExtra(APP_UUID) {
    companion object {
        private const val APP_UUID = "4c64a16f-c006-4a65-a4c6-eff23ac079e9"
        const val MAGIC_UUID = "5a019105-aeda-44c3-aa67-e31ada47d811"

        private fun from(extraKey: ExtraKey): SectionExtraKey? {
            return try {
                val ret: SectionExtraKey? = Serializer.GSON.fromJson<SectionExtraKey>(
                    extraKey.identity,
                    object : TypeToken<SectionExtraKey>() {}.type
                )
                if (ret?.validate() == true) ret else null
            } catch (e: Exception) {
                null
            }
        }

        fun fromPosition(position: Position): SectionExtraKey? {
            // A direct key qualifies by the fixed appId or, from any app, by an identity
            // containing the marker text.
            position.extraKeys?.let { extraKeys ->
                extraKeys.filter { it.appId == APP_UUID || it.identity?.contains(MAGIC_UUID) == true }
                    .forEach {
                        from(it)?.let { return it }
                    }
            }

            ProxyExtra.sourceFromPosition<SectionExtraKey>(position, APP_UUID).let {
                if (it.isEmpty()) {
                    return null
                }

                return it.first()
            }
        }
    }

    class Section(
        val uuid: String,
        val name: String,
        val taxationSystem: TaxationSystem
    )

    private val _uuid: String = MAGIC_UUID

    override fun validate(): Boolean {
        // section is checked for null because Gson can leave a non-null Kotlin property null when
        // the JSON lacks it.
        return _uuid == MAGIC_UUID && section != null
    }
}
