/*
 * Maps Evotor TaxNumber values to rates, display names and their matching combined forms, and maps
 * VatRate to names. The getValue and getName extensions share one rule. VAT_18 and VAT_18_118 read
 * as 20 only when the moment in seconds is at or after JANUARY_1_2019 and FeaturesApi reports VAT
 * 20 active. The deprecated object methods check the date alone.
 */
package ru.lorvabex.evotorhelpers

import java.math.BigDecimal

import ru.evotor.framework.receipt.TaxNumber
import android.content.Context
import java.util.Date
import ru.evotor.framework.features.FeaturesApi
import ru.evotor.framework.receipt.position.VatRate
import ru.lorvabex.helpers.timeSeconds

object TaxHelper {

    @Deprecated(
            message = "Использовать расширение TaxNumber.getValue",
            level = DeprecationLevel.ERROR
    )
    /**
     * FeaturesApi is not consulted here. Before JANUARY_1_2019 the enum value is returned
     * unchanged, and afterwards only the two 18 variants become 20.
     */
    fun getTaxValue(timeSeconds: Long, taxNumber: TaxNumber): BigDecimal {
        if (timeSeconds < JANUARY_1_2019){ // old tax systems
            return taxNumber.value
        }
        // new tax systems
        return when (taxNumber){
            TaxNumber.VAT_18, TaxNumber.VAT_18_118 -> BigDecimal("20") // 18%->20%
            else -> taxNumber.value
        }
    }

    @Deprecated(
        message = "Использовать расширение TaxNumber.getName",
        level = DeprecationLevel.ERROR
    )
    /**
     * NO_VAT has no name and yields null. Only the two 18 variants depend on timeSeconds.
     */
    fun getTaxName(timeSeconds: Long, taxNumber: TaxNumber): String? {
        return when (taxNumber){
            TaxNumber.NO_VAT -> null
            TaxNumber.VAT_0 -> "НДС 0%"
            TaxNumber.VAT_10 -> "НДС 10%"
            TaxNumber.VAT_18 -> if (timeSeconds > JANUARY_1_2019) "НДС 20%" else "НДС 18%" // 18%->20%
            TaxNumber.VAT_10_110 -> "НДС 10/110"
            TaxNumber.VAT_18_118 -> if (timeSeconds > JANUARY_1_2019) "НДС 20/120" else "НДС 18/118" // 18%->20%
            TaxNumber.VAT_5 -> "НДС 5%"
            TaxNumber.VAT_7 -> "НДС 7%"
            TaxNumber.VAT_5_105 -> "НДС 5/105"
            TaxNumber.VAT_7_107 -> "НДС 7/107"
            TaxNumber.VAT_22 -> "НДС 22%"
            TaxNumber.VAT_22_122 -> "НДС 22/122"
        }
    }

}

fun TaxNumber.getValue(context: Context, dt: Date? = null): BigDecimal {
    // A null dt means now. The Date is converted by timeSeconds so it can be compared with
    // JANUARY_1_2019.
    val date = (dt ?: Date()).timeSeconds

    // The date test comes first, so FeaturesApi is not queried for earlier dates. For example,
    // VAT_18 after the cutoff with the feature active gives 20, while VAT_10 keeps its own value
    // in every case.
    return if (date >= JANUARY_1_2019 && FeaturesApi.isVat20Active(context)) {
        if (this == TaxNumber.VAT_18 || this == TaxNumber.VAT_18_118) {
            BigDecimal("20")
        } else this.value
    } else this.value
}

fun TaxNumber.getName(context: Context, dt: Date? = null): String? {

    val date = (dt ?: Date()).timeSeconds

    // Computed once so both 18 variants switch names together, for example VAT_18_118 becomes "НДС
    // 20/120".
    val isVat20 = date >= JANUARY_1_2019 && FeaturesApi.isVat20Active(context)

    return when (this) {
        TaxNumber.VAT_18 -> if (isVat20) "НДС 20%" else "НДС 18%"
        TaxNumber.VAT_10 -> "НДС 10%"
        // NO_VAT yields null, unlike VatRate.WITHOUT_VAT, which has a name.
        TaxNumber.NO_VAT -> null
        TaxNumber.VAT_18_118 -> if (isVat20) "НДС 20/120" else "НДС 18/118"
        TaxNumber.VAT_10_110 -> "НДС 10/110"
        TaxNumber.VAT_0 -> "НДС 0%"
        TaxNumber.VAT_5 -> "НДС 5%"
        TaxNumber.VAT_7 -> "НДС 7%"
        TaxNumber.VAT_5_105 -> "НДС 5/105"
        TaxNumber.VAT_7_107 -> "НДС 7/107"
        TaxNumber.VAT_22 -> "НДС 22%"
        TaxNumber.VAT_22_122 -> "НДС 22/122"
    }
}

/**
 * Maps each plain percentage to its /1xx counterpart, for example VAT_5 to VAT_5_105. The /1xx
 * forms, VAT_0 and NO_VAT map to themselves, so applying it twice changes nothing.
 */
fun TaxNumber.toCalculated(): TaxNumber {
    return when (this) {
        TaxNumber.VAT_18 -> TaxNumber.VAT_18_118
        TaxNumber.VAT_10 -> TaxNumber.VAT_10_110
        TaxNumber.NO_VAT -> TaxNumber.NO_VAT
        TaxNumber.VAT_18_118 -> TaxNumber.VAT_18_118
        TaxNumber.VAT_10_110 -> TaxNumber.VAT_10_110
        TaxNumber.VAT_0 -> TaxNumber.VAT_0
        TaxNumber.VAT_5 -> TaxNumber.VAT_5_105
        TaxNumber.VAT_7 -> TaxNumber.VAT_7_107
        TaxNumber.VAT_5_105 -> TaxNumber.VAT_5_105
        TaxNumber.VAT_7_107 -> TaxNumber.VAT_7_107
        TaxNumber.VAT_22 -> TaxNumber.VAT_22_122
        TaxNumber.VAT_22_122 -> TaxNumber.VAT_22_122
    }
}

/**
 * This never returns null and has no date logic, because VatRate has its own 20 entries.
 */
fun VatRate.getName(): String {
    return when (this) {
        VatRate.WITHOUT_VAT -> "без НДС"
        VatRate.VAT_0 -> "НДС 0%"
        VatRate.VAT_10 -> "НДС 10%"
        VatRate.VAT_10_110 -> "НДС 10/110"
        VatRate.VAT_18 -> "НДС 18%"
        VatRate.VAT_18_118 -> "НДС 18/118"
        VatRate.VAT_20 -> "НДС 20%"
        VatRate.VAT_20_120 -> "НДС 20/120"
        VatRate.VAT_5 -> "НДС 5%"
        VatRate.VAT_7 -> "НДС 7%"
        VatRate.VAT_5_105 -> "НДС 5/105"
        VatRate.VAT_7_107 -> "НДС 7/107"
        VatRate.VAT_22 -> "НДС 22%"
        VatRate.VAT_22_122 -> "НДС 22/122"
    }
}

/**
 * Unix time in seconds, compared with timeSeconds rather than milliseconds.
 */
const val JANUARY_1_2019 = 1546300800L
