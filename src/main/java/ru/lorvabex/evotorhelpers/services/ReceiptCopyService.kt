/*
 * Prints a copy of a stored Evotor receipt in the background. A caller enqueues work with
 * startService, or builds the extras with makeExtras. onHandleWork then waits for the printer,
 * sleeps for the requested timeout and loads the receipt and its fiscal data. It prints one
 * document for each print document that has positions. Each document combines a shared header, the
 * positions and totals from renderPrintReceipt, an optional fiscal block and QR block, and a
 * shared signature footer, all chosen by an integer bit mask. Subclasses can stop printing or add
 * lines through the open hooks, and printer id -1 selects the Evotor printer service instead of
 * ReceiptPrinterService.
 */
package ru.lorvabex.evotorhelpers.services

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.JobIntentService

import com.google.zxing.BarcodeFormat

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.devices.commons.printer.printable.PrintableBarcode
import ru.evotor.devices.commons.printer.printable.PrintableImage
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.evotor.framework.kkt.api.KktApi
import ru.evotor.framework.receipt.FiscalReceipt
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.PrintGroup
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.receipt.TaxNumber
import ru.evotor.framework.receipt.position.AgentRequisites
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.integration.devices.PrintableAlignedText
import ru.lorvabex.evotor.integration.devices.ReceiptPrinterService
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.PrinterHelper
import ru.lorvabex.evotorhelpers.ReceiptsHelper
import ru.lorvabex.evotorhelpers.getName
import ru.lorvabex.evotorhelpers.getTaxNumber
import ru.lorvabex.evotorhelpers.getTaxValue
import ru.lorvabex.evotorhelpers.getTitle
import ru.lorvabex.evotorhelpers.title
import ru.lorvabex.evotorhelpers.getTotal
import ru.lorvabex.evotorhelpers.getTotalWithoutDiscounts
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.evotorhelpers.toIPrintable
import ru.lorvabex.helpers.BarcodeHelper
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.formatBirthdate
import ru.lorvabex.helpers.formatDatetime
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.sum

/**
 * The class is open so that subclasses can override the protected hooks. Work runs on
 * JobIntentService's background thread, so the blocking sleep and print calls do not run on the
 * main thread.
 */
open class ReceiptCopyService : JobIntentService() {
    /**
     * Holds the values a subclass returns from getOrganization. Each null field falls back to the
     * matching print group field, and a field with no value from either source is not printed.
     */
    data class Organization(
            val name: String? = null,
            val inn: String? = null,
            val address: String? = null
    )

    companion object {
        /**
         * This id is passed to enqueueWork, and JobIntentService expects the same id for all work
         * enqueued for this service class.
         */
        private const val JOB_ID = 23724

        /**
         * When this extra is absent it is read as -1, which selects the Evotor printer service
         * instead of the external driver.
         */
        private const val EXTRA_PRINTER_ID = "EXTRA_PRINTER_ID"
        /**
         * Sets a delay in seconds before the receipt is loaded; a missing value means 0.
         */
        private const val EXTRA_TIMEOUT = "EXTRA_TIMEOUT"
        const val EXTRA_RECEIPT_UUID = "EXTRA_RECEIPT_UUID"
        private const val EXTRA_RECEIPT_TYPE = "EXTRA_RECEIPT_TYPE"
        private const val EXTRA_THROW_EXCEPTIONS = "EXTRA_THROW_EXCEPTIONS"
        private const val EXTRA_RECEIPT_COPY_NAME = "EXTRA_RECEIPT_COPY_NAME"
        private const val EXTRA_FLAGS = "EXTRA_FLAGS"

        /**
         * SHORT_DATE prints the fiscal creation time on the copy, and FISCAL_DATE formats the t=
         * parameter inside the QR content.
         */
        private val SHORT_DATE = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru"))
        private val FISCAL_DATE = SimpleDateFormat("yyyyMMdd'T'HHmm", Locale.forLanguageTag("ru"))

        /**
         * Each flag is a distinct power of two, so flags are combined with or and tested with and.
         * For example, POSITION_TAX or POSITION_NUMBER is 5, and 5 and POSITION_PRICE is 0, so
         * prices stay off.
         */
        const val POSITION_TAX = 1
        const val POSITION_PRICE = 2
        const val POSITION_NUMBER = 4
        const val POSITION_BOLD_NAME = 8

        /**
         * Печатать тип позиции (услуга, товар и тд)
         */
        const val POSITION_PRODUCT_TYPE = 16

        /**
         * Печатать метод расчета (предоплата, полная оплата и тд)
         */
        const val POSITION_SETTLEMENT_METHOD = 32

        /**
         * Печатать контрагента (см. AgentRequisites)
         */
        const val POSITION_AGENT_REQUISITES = 64

        /**
         * Печатать позиции большим шрифтом
         */
        const val POSITION_LARGE_FONT = 4096

        /**
         * Печатать фискальные реквизиты чека
         */
        const val RECEIPT_FISCAL = 256

        /**
         * Печатать QR код
         */
        const val RECEIPT_FISCAL_QR = 512

        /**
         * Печатать покупателя
         */
        const val RECEIPT_PURCHASER = 1024

        /**
         * Печатать подпись кассира
         */
        const val CASHIER_SIGNATURE = 8192

        /**
         * Печатать организация
         */
        const val RECEIPT_ORGANIZATION = 16384

        /**
         * Тип отрисовки QR кода.
         * По умолчанию QR код строится самостоятельно через ZXing,
         * но этот флаг позволяет его отрисовать драйвером эвотора.
         */
        const val OPTION_QR_BY_EVOTOR = 65536

        /**
         * Equals 24675 (1+2+32+64+8192+16384): taxes, prices, settlement method, agent requisites,
         * signature and organization. It has no numbering, fiscal block, QR or purchaser. It is
         * used whenever the intent has no EXTRA_FLAGS, which is always the case for startService.
         */
        const val DEFAULT_FLAGS = POSITION_TAX or
                POSITION_PRICE or
                POSITION_SETTLEMENT_METHOD or
                POSITION_AGENT_REQUISITES or
                CASHIER_SIGNATURE or
                RECEIPT_ORGANIZATION

        /**
         * This heading is printed above every copy. startService always uses it, while makeExtras
         * lets a caller pass another text, or null to omit it.
         */
        private const val COPY_NAME = "КОПИЯ ЧЕКА"

        fun startService(
                context: Context,
                uuid: String,
                timeout: Int,
                type: Receipt.Type
        ) {
            // No flags, printer id or exception switch is set here. onHandleWork therefore falls
            // back to DEFAULT_FLAGS, printer -1 and catching all errors.
            val intent = Intent()
                    .putExtra(EXTRA_RECEIPT_UUID, uuid)
                    .putExtra(EXTRA_TIMEOUT, timeout)
                    .putExtra(EXTRA_RECEIPT_TYPE, type)
                    .putExtra(EXTRA_RECEIPT_COPY_NAME, COPY_NAME)

            JobIntentService.enqueueWork(context, ReceiptCopyService::class.java, JOB_ID, intent)
        }

        /**
         * Puts every setting onHandleWork reads into a Bundle, including the flags, exception
         * switch and printer id that startService cannot set.
         */
        fun makeExtras(
                context: Context,
                uuid: String,
                timeout: Int,
                type: Receipt.Type? = null,
                flags: Int = DEFAULT_FLAGS,
                isThrowException: Boolean = false,
                receiptCopyName: String? = COPY_NAME,
                printerId: Int? = null
        ): Bundle {
            val extra = Bundle()
            extra.putString(EXTRA_RECEIPT_UUID, uuid)
            extra.putInt(EXTRA_TIMEOUT, timeout)
            // A null type is stored as null and read back as null, and that null is passed on to
            // ReceiptsHelper.loadReceipt.
            extra.putSerializable(EXTRA_RECEIPT_TYPE, type)
            extra.putInt(EXTRA_FLAGS, flags)
            extra.putBoolean(EXTRA_THROW_EXCEPTIONS, isThrowException)
            extra.putString(EXTRA_RECEIPT_COPY_NAME, receiptCopyName)
            // The printer id is stored only when one is given, so a missing id is later read as -1
            // and the Evotor printer is used.
            printerId?.let {
                extra.putInt(EXTRA_PRINTER_ID, printerId)
            }
            return extra
        }

        /**
         * Renders a list of positions outside a receipt and adds a "<!->" marker printable before
         * each one. With POSITION_NUMBER set, the first name gets the prefix "1. ", the second "2.
         * ", and so on.
         */
        fun renderPositions(
                context: Context,
                positions: List<Position>,
                receiptDate: Date = Date(),
                flags: Int = DEFAULT_FLAGS
        ): List<IPrintable> {
            val result: MutableList<IPrintable> = mutableListOf()
            val printNumbers = flags and POSITION_NUMBER != 0

            positions.forEachIndexed { index, it ->
                val number = index + 1
                result.add(PrintableText("<!->"))
                val preName = if (printNumbers) "$number. " else ""
                result.addAll(printPosition(context, receiptDate, it, preName, flags))
            }
            return result
        }

        /**
         * Renders one position in this order: a name line, then a quantity or price line, then the
         * tax, discount, type, settlement and agent lines chosen by flags. Its sub-positions
         * follow recursively. receiptDate is passed to the tax lookups, so the tax name and value
         * can depend on the receipt date.
         */
        fun printPosition(
                context: Context,
                receiptDate: Date,
                pos: Position,
                prefix: String,
                flags: Int = DEFAULT_FLAGS
        ): List<IPrintable> {
            val showTaxes = flags and POSITION_TAX != 0
            val showPrice = flags and POSITION_PRICE != 0
            val printBold = flags and POSITION_BOLD_NAME != 0
            val isLargeFont = flags and POSITION_LARGE_FONT != 0

            val result = mutableListOf<IPrintable>()

            // Large font and bold combine into one tag. Only the name line gets the bold part;
            // later lines reuse only the large-font tag.
            val fontPrefix = when {
                isLargeFont && printBold -> "<!whe>"
                isLargeFont -> "<!wh>"
                printBold -> "<!e>"
                else -> ""
            }

            result.add(PrintableText(fontPrefix + prefix + pos.name))

            val largeFont = if (isLargeFont) "<!wh>" else ""

            // With prices on, the line shows quantity, then priceWithDiscountPosition, then
            // totalWithoutDocumentDiscount. Without prices, it shows only the quantity, formatted
            // to the position's measure precision.
            if (showPrice)
                result.add((largeFont + FormatHelper.FORMAT_QUANTITY.format(pos.quantity)
                        + " X " + FormatHelper.FORMAT_PRICE.format(pos.priceWithDiscountPosition)
                        + " =" + FormatHelper.FORMAT_PRICE.format(pos.totalWithoutDocumentDiscount))
                        .toIPrintable(PrintableAlignedText.Align.RIGHT))
            else
                result.add((largeFont + pos.quantity.formatDecimal(pos.measurePrecision))
                        .toIPrintable(PrintableAlignedText.Align.RIGHT))

            if (showTaxes)
                result.addAll(context.getTaxLine(receiptDate, pos.getTaxNumber(context, receiptDate),
                        pos.getTaxValue(context, receiptDate), false))

            // The original price and discount lines appear only when prices are on and the
            // position discount is non-zero. compareTo treats 0 and 0.00 as equal, which
            // BigDecimal.equals would not.
            val discount = pos.discountPositionSum
            if (showPrice && discount.compareTo(BigDecimal.ZERO) != 0) {
                result.add(PrintableAlignedText(PrintableAlignedText.Align.RIGHT, "Цена =" + FormatHelper.FORMAT_PRICE.format(pos.price)))
                result.add(PrintableAlignedText(PrintableAlignedText.Align.RIGHT, "Скидка =" + FormatHelper.FORMAT_PRICE.format(discount)))
            }

            if (flags and POSITION_PRODUCT_TYPE != 0)
                result.add(pos.productType.getTitle().toIPrintable(PrintableAlignedText.Align.RIGHT))

            if (flags and POSITION_SETTLEMENT_METHOD != 0)
                result.add(pos.settlementMethod.getTitle().toIPrintable(PrintableAlignedText.Align.RIGHT))

            if (flags and POSITION_AGENT_REQUISITES != 0)
                // Agent lines need both the flag and non-null requisites.
                pos.agentRequisites?.let { result.addAll(it.toPrintable()) }

            // Sub-positions get "- " instead of the caller's prefix, so numbering does not carry
            // into them, and deeper levels also get a single "- ".
            pos.subPositions?.forEach {
                result.addAll(printPosition(context, receiptDate, it, "- ", flags))
            }
            return result
        }

        /**
         * Returns at most one printable. For a position it prints "name =value" aligned right; for
         * totals it prints a left/right line that starts with "СУММА ". If the tax number has no
         * name, totals print "СУММА без НДС" and positions get an empty list.
         */
        private fun Context.getTaxLine(date: Date, taxNumber: TaxNumber, taxValue: BigDecimal, isForTotal: Boolean): List<IPrintable> {
            val result = mutableListOf<IPrintable>()

            val linePart = taxNumber.getName(this, date)?.let {
                val part = if (isForTotal) "СУММА " else ""
                part + it
            } ?: if (isForTotal) "СУММА без НДС" else null ?: return result

            if (isForTotal)
                result.add(PrintableText("<!LR>\r\n$linePart\r\n=" + FormatHelper.FORMAT_PRICE.format(taxValue)))
            else
                result.add("$linePart =${FormatHelper.FORMAT_PRICE.format(taxValue)}".toIPrintable(PrintableAlignedText.Align.RIGHT))
            return result
        }

        /**
         * Lists, in order: the agent type and phones, the subagent type and phones, the principal
         * short name, the principal INN (always printed), the principal phones, and then the
         * transaction operator details. Each line is aligned right and is skipped when its value
         * is null.
         */
        private fun AgentRequisites.toPrintable(): List<IPrintable> {
            val result = mutableListOf<IPrintable>()
            agent?.let { agent ->
                agent.type?.let { result.add(it.getTitle().toIPrintable(PrintableAlignedText.Align.RIGHT)) }
                agent.phones?.forEach {
                    result.add(("ТЛФ. ПЛАТ. АГЕНТА $it").toIPrintable(PrintableAlignedText.Align.RIGHT))
                }
            }
            subagent?.let { subagent ->
                result.add(subagent.type.getTitle().toIPrintable(PrintableAlignedText.Align.RIGHT))
                subagent.phones?.forEach {
                    result.add(("ТЛФ. ПЛАТ. СУБАГЕНТА $it").toIPrintable(PrintableAlignedText.Align.RIGHT))
                }
            }
            principal.shortName?.let {
                result.add(it.toIPrintable(PrintableAlignedText.Align.RIGHT))
            }
            result.add("ИНН ПОСТАВЩИКА ${principal.inn}".toIPrintable(PrintableAlignedText.Align.RIGHT))
            principal.phones.forEach {
                result.add("ТЛФ. ПОСТ. $it".toIPrintable(PrintableAlignedText.Align.RIGHT))
            }
            transactionOperator?.let { op ->
                op.shortName?.let {
                    result.add("НАЗ. ОПЕР. ТРАНЗ. $it".toIPrintable(PrintableAlignedText.Align.RIGHT))
                }
                op.inn?.let {
                    result.add("ИНН ОПЕР. ТРАНЗ. $it".toIPrintable(PrintableAlignedText.Align.RIGHT))
                }
                op.phones?.forEach {
                    result.add("ТЕЛ. ОПЕР. ТРАНЗ. $it".toIPrintable(PrintableAlignedText.Align.RIGHT))
                }
                op.addresses?.forEach {
                    result.add("АДРЕС ОПЕР. ТРАНЗ. $it".toIPrintable(PrintableAlignedText.Align.RIGHT))
                }
            }
            return result
        }
    }

    /**
     * onCreate creates the driver on first use. kktSerialNumber is fetched on the first fiscal
     * block and reused for later documents handled by the same service instance.
     */
    private val printerDriver by lazy { ReceiptPrinterService() }
    private val kktSerialNumber by lazy { KktApi.receiveKktSerialNumber(applicationContext) }

    /**
     * Both connections are started before any work is handled. printUseExternalDriver waits for
     * the driver to finish initializing before it asks for the line length.
     */
    override fun onCreate() {
        super.onCreate()
        DeviceServiceConnector.startInitConnections(applicationContext)
        printerDriver.startInitConnection(applicationContext, false)
    }

    override fun onHandleWork(intent: Intent) {
        try {
            val printerId = intent.getIntExtra(EXTRA_PRINTER_ID, -1)
            val timeoutSec = intent.getIntExtra(EXTRA_TIMEOUT, 0)
            // The printer wait comes before the sleep, so the timeout counts from when the wait
            // returns. For example, a timeout of 3 sleeps 3000 ms.
            waitUntilPrinterIsFree(printerId)
            Thread.sleep(timeoutSec * 1000.toLong())

            val flags = intent.getIntExtra(EXTRA_FLAGS, DEFAULT_FLAGS)
            val copyName = intent.getStringExtra(EXTRA_RECEIPT_COPY_NAME)
            // requireNotNull throws for a missing uuid, and the outer catch handles that like any
            // other failure.
            val receiptUuid = requireNotNull(intent.getStringExtra(EXTRA_RECEIPT_UUID))
            val receiptType = intent.getSerializableExtra(EXTRA_RECEIPT_TYPE) as Receipt.Type?
            val receipt = ReceiptsHelper.loadReceipt(applicationContext, receiptUuid, receiptType)
                    ?: throw RuntimeException("Чек с идентификатором $receiptUuid не найден.")

            val extras = loadExtras(receipt)
            // If a subclass declines, the job ends silently, before any printing and without an
            // error toast.
            if (!isPrintCopy(receipt, extras)) return

            // Fiscal data is used only if the fiscal receipt count equals the number of print
            // documents that have positions and a cash-receipt print group; a missing group counts
            // as a cash receipt. Any mismatch, null result or exception leaves an empty list. That
            // turns off the fiscal and QR blocks while everything else still prints.
            val fiscalReceipts = try {
                ReceiptApi.getFiscalReceipts(applicationContext, receiptUuid)
                        ?.toList()
                        ?.takeIf { fnReceipts ->
                            val cashPrint = receipt.printDocuments.filter { doc ->
                                doc.positions.isNotEmpty() && (doc.printGroup?.type
                                        ?: PrintGroup.Type.CASH_RECEIPT) == PrintGroup.Type.CASH_RECEIPT
                            }
                            fnReceipts.size == cashPrint.size
                        }
            } catch (e: Exception) {
                null
            } ?: emptyList()

            // The header and footer are built once and reused for every document, so beforeHeader
            // and the user lookup run once per job. When CASHIER_SIGNATURE is set and no user is
            // authenticated, the job aborts here, before anything is printed.
            val headerPrintables = renderHeader(receipt, extras, copyName)
            val footerPrintables = renderFooter(flags)

            // Print documents without positions are skipped, and a receipt where every document is
            // empty is reported as an error.
            val receiptsToPrint = receipt.printDocuments.filter { it.positions.isNotEmpty() }
            if (receiptsToPrint.isEmpty())
                throw RuntimeException("Чек не содержит ни одного печатного документа")

            // Each print document becomes its own PrinterDocument and is printed before the next
            // one is built. Its fiscal and QR blocks come from the fiscal receipt at the same
            // index; getOrNull returns null past the end, which omits those blocks.
            receiptsToPrint.forEachIndexed { index, printReceipt ->
                val printables = mutableListOf<IPrintable>()
                printables.addAll(headerPrintables)
                printables.addAll(renderPrintReceipt(receipt, printReceipt, flags, extras))

                if (flags and RECEIPT_FISCAL > 0) fiscalReceipts.getOrNull(index)?.let { fr ->
                    printables.add(" ".toIPrintable())
                    printables.addAll(renderFiscal(fr))
                }

                if (flags and RECEIPT_FISCAL_QR > 0) fiscalReceipts.getOrNull(index)?.let { fr ->
                    printables.addAll(renderQR(printReceipt, fr, flags and OPTION_QR_BY_EVOTOR > 0))
                }

                printables.addAll(footerPrintables)

                val document = PrinterDocument(*printables.toTypedArray())
                printDocument(document, printerId)
            }
        } catch (e: Exception) {
            // With EXTRA_THROW_EXCEPTIONS set, the exception escapes onHandleWork. Otherwise the
            // user sees a toast and the exception is handed to LogHelper.
            if (intent.getBooleanExtra(EXTRA_THROW_EXCEPTIONS, false)) throw e
            LogHelper.postToastMessage(applicationContext, "Не удалось распечатать копию чека. Попробуйте распечатать из списка чеков.", 0)
            LogHelper.showException(applicationContext, e)
        }
    }

    /**
     * The registration number is left-padded with zeros to 16 characters, so 123 becomes
     * 0000000000000123.
     */
    private fun renderFiscal(fiscalReceipt: FiscalReceipt): List<IPrintable> {
        val result = mutableListOf<IPrintable>()
        result.add("РН ККТ: ${fiscalReceipt.kktRegistrationNumber.toString().padStart(16, '0')}".toIPrintable())
        result.add("ЗН ККТ: $kktSerialNumber".toIPrintable())
        result.add("ФН № ${fiscalReceipt.fiscalStorageNumber}".toIPrintable())
        result.add("ФД №${fiscalReceipt.documentNumber}".toIPrintable())
        result.add("ФП: ${fiscalReceipt.fiscalIdentifier}".toIPrintable())
        result.add("Смена: ${fiscalReceipt.sessionNumber}".toIPrintable())
        val creationDate = SHORT_DATE.format(fiscalReceipt.creationDate)
        result.add(creationDate.toIPrintable())
        return result
    }

    /**
     * The amount in the QR content is the print document's positions total minus its document
     * discount, rounded half up to two places; for example, 100.005 minus 0 gives 100.01. With
     * evotorDraw set, the content goes to the printer as a barcode. Otherwise BarcodeHelper draws
     * a 225x225 ZXing bitmap.
     */
    private fun renderQR(printReceipt: Receipt.PrintReceipt, fiscalReceipt: FiscalReceipt, evotorDraw: Boolean): List<IPrintable> {
        val result = mutableListOf<IPrintable>()
        val payment = printReceipt.positions.getTotal().subtract(printReceipt.discount).setScale(2, RoundingMode.HALF_UP)
        val qrContent = "t=" + FISCAL_DATE.format(fiscalReceipt.creationDate) +
                "&s=" + payment.toPlainString() +
                "&fn=" + fiscalReceipt.fiscalStorageNumber +
                "&i=" + fiscalReceipt.documentNumber +
                "&fp=" + fiscalReceipt.fiscalIdentifier +
                "&n=1"
        if (evotorDraw) {
            result.add(PrintableBarcode(qrContent, PrintableBarcode.BarcodeType.QR_CODE))
        } else {
            val qrBitmap = BarcodeHelper.getBarcodeBitmap(225, 225, qrContent, null, BarcodeFormat.QR_CODE)
            result.add(PrintableImage(qrBitmap))
        }
        return result
    }

    /**
     * All of these hooks receive the object returned by loadExtras. loadExtras and isPrintCopy run
     * once per job, and beforeHeader also runs once because the header is shared. afterPositions,
     * afterPayments and getOrganization run once per print document. The defaults print everything
     * and add nothing.
     */
    protected open fun isPrintCopy(receipt: Receipt, extras: Any?) = true
    protected open fun beforeHeader(receipt: Receipt, extras: Any?) = listOf<IPrintable>()
    protected open fun afterPositions(receipt: Receipt, printReceipt: Receipt.PrintReceipt, extras: Any?) = listOf<IPrintable>()
    protected open fun afterPayments(receipt: Receipt, printReceipt: Receipt.PrintReceipt, extras: Any?) = listOf<IPrintable>()
    protected open fun getOrganization(receipt: Receipt, printReceipt: Receipt.PrintReceipt, extras: Any?) = Organization()
    protected open fun loadExtras(receipt: Receipt): Any? = null

    /**
     * A null copy name is omitted. A missing header date falls back to the current time.
     */
    private fun renderHeader(receipt: Receipt, extras: Any?, copyName: String?): List<IPrintable> {
        val result = mutableListOf<IPrintable>()
        val headerTitle = "${receipt.header.type.getTitle()} №${receipt.header.number}"
        val headerDate = receipt.header.date ?: Date()
        copyName?.let {
            result.add(PrintableAlignedText(PrintableAlignedText.Align.CENTER, copyName))
        }
        result.addAll(beforeHeader(receipt, extras))
        result.add(headerTitle.toIPrintable(PrintableAlignedText.Align.CENTER))
        result.add("от ${headerDate.formatDatetime()}".toIPrintable(PrintableAlignedText.Align.CENTER))
        return result
    }

    /**
     * Returns an empty list unless CASHIER_SIGNATURE is set. The signature line carries the
     * current user's name and today's date, not the receipt date.
     */
    private fun renderFooter(flags: Int): List<IPrintable> {
        val result = mutableListOf<IPrintable>()
        if (flags and CASHIER_SIGNATURE == 0) return result
        val currentUser = UserApi.getAuthenticatedUser(applicationContext)
                ?: throw RuntimeException("Пользователь не авторизован.")
        result.add(PrintableText("\r\n\r\n"))
        result.add(PrintableText("ПОДПИСЬ:"))
        result.add(PrintableText("<!->"))
        result.add("/ ${currentUser.getFullName()} /".toIPrintable(PrintableAlignedText.Align.RIGHT))
        result.add((Date().formatBirthdate()).toIPrintable(PrintableAlignedText.Align.RIGHT))
        return result
    }

    /**
     * All tax lookups for this print document use the receipt header date, or the current time if
     * that date is missing.
     */
    private fun renderPrintReceipt(receipt: Receipt, printReceipt: Receipt.PrintReceipt, flags: Int, extras: Any?): List<IPrintable> {
        val result = mutableListOf<IPrintable>()
        val date = receipt.header.date ?: Date()
        val allPositionsSum = printReceipt.positions.getTotalWithoutDiscounts()
        val documentDiscount = printReceipt.discount
        // The total is payments minus change; for example, 1000 paid with 150 change gives 850.
        val total = sum(printReceipt.payments.values).subtract(sum(printReceipt.changes.values))

        // Tax sums are keyed by tax number and added up over the positions returned by
        // ReceiptsHelper.positionsWithDocumentDiscount. HashMap iteration order decides the order
        // of the tax total lines.
        val taxes = HashMap<TaxNumber, BigDecimal>()
        ReceiptsHelper.positionsWithDocumentDiscount(printReceipt.positions, documentDiscount).forEach { receiptPosition ->
            result.add(PrintableText("<!->"))
            val taxNumber = receiptPosition.getTaxNumber(this, date)
            val taxVal = receiptPosition.getTaxValue(this, date)
            // Positions here get no prefix, so POSITION_NUMBER has no effect on them.
            result.addAll(printPosition(this, date, receiptPosition, "", flags))
            taxes[taxNumber] = (taxes[taxNumber] ?: BigDecimal.ZERO) + taxVal
        }

        result.addAll(afterPositions(receipt, printReceipt, extras))

        if (flags and RECEIPT_PURCHASER > 0)
            result.addAll(renderPurchaser(printReceipt))

        result.add(PrintableText(" "))
        // Without a document discount only ИТОГ is printed. With one, the discount shown is the
        // undiscounted positions sum minus the total; for example, 900 and 850 give СКИДКА 50.
        if (BigDecimal.ZERO.compareTo(documentDiscount) == 0) {
            result.add(PrintableText("<!LR>\r\nИТОГ\r\n=" + FormatHelper.FORMAT_PRICE.format(total)))
        } else {
            result.add(PrintableText("<!LR>\r\nОБЩАЯ СТОИМОСТЬ\r\n=" + FormatHelper.FORMAT_PRICE.format(allPositionsSum)))
            result.add(PrintableText("<!LR>\r\nСКИДКА\r\n=" + FormatHelper.FORMAT_PRICE.format(allPositionsSum.subtract(total))))
            result.add(PrintableText("<!LR>\r\nИТОГ\r\n=" + FormatHelper.FORMAT_PRICE.format(total)))
        }
        taxes.forEach { (taxNumber, taxVal) ->
            result.addAll(getTaxLine(date, taxNumber, taxVal, true))
        }
        result.add(PrintableText("ОПЛАТА"))
        try {
            // restSum starts at minus the total and grows by each payment. For example, 1000 paid
            // against 850 ends at 150, which is printed as СДАЧА; zero or a negative value omits
            // the line.
            var restSum = total.negate()
            printReceipt.payments.entries.forEach {
                val paymentTitle = it.key.getTitle()
                val paymentValue = FormatHelper.FORMAT_PRICE.format(it.value)
                val line = "<!LR>\r\n $paymentTitle\r\n=$paymentValue"
                restSum = restSum.add(it.value)
                result.add(PrintableText(line))
            }
            if (restSum > BigDecimal.ZERO) {
                val restText = "<!LR>\r\nСДАЧА\r\n=" + FormatHelper.FORMAT_PRICE.format(restSum)
                result.add(PrintableText(restText))
            }
        } catch (npe: NullPointerException) {
            LogHelper.postToastMessage(applicationContext, "Необходимо обновить прошивку терминала.")
            result.add(("=" + FormatHelper.FORMAT_PRICE.format(total)).toIPrintable(PrintableAlignedText.Align.RIGHT))
        }

        result.add("<!->".toIPrintable())
        result.addAll(afterPayments(receipt, printReceipt, extras))
        // Subclass values override the print group's values field by field.
        if (flags and RECEIPT_ORGANIZATION > 0) {
            val organization = getOrganization(receipt, printReceipt, extras)
            (organization.name ?: printReceipt.printGroup?.orgName)?.let { result.add(it.toIPrintable()) }
            (organization.address ?: printReceipt.printGroup?.orgAddress)?.let { result.add(it.toIPrintable()) }
            (organization.inn ?: printReceipt.printGroup?.orgInn)?.let { result.add("ИНН: $it".toIPrintable()) }
        }
        printReceipt.printGroup?.taxationSystem?.let {
            result.add("<!LR>\r\nСНО:\r\n${it.title}".toIPrintable())
        }
        result.add("<!LR>\r\nСайт ФНС:\r\nwww.nalog.ru".toIPrintable())
        // Agent types and subagent types are deduplicated separately, so a title present in both
        // lists prints twice. The joined text is printed only when it is not blank.
        val agentTypes = printReceipt.positions
                .mapNotNull { it.agentRequisites?.agent?.type }.toHashSet().map { it.getTitle() }
        val subagentTypes = printReceipt.positions
                .mapNotNull { it.agentRequisites?.subagent?.type }.toHashSet().map { it.getTitle() }
        val allAgentTypes = agentTypes + subagentTypes
        allAgentTypes.joinToString().takeIf { it.isNotBlank() }?.let {
            result.add(it.toIPrintable())
        }
        return result
    }

    /**
     * Adds nothing when the print group or purchaser is missing. The purchaser's document number
     * is printed under the INN label.
     */
    private fun renderPurchaser(receipt: Receipt.PrintReceipt): List<IPrintable> {
        val result = mutableListOf<IPrintable>()
        receipt.printGroup?.purchaser?.let { purchaser ->
            result.add(PrinterHelper.alignLeftRight("Покупатель:", purchaser.name))
            purchaser.documentNumber?.let {
                result.add(PrinterHelper.alignLeftRight("ИНН покупателя:", it))
            }
        }
        return result
    }

    /**
     * Sends a document holding one null printable to the printer that will be used: the Evotor
     * service for -1, the external driver otherwise. Any exception ends this step silently, so it
     * never stops the job.
     */
    private fun waitUntilPrinterIsFree(printerId: Int) {
        if (printerId == -1) {
            val service = DeviceServiceConnector.getPrinterService()
            try {
                service.printDocument(printerId, PrinterDocument(null as IPrintable?))
            } catch (e: Exception) {
                return
            }
        } else
            try {
                printerDriver.printDocument(printerId, PrinterDocument(null as IPrintable?))
            } catch (e: Exception) {
                return
            }
    }

    /**
     * Id -1 routes to the Evotor printer; any other id routes to the external driver.
     */
    private fun printDocument(printerDocument: PrinterDocument, printerId: Int) {
        if (printerId != -1) printUseExternalDriver(printerDocument, printerId)
        else printUseEvotor(printerDocument)
    }

    /**
     * Waits for the driver connection begun in onCreate, then converts the document to the
     * printer's allowed line length before printing.
     */
    private fun printUseExternalDriver(printerDocument: PrinterDocument, printerId: Int) {
        printerDriver.waitInitService(applicationContext)
        val allowableCount = printerDriver.getAllowableSymbolsLineLength(printerId)
        printerDriver.printDocument(printerId,
                PrinterHelper.convertToEvotor(printerDocument, allowableCount))
    }

    /**
     * Printer id -1 is passed to both the line-length query and the print call.
     */
    private fun printUseEvotor(printerDocument: PrinterDocument) {
        val service = DeviceServiceConnector.getPrinterService()
        val allowableCount = service.getAllowableSymbolsLineLength(-1)
        service.printDocument(-1,
                PrinterHelper.convertToEvotor(printerDocument, allowableCount))
    }
}
