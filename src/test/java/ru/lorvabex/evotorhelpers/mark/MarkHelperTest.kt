package ru.lorvabex.evotorhelpers.mark

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.evotor.framework.inventory.ProductType

/** A marking code (ЧЗ) parsed by MarkHelper: the product barcode in it and the length rule per product type. */
class MarkHelperTest {

    // "01" + GTIN-14 + "21" + serial: the usual layout of a mark scanned from a DataMatrix.
    private val shoesMark = "0104601234567890" + "21" + "A".repeat(85 - 18)

    @Test
    fun barcodeIsTakenFromTheGtinWithoutLeadingZeros() {
        // The GTIN after "01" is "04601234567890". Dropping the leading zero leaves the 13-digit
        // barcode.
        assertEquals("4601234567890", MarkHelper.getBarcodeFromMark(shoesMark))
        // A 29-character mark (tobacco pack) starts with the barcode itself.
        assertEquals("4601234567890", MarkHelper.getBarcodeFromMark("04601234567890" + "B".repeat(15)))
        // A string that ends right after the GTIN, 16 characters, yields no barcode.
        assertNull(MarkHelper.getBarcodeFromMark("0104601234567890"))
    }

    @Test
    fun lengthIsCheckedAgainstTheProductType() {
        // shoesMark is 16 + 2 + 67 = 85 characters. It passes for shoes and fails for tobacco
        // packs.
        assertTrue(MarkHelper.checkMarkLength(shoesMark, ProductType.SHOES_MARKED))
        assertFalse(MarkHelper.checkMarkLength(shoesMark, ProductType.TOBACCO_MARKED))
        // Tobacco products accept both 31 and 42 characters.
        assertTrue(MarkHelper.checkMarkLength("X".repeat(31), ProductType.TOBACCO_PRODUCTS_MARKED))
        assertTrue(MarkHelper.checkMarkLength("X".repeat(42), ProductType.TOBACCO_PRODUCTS_MARKED))
        // Types without a rule accept any length.
        assertTrue(MarkHelper.checkMarkLength("short", ProductType.NORMAL))
    }
}
