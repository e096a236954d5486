/*
 * Reads the terminal's product catalogue through the content provider and the ProductQuery
 * builder, turning rows into ProductGroup and Product objects. fromCursor is the shared row
 * decoder. The other lookups select by parent, code, barcode or name, and the query-builder ones
 * throw a RuntimeException when execute yields null. Lookups by UUID go through InventoryService:
 * once per barcode row, or once per ancestor when walking up the hierarchy. Every cursor opened
 * here is closed by use, while fromCursor leaves closing to its caller.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.math.BigDecimal
import kotlin.jvm.JvmStatic
import ru.evotor.framework.Utils
import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductQuery
import ru.evotor.framework.inventory.ProductTable
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.query.Executor
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.evotorhelpers.api.sanitize
import ru.lorvabex.helpers.data.getBooleanOrNull

object InventoryHelper {

    @JvmStatic
    fun fromCursor(cursor: Cursor): Array<ProductItem> {
        val items = ArrayList<ProductItem>()
        val uuidIndex = cursor.getColumnIndex("UUID")
        val parentUuidIndex = cursor.getColumnIndex("PARENT_UUID")
        val codeIndex = cursor.getColumnIndex("CODE")
        val typeIndex = cursor.getColumnIndex("TYPE")
        val nameIndex = cursor.getColumnIndex("NAME")
        val descriptionIndex = cursor.getColumnIndex("DESCRIPTION")
        val priceOutIndex = cursor.getColumnIndex("PRICE_OUT")
        // Columns a table may lack get a null index through takeIf, so the matching field becomes
        // null (or a default) instead of being read at index -1.
        val costPriceIndex = cursor.getColumnIndex("COST_PRICE").takeIf { it >= 0 }
        val quantityIndex = cursor.getColumnIndex("QUANTITY")
        val measureNameIndex = cursor.getColumnIndex("MEASURE_NAME")
        val measurePrecisionIndex = cursor.getColumnIndex("MEASURE_PRECISION")
        val measureCodeIndex = cursor.getColumnIndex("MEASURE_CODE").takeIf { it >= 0 }
        val alcoholByVolumeIndex = cursor.getColumnIndex("ALCOHOL_BY_VOLUME")
        val alcoholProductKindCodeIndex = cursor.getColumnIndex("ALCOHOL_PRODUCT_KIND_CODE")
        val tareVolumeIndex = cursor.getColumnIndex("TARE_VOLUME")
        val taxNumberIndex = cursor.getColumnIndex("TAX_NUMBER")
        val classCodeIndex = cursor.getColumnIndex("CLASSIFICATION_CODE").takeIf { it >= 0 }
        val allowPartialSaleIndex = cursor.getColumnIndex("ALLOW_PARTIAL_SALE").takeIf { it >= 0 }
        val excisableIndex = cursor.getColumnIndex("IS_EXCISABLE").takeIf { it >= 0 }
        val ageLimitedIndex = cursor.getColumnIndex("IS_AGE_LIMITED").takeIf { it >= 0 }
        val isGroupIndex = cursor.getColumnIndex("IS_GROUP")

        while (cursor.moveToNext()) {
            if (cursor.getInt(isGroupIndex) > 0) {
                val uuid = cursor.getString(uuidIndex)
                val parent = if (cursor.isNull(parentUuidIndex)) null else cursor.getString(parentUuidIndex)
                val code = cursor.getString(codeIndex)
                val name = cursor.getString(nameIndex)
                // A tax string that is missing or not a TaxNumber constant is passed to
                // Utils.safeValueOf with NO_VAT as the fallback; the type below uses NORMAL the
                // same way.
                val taxNumber = Utils.safeValueOf(TaxNumber::class.java, cursor.getString(taxNumberIndex), TaxNumber.NO_VAT)
                items += ProductItem.ProductGroup(uuid, parent, code, name, taxNumber)
            } else {
                val uuid = cursor.getString(uuidIndex)
                val parent = if (cursor.isNull(parentUuidIndex)) null else cursor.getString(parentUuidIndex)
                val code = cursor.getString(codeIndex)
                val name = cursor.getString(nameIndex)
                val taxNumber = Utils.safeValueOf(TaxNumber::class.java, cursor.getString(taxNumberIndex), TaxNumber.NO_VAT)
                val type = Utils.safeValueOf(ProductType::class.java, cursor.getString(typeIndex), ProductType.NORMAL)
                // Prices are stored in hundredths, quantities and volumes in thousandths
                val price = BigDecimal(cursor.getLong(priceOutIndex)).divide(BigDecimal(100))
                // Cost price is null both when the column is absent and when the cell is NULL,
                // whereas PRICE_OUT is read unconditionally.
                val costPrice = costPriceIndex?.let { if (cursor.isNull(it)) null else cursor.getLong(it) }?.let { BigDecimal(it).divide(BigDecimal(100)) }
                // Dividing by 100 or 1000 always terminates, so divide without a rounding mode
                // cannot throw here; a stored 2500 becomes 2.5, and a price of 12345 becomes
                // 123.45.
                val quantity = BigDecimal(cursor.getLong(quantityIndex)).divide(BigDecimal(1000))
                val description = cursor.getString(descriptionIndex)
                val measureName = cursor.getString(measureNameIndex)
                val measurePrecision = cursor.getInt(measurePrecisionIndex)
                // Falls back to 255 only when the MEASURE_CODE column is absent.
                val measureCode = measureCodeIndex?.let { cursor.getInt(it) } ?: 255
                val measure = Measure(measureName, measurePrecision, measureCode)
                val alcoholByVolume = if (cursor.isNull(alcoholByVolumeIndex)) null else BigDecimal(cursor.getLong(alcoholByVolumeIndex)).divide(BigDecimal(1000))
                val alcoholKind = if (cursor.isNull(alcoholProductKindCodeIndex)) null else cursor.getLong(alcoholProductKindCodeIndex)
                val tareVolume = if (cursor.isNull(tareVolumeIndex)) null else BigDecimal(cursor.getLong(tareVolumeIndex)).divide(BigDecimal(1000))
                val classCode = classCodeIndex?.let { if (cursor.isNull(it)) null else cursor.getString(it) }
                // Unlike tax and type, this name goes through enum valueOf, which throws
                // IllegalArgumentException for a name that is not an AllowPartialRealization
                // constant.
                val allowPartial = allowPartialSaleIndex?.let { if (cursor.isNull(it)) null else cursor.getString(it) }?.let { ProductItem.AllowPartialRealization.valueOf(it) }
                val excisable = excisableIndex?.let { cursor.getBooleanOrNull(it) }
                val ageLimited = ageLimitedIndex?.let { cursor.getBooleanOrNull(it) }
                items += ProductItem.Product(uuid, parent, code, name, taxNumber, type, price, costPrice, quantity, description, measure, alcoholByVolume, alcoholKind, tareVolume, classCode, allowPartial, excisable, ageLimited)
            }
        }
        return items.toTypedArray()
    }

    @JvmStatic
    fun getGroups(context: Context, parentUuid: String?): Array<ProductItem.ProductGroup> {
        // The !! turns a null cursor into a NullPointerException, and use closes the cursor even
        // on the return inside it.
        context.contentResolver.query(ProductTable.URI,
                arrayOf("UUID",
                        "PARENT_UUID",
                        "CODE",
                        "NAME",
                        "TAX_NUMBER"),
                (if (parentUuid == null) "PARENT_UUID IS NULL" else "PARENT_UUID = ?") + " AND IS_GROUP > 0",
                parentUuid?.let { arrayOf(it) },
                "NAME")!!.use { cur ->
            val list = ArrayList<ProductItem.ProductGroup>()
            // Columns are read by position, so these indices must follow the projection order:
            // UUID 0, PARENT_UUID 1, CODE 2, NAME 3, TAX_NUMBER 4.
            while (cur.moveToNext()) {
                list += ProductItem.ProductGroup(
                        cur.getString(0),
                        if (cur.isNull(1)) null else cur.getString(1),
                        cur.getString(2),
                        cur.getString(3),
                        Utils.safeValueOf(TaxNumber::class.java, cur.getString(4), TaxNumber.NO_VAT))
            }
            return list.toTypedArray()
        }
    }

    @JvmStatic
    fun getProducts(context: Context, parentUuid: String?, filter: Executor<ProductQuery, ProductQuery.SortOrder, ProductItem>? = null) = (
            ProductQuery()
                    .parentUuid.equal(parentUuid)
                    .and()
                    .addFieldFilter("IS_GROUP").equal(false)
                    .let { query -> filter?.let { query.and(it) } ?: query }
                    .sortOrder(ProductQuery.SortOrder()
                            .name.asc())
                    .execute(context)
                    ?.toList()
                    ?.sanitize()
                    ?.filterIsInstance<ProductItem.Product>()
            ?: throw RuntimeException("Не удалось выполнить запрос в БД терминала."))

    @JvmStatic
    fun getProductsByBarcode(context: Context, barcode: String): Array<ProductItem.Product> {
        context.contentResolver.query(Uri.withAppendedPath(InventoryApi.BASE_URI, "Barcode"), null, "BARCODE = ?", arrayOf(barcode), null)!!.use { cur ->
            val list = ArrayList<ProductItem.Product>()
            val index = cur.getColumnIndex("COMMODITY_UUID")
            while (cur.moveToNext()) {
                list += InventoryService.getProductByUuid(context, cur.getString(index)) as? ProductItem.Product ?: continue
            }
            return list.toTypedArray()
        }
    }

    @JvmStatic
    fun getProductsByCode(context: Context, code: String): Array<ProductItem> {
        context.contentResolver.query(ProductTable.URI, null, "CODE = ?", arrayOf(code), "NAME")!!.use { cur ->
            return fromCursor(cur)
        }
    }

    fun getProductsByName(context: Context, name: String) = ProductQuery()
            .addFieldFilter("IS_GROUP").equal(false)
            .and()
            .name.equal(name)
            .execute(context)
            ?.toList()
            ?.filterIsInstance<ProductItem.Product>()
            ?: throw RuntimeException("Не удалось выполнить запрос в БД терминала.")

    @JvmStatic
    fun fillParents(context: Context, parents: HashSet<String>, productUuid: String?) {
        if (productUuid == null) {
            return
        }
        parents += productUuid
        val product = InventoryService.getProductByUuid(context, productUuid) ?: return
        fillParents(context, parents, product.parentUuid)
    }

    /**
     * Returns the item itself followed by its ancestors in LinkedHashSet order; for product P in
     * group G under root group R, the result is P, G, R.
     */
    fun getParents(context: Context, productUuid: String): Set<ProductItem> {
        val parents = LinkedHashSet<ProductItem>()
        var uuid: String = productUuid
        // Guards against cyclic or excessively deep group hierarchies
        for (i in 0..16) {
            val product = InventoryService.getProductByUuid(context, uuid) ?: return parents
            parents += product
            uuid = product.parentUuid ?: return parents
        }
        throw RuntimeException("Слишком большой уровень вложенности для $uuid")
    }

    /**
     * Unlike getProducts, returns both groups and products, with groups first because IS_GROUP is
     * sorted descending, then ordered by name.
     */
    fun getChilds(context: Context, parentUuid: String?, filter: Executor<ProductQuery, ProductQuery.SortOrder, ProductItem>? = null) = ProductQuery()
            .parentUuid.equal(parentUuid)
            .let { query -> filter?.let { query.and(it) } ?: query }
            .sortOrder(ProductQuery.SortOrder()
                    .addFieldSorter("IS_GROUP").desc()
                    .name.asc())
            .execute(context)
            ?.toList()
            ?.sanitize()
            ?: throw RuntimeException("Не удалось выполнить запрос в БД терминала.")
}
