// Stand-in for the Evotor SDK, written for this build: VAT rates.
package ru.evotor.framework.receipt.position

enum class VatRate { WITHOUT_VAT, VAT_0, VAT_10, VAT_10_110, VAT_18, VAT_18_118, VAT_20, VAT_20_120, VAT_5, VAT_7, VAT_5_105, VAT_7_107, VAT_22, VAT_22_122 }
