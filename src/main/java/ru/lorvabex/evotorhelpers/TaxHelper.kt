package ru.lorvabex.evotorhelpers

import java.math.BigDecimal

import ru.evotor.framework.receipt.TaxNumber

object TaxHelper {

    /**
     * At ERROR level, any remaining call site fails to compile.
     */
    @Deprecated(
            message = "Использовать расширение TaxNumber.getValue",
            level = DeprecationLevel.ERROR
    )
    /**
     * Before the threshold, this returns the enum's own value. From the threshold on, only the 18
     * codes are remapped.
     */
    fun getTaxValue(timeSeconds: Long, taxNumber: TaxNumber): BigDecimal {
        if (timeSeconds < 1546300800){ // old tax systems
            return taxNumber.value
        }
        // new tax systems
        return when (taxNumber){
            // For example, VAT_18 or VAT_18_118 after the threshold yields 20, not 18.
            TaxNumber.VAT_18, TaxNumber.VAT_18_118 -> BigDecimal("20") // 18%->20%
            else -> taxNumber.value
        }
    }

    @Deprecated(
        message = "Использовать расширение TaxNumber.getName",
        level = DeprecationLevel.ERROR
    )
    /**
     * NO_VAT has no name and returns null, so callers must handle null. The when is exhaustive, so
     * a new TaxNumber needs a branch here.
     */
    fun getTaxName(timeSeconds: Long, taxNumber: TaxNumber): String? {
        return when (taxNumber){
            TaxNumber.NO_VAT -> null
            TaxNumber.VAT_0 -> "НДС 0%"
            TaxNumber.VAT_10 -> "НДС 10%"
            TaxNumber.VAT_18 -> if (timeSeconds > 1546300800) "НДС 20%" else "НДС 18%" // 18%->20%
            TaxNumber.VAT_10_110 -> "НДС 10/110"
            TaxNumber.VAT_18_118 -> if (timeSeconds > 1546300800) "НДС 20/120" else "НДС 18/118" // 18%->20%
            TaxNumber.VAT_5 -> "НДС 5%"
            TaxNumber.VAT_7 -> "НДС 7%"
            TaxNumber.VAT_5_105 -> "НДС 5/105"
            TaxNumber.VAT_7_107 -> "НДС 7/107"
            TaxNumber.VAT_22 -> "НДС 22%"
            TaxNumber.VAT_22_122 -> "НДС 22/122"
        }
    }

}
