/*
 * Queues and prints three kinds of restaurant order slips: service tickets, bills and
 * order-cancellation slips. The public companion functions turn an Order into an OrderHeader,
 * serialize it and the positions to JSON in an Intent, and enqueue that Intent as work.
 * onHandleWork later decodes the JSON and dispatches on the action to servicePrint, printCheck or
 * cancelOrder. Each handler builds a list of IPrintable lines and sends it to the printer chosen
 * in the settings: the external driver, the ServicePrint app, or the DeviceServiceConnector
 * printer at index -1. Progress is reported through local broadcasts (started, done, error), and
 * only servicePrint also writes the order back to the database.
 */
package ru.lorvabex.evotor.restaurant.services

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.reflect.TypeToken
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.exception.DriverException
import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotor.integration.apps.ServicePrint
import ru.lorvabex.evotor.integration.devices.PrintableAlignedText
import ru.lorvabex.evotor.integration.devices.PrintableAlignedText.Align
import ru.lorvabex.evotor.integration.devices.ReceiptPrinter
import ru.lorvabex.evotor.integration.devices.ReceiptPrinterService
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Employee
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.events.CancelPrintDoneEvent
import ru.lorvabex.evotor.restaurant.events.CheckPrintDoneEvent
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.events.PrintDoneEvent
import ru.lorvabex.evotor.restaurant.events.ServicePrintErrorEvent
import ru.lorvabex.evotor.restaurant.events.ServicePrintStartedEvent
import ru.lorvabex.evotor.restaurant.fragments.settings.PrintingSettingsFragment.PrintersAdapter
import ru.lorvabex.evotor.restaurant.helpers.DateFormatHelper
import ru.lorvabex.evotor.restaurant.helpers.NetMonetQRCodeGenerator
import ru.lorvabex.evotor.restaurant.helpers.QueuePrintableHelper
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.TipQRParameters
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.PrinterHelper
import ru.lorvabex.evotorhelpers.toEvotor
import ru.lorvabex.evotorhelpers.toIPrintable
import ru.lorvabex.helpers.formatDecimal
import ru.lorvabex.helpers.isZero

/**
 * Сервис печати чеков, позиций заказа и отмены позиций заказа
 * @see start
 */
class PrinterControllerService : JobIntentService() {

    /**
     * Lazy, so the service's Context is only read on first use inside a handler, after the
     * framework has attached it to the service, and not while the instance is being constructed.
     */
    private val settingsHelper: SettingsHelper by lazy { SettingsHelper(this) }
    private val databaseHelper: DatabaseHelper by lazy { DatabaseHelper.getInstance(this) }
    /**
     * A getter rather than a stored value, so each access asks the helper for writableDatabase
     * again.
     */
    private val database get() = databaseHelper.writableDatabase
    /**
     * Every status event in this class goes through this manager, so only receivers registered in
     * the same process with it, for example with getIntentFilter, receive them.
     */
    private val broadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(
            this
        )
    }

    /**
     * One driver object per service instance. printCheck and printUseExternalDriver each call
     * startInitConnection and then waitInitService on it before use, so no handler depends on an
     * earlier handler having connected it.
     */
    private val printerDriver = ReceiptPrinterService()

    companion object {
        /**
         * Печать чека
         */
        private const val ACTION_CHECK_PRINT = "ACTION_CHECK_PRINT"

        /**
         * Печать заказа
         */
        private const val ACTION_SERVICE_PRINT = "ACTION_SERVICE_PRINT"

        /**
         * Печать отмены заказа
         */
        private const val ACTION_CANCEL_ORDER = "ACTION_CANCEL_ORDER"

        /**
         * Json с информацией для печати
         */
        private const val EXTRA_HEADER_JSON = "EXTRA_HEADER_JSON"

        // Optional flag. start writes it only when a value is given, and onHandleWork reads it
        // with a false default, so only reprintBill produces true.
        private const val EXTRA_IS_REPRINT = "EXTRA_IS_REPRINT"

        // JSON array of Position written with ServerAPI.GSON and read back in onHandleWork as
        // List<Position>.
        private const val EXTRA_POSITIONS_JSON = "EXTRA_POSITIONS_JSON"

        /**
         * Отступ для текста в печатной форме
         */
        private const val TEXT_MARGIN = "  "

        /**
         * Добавить в очередь печать
         * @param context контекст
         * @param action тип действия печати ACTION_*
         * @param header Заголок для печати
         * @param positions Позиции для печати
         */
        private fun start(
            context: Context,
            action: String,
            header: OrderHeader,
            positions: Array<Position>,
            isReprint: Boolean? = null
        ) {
            // The action string is also the dispatch key in onHandleWork. Header and positions are
            // converted to JSON text so they can travel as plain string extras.
            val intent = Intent(action)
            intent.putExtra(EXTRA_HEADER_JSON, ServerAPI.GSON.toJson(header))
            intent.putExtra(EXTRA_POSITIONS_JSON, ServerAPI.GSON.toJson(positions))
            if (isReprint != null)
                intent.putExtra(EXTRA_IS_REPRINT, isReprint)

            // Every request uses job id 1 for this class, so all print requests share one work
            // queue, and JobIntentService hands them to onHandleWork one at a time on a background
            // thread.
            enqueueWork(
                context,
                PrinterControllerService::class.java,
                1,
                intent
            )
        }

        /**
         * Печать изменений заказа
         */
        fun printChanges(
            context: Context,
            order: Order,
            changes: List<Position>,
            userName: String
        ) {
            // Only the positions passed in as changes reach the ticket. Positions of the order
            // that are not in the list are not printed, though servicePrint later marks every
            // stored position as printed.
            val orderInfo = OrderHeader(order, userName)
            this.start(
                context, ACTION_SERVICE_PRINT,
                orderInfo, changes.toTypedArray()
            )
        }

        /**
         * Печать отмены заказа
         */
        fun printCancel(
            context: Context,
            order: Order,
            reason: String,
            userName: String,
            positions: List<Position>
        ) {
            // The reason travels inside CancelOrderHeader. The positions are sent as given, and
            // cancelOrder negates their quantities before printing.
            this.start(
                context, ACTION_CANCEL_ORDER,
                CancelOrderHeader(order, reason, userName),
                positions.toTypedArray()
            )
        }

        /**
         * Печать счета
         */
        fun printBill(
            context: Context,
            order: Order,
            userName: String
        ) {
            val orderInfo = OrderHeader(order, userName)
            // A bill uses every position of the order, each converted with toPosition, rather than
            // a list of changes.
            val positionsForCheckPrint = order.positions.map {
                it.toPosition(context)
            }

            // No isReprint value is passed, so the extra is absent and printCheck titles the bill
            // СЧЕТ.
            this.start(
                context, ACTION_CHECK_PRINT,
                orderInfo,
                positionsForCheckPrint.toTypedArray()
            )
        }

        /**
         * Повторная печать счета
         */
        fun reprintBill(
            context: Context,
            order: Order,
            userName: String
        ) {
            val orderInfo = OrderHeader(order, userName)
            val positionsForCheckPrint = order.positions.map {
                it.toPosition(context)
            }

            // Identical to printBill except that isReprint is true. That switches the bill title
            // to КОПИЯ СЧЕТА and is echoed back in CheckPrintDoneEvent.
            this.start(
                context, ACTION_CHECK_PRINT,
                orderInfo,
                positionsForCheckPrint.toTypedArray(),
                true
            )
        }

        @JvmStatic
        fun getIntentFilter(): IntentFilter {
            // Lists the five print-status actions the handlers broadcast. OrderChangedEvent, which
            // servicePrint also sends, is not included, so a receiver registered only with this
            // filter does not hear about order changes.
            val intentFilter = IntentFilter()
            intentFilter.addAction(ServicePrintStartedEvent.ACTION)
            intentFilter.addAction(PrintDoneEvent.ACTION)
            intentFilter.addAction(CheckPrintDoneEvent.ACTION)
            intentFilter.addAction(CancelPrintDoneEvent.ACTION)
            intentFilter.addAction(ServicePrintErrorEvent.ACTION)
            return intentFilter
        }

        /**
         * Получение принтера чеков
         */
        private fun getReceiptPrinter(context: Context, printerId: Long): ReceiptPrinter? {
            // A null result makes callers fall back to the DeviceServiceConnector printer. This
            // happens when the external driver is not installed or the id is zero or negative;
            // only a positive id with the driver present is looked up.
            if (!ReceiptPrinter.isDriverInstalled(context))
                return null

            if (printerId <= 0)
                return null

            return ReceiptPrinter.getPrinter(context, printerId)
        }

        /**
         * Получение длины чека
         */
        private fun getPrintWidth(context: Context, printer: ReceiptPrinter?): Int {
            // With no driver printer, the line length comes from the connector's printer at index
            // -1. Otherwise it comes from the driver printer's own allowableSymbolsLineLength.
            return if (printer == null) {
                // startInitConnections precedes getPrinterService on every connector path in this
                // class, so the printer service is requested only after connecting has been
                // started.
                DeviceServiceConnector.startInitConnections(context)
                DeviceServiceConnector.getPrinterService().getAllowableSymbolsLineLength(-1)
            } else {
                printer.allowableSymbolsLineLength
            }
        }

        /**
         * Печать документа
         * @param context - контекст
         * @param printer - принтер
         * @param document - документ для печати
         */
        private fun printDocument(
            context: Context,
            printer: ReceiptPrinter?,
            document: PrinterDocument
        ) {
            // Same split as getPrintWidth: a null printer means the connector printer at index -1,
            // otherwise the driver prints by the printer's id.
            if (printer == null) {
                DeviceServiceConnector.startInitConnections(context)
                val printerService = DeviceServiceConnector.getPrinterService();
                printerService.printDocument(-1, document)
            } else {
                // The driver path receives the document unchanged; only callers that print to the
                // connector convert it with toEvotor first.
                ReceiptPrinter.printDocument(context, printer.id, document)
            }
        }
    }

    /**
     * Any exception while decoding or dispatching is only logged here. The handlers send their own
     * error broadcasts, but a failure at this level, such as malformed JSON, reaches no receiver.
     */
    override fun onHandleWork(intent: Intent) {
        try {
            val action = intent.action
            val orderInfoJson =
                intent.getStringExtra(EXTRA_HEADER_JSON) ?: return //нет шапки заказа - смысла ей печатать не будет
            // May be null if the extra is missing; it is handed to Gson as is.
            val positionsJson = intent.getStringExtra(EXTRA_POSITIONS_JSON)

            // The anonymous TypeToken subclass keeps the generic element type, which a plain List
            // class token would lose to erasure, so each element is built as a Position.
            val positions = ServerAPI.GSON.fromJson<List<Position>>(
                positionsJson,
                object : TypeToken<List<Position>>() {

                }.type
            )

            // Only reprintBill sets this extra, so all other requests read false.
            val isReprint = intent.getBooleanExtra(EXTRA_IS_REPRINT, false)

            // An action other than the three ACTION_ constants matches no branch, and the work
            // item ends without printing or broadcasting anything.
            when (action) {
                ACTION_CHECK_PRINT -> printCheck(
                    ServerAPI.GSON.fromJson(
                        orderInfoJson,
                        object : TypeToken<OrderHeader>() {

                        }.type
                    ),
                    positions,
                    isReprint
                )
                ACTION_SERVICE_PRINT -> servicePrint(
                    ServerAPI.GSON.fromJson(
                        orderInfoJson,
                        object : TypeToken<OrderHeader>() {

                        }.type
                    ),
                    positions
                )
                // Decoded as CancelOrderHeader rather than OrderHeader, so the reason field is
                // read back from the JSON.
                ACTION_CANCEL_ORDER -> cancelOrder(
                    ServerAPI.GSON.fromJson(
                        orderInfoJson,
                        object : TypeToken<CancelOrderHeader>() {

                        }.type
                    ),
                    positions
                )
            }

        } catch (e: Exception) {
            // applicationContext is used because this catch covers failures that happen before any
            // handler runs.
            LogHelper.showException(applicationContext, e)
        }

    }

    //region ServicePrint

    private fun servicePrint(
        header: OrderHeader,
        positions: List<Position>
    ) {
        try {
            // Sent before any printer work, so listeners can show the service_printing message
            // while the slip prints.
            broadcastManager.sendBroadcast(
                ServicePrintStartedEvent(
                    header.uuid,
                    getString(R.string.service_printing)
                ).toIntent()
            )

            // The header list is built first. The driver and connector paths then append the
            // rendered positions to this same list before printing it.
            val headerLines = buildServiceHeaderLines(header)

            when {
                // NO_PRINTER_ID prints nothing, but execution continues. Positions are still
                // marked printed, the next action is updated, and PrintDoneEvent is sent.
                settingsHelper.servicePrinterId == PrintersAdapter.NO_PRINTER_ID -> Unit
                // The ServicePrint app is used only if it is installed. If SERVICE_PRINT_ID is
                // selected but the app is missing, control falls to the else branch and the driver
                // or connector path runs with that id.
                settingsHelper.servicePrinterId == PrintersAdapter.SERVICE_PRINT_ID && ServicePrint.isAppInstalled(
                    applicationContext
                ) -> ServicePrint.printDocuments(applicationContext, headerLines, ArrayList(positions))
                else -> when (ReceiptPrinter.isDriverInstalled(applicationContext)) {
                    // With the driver installed, servicePrinterId is passed to the driver as the
                    // device index.
                    true -> printUseExternalDriver(
                        headerLines,
                        positions
                    )
                    // Without the driver, the connector printer is used, and servicePrinterId is
                    // not consulted.
                    false -> printUseEvotor(
                        headerLines,
                        positions
                    )
                }
            }

            // The order is reloaded from the database by uuid instead of being rebuilt from the
            // header. If no row is found, nothing is written, but PrintDoneEvent is still sent.
            val order = Order.select(database, header.uuid)

            if (order != null) {
                // Every stored position gets quantityPrinted equal to its quantity, including
                // positions that were not part of this ticket.
                order.positions.forEach {
                    it.quantityPrinted = it.quantity
                }

                // Worked cases. No table gives payment. A table with checkBeforePayment on and a
                // current action other than check gives creditPrint. A table whose action is
                // already check, or a table with the setting off, gives check.
                order.nextAction =
                    if (order.tableUuid == null)
                        Order.NextAction.payment
                    else if (order.tableUuid != null && settingsHelper.checkBeforePayment
                        && order.nextAction != Order.NextAction.check
                    )
                        Order.NextAction.creditPrint
                    else
                        Order.NextAction.check

                // The order is written before OrderChangedEvent is broadcast, so listeners that
                // reload the order see the updated values.
                order.write(database)
                broadcastManager.sendBroadcast(OrderChangedEvent(order.uuid).toIntent())
            }

            // Sent only when printing and the database update finished without throwing.
            broadcastManager.sendBroadcast(PrintDoneEvent(header.uuid).toIntent())

        } catch (e: Exception) {
            // On failure, PrintDoneEvent is not sent. If the exception came before order.write,
            // the database is left unchanged.
            LogHelper.showException(this, e)
            broadcastManager.sendBroadcast(
                ServicePrintErrorEvent(
                    header.uuid,
                    getString(R.string.printing_error_message, e.message)
                ).toIntent()
            )
        }
    }

    private fun buildServiceHeaderLines(orderHeader: OrderHeader): ArrayList<IPrintable> {
        // The when covers both template options. Each branch returns a fresh mutable list, because
        // callers append position lines to it.
        val headerLines = when (settingsHelper.servicePrintTemplateOption) {
            SettingsHelper.ServicePrintTemplateOption.STANDARD -> ArrayList<IPrintable>().apply {
                // STANDARD template: the queue image comes first, but only when there is a queue
                // number. It is followed by the full header with title and print date.
                addAll(makeQueueNumber(orderHeader.queueNumber))
                addAll(
                    makeServiceHeader(
                        orderNumber = orderHeader.id,
                        orderDate = orderHeader.orderDate,
                        tableNumber = orderHeader.tableNumber,
                        userName = orderHeader.userName,
                        reason = null,
                        title = "СЕРВИС-ПЕЧАТЬ",
                        showPrintDate = true,
                        showTitle = true,
                        comment =
                        if (settingsHelper.isPrintComment)
                            orderHeader.comment else
                            null
                    )
                )
            }
            // BIG_QUEUE_NUMBER template: a text headline replaces the queue image, and the header
            // is built without title or print date.
            SettingsHelper.ServicePrintTemplateOption.BIG_QUEUE_NUMBER ->
                makeServiceHeaderBigQueue(
                    orderNumber = orderHeader.id,
                    queueNumber = orderHeader.queueNumber,
                    orderDate = orderHeader.orderDate,
                    tableNumber = orderHeader.tableNumber,
                    comment =
                    if (settingsHelper.isPrintComment)
                        orderHeader.comment else
                        null,
                    userName = orderHeader.userName
                )
        }
        return headerLines
    }

    private fun makeQueueNumber(queueNumber: Int?): Array<IPrintable> {
        // A null queue number yields an empty array, so the STANDARD header then starts directly
        // with the title.
        return queueNumber?.let { QueuePrintableHelper.renderQueueImage(it) } ?: arrayOf()
    }

    private fun makeServiceHeaderBigQueue(
        orderNumber: Long,
        queueNumber: Int?,
        orderDate: Date,
        tableNumber: Int?,
        userName: String,
        comment: String?
    ): ArrayList<IPrintable> {
        val headerLines = arrayListOf<IPrintable>()
        // The headline text built from both the queue and order numbers gets the same markup
        // prefix that renderPosition uses for big fonts, and is centered.
        val queueText = toIPrintable("<!wh>" + QueuePrintableHelper.buildBigQueueHeadline(queueNumber, orderNumber), Align.CENTER)
        headerLines.add(queueText)
        // Two line breaks separate the headline from the header lines that follow.
        headerLines.add(toIPrintable("\r\n"))
        headerLines.add(toIPrintable("\r\n"))

        headerLines.addAll(
            makeServiceHeader(
                orderNumber = orderNumber,
                orderDate = orderDate,
                tableNumber = tableNumber,
                userName = userName,
                reason = null,
                title = "СЕРВИС-ПЕЧАТЬ",
                showPrintDate = false,
                showTitle = false,
                comment = comment
            )
        )
        return headerLines
    }

    /**
     * Формирование заголовка печати для сервис-печати
     * @param orderNumber Номер заказа
     * @param tableNumber номер столика
     * @param userName фио официанта
     * @param reason причина аннулирования или null, если печатается не аннулирование
     * @param showPrintDate Добавлять ли время печати
     */
    private fun makeServiceHeader(
        orderNumber: Long,
        orderDate: Date,
        tableNumber: Int?,
        userName: String,
        reason: String?,
        title: String,
        showPrintDate: Boolean,
        showTitle: Boolean,
        comment: String?
    ): ArrayList<IPrintable> {
        // Lines are added in a fixed order: title, order and table, order date, waiter, print
        // date, comment, delimiter. The title, print date and comment lines are optional.
        val headerLines = arrayListOf<IPrintable>()

        // Заголовок
        if (showTitle)
            // The title line appears only when showTitle is set. servicePrint's STANDARD template
            // and cancelOrder set it; the big-queue template does not.
            headerLines.add(PrintableAlignedText(Align.CENTER, title))

        // Номер заказа и столика
        headerLines.add(
            toIPrintable(
                "${getString(R.string.order, orderNumber)} " + (tableNumber?.let {
                    // When tableNumber is null, the no_table string takes the table's place after
                    // the order text, so the order line is always printed.
                    getString(
                        R.string.table,
                        it
                    )
                }
                        ?: getString(R.string.no_table))
            )
        )

        // Дата заказа
        headerLines.add(
            PrintableText(
                "От ${DateFormatHelper.format(
                    orderDate
                )}"
            )
        )

        // The waiter line uses the user name carried in the header, meaning the person who
        // requested the print.
        headerLines.add(
            PrintableText(
                getString(
                    R.string.waiter_text,
                    userName
                )
            )
        )

        // Дата печати
        if (showPrintDate)
            // The print date is the current time, distinct from the orderDate line above. For
            // cancellations both lines show the current time, since cancelOrder passes Date() as
            // orderDate.
            headerLines.add(
                PrintableText(
                    "Дата печати: ${DateFormatHelper.format(
                        Date()
                    )}"
                )
            )

        // Комментарий
        if (comment != null)
            // Any non-null comment is printed, including an empty one. The label and the text are
            // separated by TEXT_MARGIN.
            headerLines.add(toIPrintable("Комментарий:$TEXT_MARGIN$comment"))

        // A fixed 20-dash delimiter, centered, that does not depend on the printer width.
        headerLines.add(
            PrintableAlignedText(
                Align.CENTER,
                "--------------------"
            )
        )

        return headerLines
    }

    private fun printUseExternalDriver(
        headerLines: ArrayList<IPrintable>,
        positions: List<Position>
    ) {
        // The connection is started and then awaited before the line length is read. The Long
        // printer id from the settings is narrowed to Int for the driver.
        printerDriver.startInitConnection(applicationContext, false)
        printerDriver.waitInitService(applicationContext)
        val printWidth = printerDriver.getAllowableSymbolsLineLength(settingsHelper.servicePrinterId.toInt())

        // Dash lines between positions are drawn only for the STANDARD template.
        headerLines.addAll(
            renderPositions(
                positions,
                printWidth,
                settingsHelper.useBigFont,
                settingsHelper.servicePrintTemplateOption == SettingsHelper.ServicePrintTemplateOption.STANDARD
            )
        )

        // The driver receives the document without convertToEvotor, unlike printUseEvotor.
        printerDriver.printDocument(
            settingsHelper.servicePrinterId.toInt(),
            PrinterDocument(*headerLines.toTypedArray())
        )
    }

    private fun printUseEvotor(
        headerLines: ArrayList<IPrintable>,
        positions: List<Position>
    ) {
        DeviceServiceConnector.startInitConnections(applicationContext)
        // Index -1 is the device index used for the connector printer throughout this class.
        val printWidth = DeviceServiceConnector.getPrinterService().getAllowableSymbolsLineLength(-1)

        headerLines.addAll(
            renderPositions(
                positions,
                printWidth,
                settingsHelper.useBigFont,
                settingsHelper.servicePrintTemplateOption == SettingsHelper.ServicePrintTemplateOption.STANDARD
            )
        )

        val document = PrinterDocument(*headerLines.toTypedArray())
        // The document is converted with the width just queried before it goes to the connector
        // printer.
        DeviceServiceConnector.getPrinterService().printDocument(-1, PrinterHelper.convertToEvotor(document, printWidth))
    }

    /**
     * Numbering depends on the sign of the quantity. For example, a third position with quantity 2
     * gets "3. ", a zero quantity is also numbered, and a negative quantity gets "ОТКАЗ|" with no
     * number.
     */
    private fun renderPositions(positions: List<Position>, maxLength: Int, printBigFonts: Boolean?, usePositionDelimiter: Boolean): List<IPrintable> {
        val renderedPositions = mutableListOf<IPrintable>()
        positions.forEachIndexed { index, position ->
            val prefix = when (position.quantity.compareTo(BigDecimal.ZERO)) {
                // BigDecimal.compareTo returns only -1, 0 or 1, so one of these two branches
                // always applies.
                0, 1 -> "${index + 1}. "
                -1 -> "ОТКАЗ|"
                else -> throw IllegalStateException()
            }

            // The marker is passed as indexSubString with an empty prefix, so it appears only on
            // the position's own name line, not on its quantity line or its subposition lines.
            renderedPositions.addAll(renderPosition(maxLength, "", prefix, position, null, printBigFonts))

            if (usePositionDelimiter) {
                // A full-width dash line follows every position, including the last one.
                renderedPositions.add(PrintableText(PrinterHelper.getDelimiter("-", maxLength)))
            }
        }

        return renderedPositions
    }

    /**
     * Формирование строк для одной позиции
     * @param width длина подключеннок печатной машины
     * @param prefix отступ текста
     * @param indexSubString номер позиции
     * @param position Позиция
     * @param action Действие с позицией или null
     * @return ArrayList строк
     */
    private fun renderPosition(
        width: Int,
        prefix: String,
        indexSubString: String,
        position: Position,
        action: String?,
        printBigFonts: Boolean?
    ): List<IPrintable> {
        val renderedPosition = mutableListOf<IPrintable>()

        // The size markup is added only when printBigFonts is exactly true; null and false both
        // give an empty prefix.
        val sizePrefix = if (printBigFonts == true) "<!wh>" else ""

        // вывод информации по позиции
        renderedPosition.add(
            toIPrintable(
                "$sizePrefix$prefix${indexSubString}${position.name}"
            )
        )
        // The absolute value is used, so a refused position with quantity -2 prints "=2". The sign
        // shows only through the ОТКАЗ| marker.
        val posQuantity = position.quantity.abs()

        // The quantity line is right-aligned and formatted with the position's measurePrecision.
        renderedPosition.add(
                toIPrintable(
                    "$sizePrefix${prefix}=${posQuantity.formatDecimal(position.measurePrecision)}",
                    Align.RIGHT
                )
        )

        //возможные действия над позицией при сервис печати
        if (action != null) {
            renderedPosition.addAll(
                    listOf(
                            toIPrintable("$sizePrefix$TEXT_MARGIN$action")
                    )
            )
        }

        // Вывод информации по дочерним позициям
        position.subPositions?.let {
            // Recursive call. Each level appends TEXT_MARGIN to the prefix and drops the number,
            // so a subposition two levels down is indented by four spaces. A null subPositions
            // list adds nothing.
            it.flatMap { subPos ->
                renderPosition(
                    width,
                    "$prefix$TEXT_MARGIN",
                    "",
                    subPos,
                    null,
                    printBigFonts
                )
            }.let {
                // Subposition lines are added after the parent's name and quantity lines, so each
                // child follows its parent.
                renderedPosition.addAll(it)
            }
        }

        return renderedPosition
    }

    //endregion

    //region PrintCheck
    private fun printCheck(header: OrderHeader, positions: List<Position>, isReprint: Boolean) {
        // With no check printer, the service still reports CheckPrintDoneEvent with isReprint, so
        // callers continue as if the bill had printed. No started event is sent in this case.
        if (settingsHelper.checkPrinterId == PrintersAdapter.NO_PRINTER_ID) {
            broadcastManager.sendBroadcast(
                CheckPrintDoneEvent(
                    header.uuid,
                    isReprint
                ).toIntent()
            )
            return
        }
        try {
            broadcastManager.sendBroadcast(
                ServicePrintStartedEvent(
                    header.uuid,
                    getString(R.string.check_printing)
                ).toIntent()
            )

            // Three routes. EVOTOR_ID uses the connector. Any other id with the driver installed
            // uses the driver. Any other id without the driver falls back to the connector.
            val isUseEvotor = settingsHelper.checkPrinterId == PrintersAdapter.EVOTOR_ID
            if (!isUseEvotor) {
                if (ReceiptPrinter.isDriverInstalled(applicationContext)) {
                    printerDriver.startInitConnection(applicationContext, false)
                    printerDriver.waitInitService(applicationContext)
                } else
                    DeviceServiceConnector.startInitConnections(applicationContext)
            } else {
                DeviceServiceConnector.startInitConnections(applicationContext);
            }

            // The line width comes from the same route that was connected above, so layout and
            // printing use the same device.
            val printerSymbolsPerLine = if (!isUseEvotor) {
                if (ReceiptPrinter.isDriverInstalled(applicationContext))
                    printerDriver.getAllowableSymbolsLineLength(settingsHelper.checkPrinterId.toInt())
                else
                    DeviceServiceConnector.getPrinterService()
                            .getAllowableSymbolsLineLength(-1)
            } else {
                DeviceServiceConnector.getPrinterService()
                    .getAllowableSymbolsLineLength(-1)
            }

            val printableLines = arrayListOf<IPrintable>()
            // The title is padded to the printer's symbols-per-line so that it appears centered.
            val title = PrinterHelper.alignCenter(
                if (!isReprint) "СЧЕТ" else "КОПИЯ СЧЕТА",
                printerSymbolsPerLine
            )
            printableLines.add(PrintableText(title))

            val orderNumber = header.id
            val tableNumber = header.tableNumber
            val userName = header.userName
            // The order text goes on the left and the table on the right. The table is shown as a
            // bare number here, unlike the service header, or as no_table when absent.
            val orderTitle =
                PrinterHelper.alignLeftRight(
                    getString(R.string.order, orderNumber),
                    tableNumber?.toString() ?: getString(R.string.no_table),
                    printerSymbolsPerLine
                )

            printableLines.add(PrintableText(orderTitle))
            // The bill shows the time of printing, not the order's orderDate.
            printableLines.add(PrintableText("От ${DateFormatHelper.format(Date())}"))
            printableLines.add(
                PrintableText(
                    getString(
                        R.string.waiter_text,
                        userName
                    )
                )
            )

            printableLines.add(
                PrintableText(
                    PrinterHelper.getDelimiter(
                        "-",
                        printerSymbolsPerLine
                    )
                )
            )

            // Running total of the sums of all positions and their modifiers. It is used for ИТОГО
            // and as the base for the discount.
            var totalCheckSum = BigDecimal.ZERO
            positions.forEach { p ->
                val qty = p.quantity
                val amount = p.priceWithDiscountPosition
                val amountSum = p.totalWithoutDocumentDiscount

                // Quantity is shown to 3 decimals and amounts to 2. For example, quantity 2, price
                // 150 and sum 300 print as "2.000 x 150.00 = 300.00", aligned against the name.
                val qtyString = qty.setScale(3, RoundingMode.HALF_UP).toPlainString()
                val amountString = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
                val amountSumString = amountSum.setScale(2, RoundingMode.HALF_UP).toPlainString()

                val positionName = p.name
                val string =
                    PrinterHelper.alignLeftRight(
                        positionName,
                        "$qtyString x $amountString = $amountSumString",
                        printerSymbolsPerLine
                    )

                printableLines.add(PrintableText(string))
                // A null subPositions list is treated as empty, so such a position prints only its
                // own line.
                for (modifier in p.subPositions.orEmpty()) {
                    val modifierName = modifier.name
                    val modifierQty = modifier.quantity
                    val modifierOneAmount = modifier.priceWithDiscountPosition
                    val modifierSumAmount = modifier.totalWithoutDocumentDiscount

                    // Modifier quantities use their own measurePrecision rather than the fixed 3
                    // decimals used for positions.
                    val modifierQtyString = modifierQty
                        .setScale(modifier.measurePrecision, RoundingMode.HALF_UP)
                        .toPlainString()
                    val modifierOneAmountString = modifierOneAmount
                        .setScale(2, RoundingMode.HALF_UP)
                        .toPlainString()
                    val modifierSumAmountString = modifierSumAmount
                        .setScale(2, RoundingMode.HALF_UP)
                        .toPlainString()

                    val modifierString =
                        "$modifierQtyString x $modifierOneAmountString = $modifierSumAmountString"

                    // A modifier with a zero sum prints only its indented name. Adding it to the
                    // total below then adds nothing.
                    val modifierLine = if (modifierSumAmount.compareTo(BigDecimal.ZERO) == 0) {
                        "$TEXT_MARGIN$modifierName"
                    } else {
                        PrinterHelper.alignLeftRight(
                            "$TEXT_MARGIN$modifierName",
                            modifierString,
                            printerSymbolsPerLine
                        )
                    }
                    printableLines.add(PrintableText(modifierLine))

                    totalCheckSum = totalCheckSum.add(modifierSumAmount)
                }

                // A dash line follows each position together with its modifiers.
                printableLines.add(
                    PrintableText(
                        PrinterHelper.getDelimiter(
                            "-",
                            printerSymbolsPerLine
                        )
                    )
                )

                // The position's own sum is added after its modifiers. For example, a 300 position
                // with a 50 modifier adds 350 to the total.
                totalCheckSum = totalCheckSum.add(amountSum)
            }

            val discount = header.discount
            // The discount is calculated on the full total including modifiers. A missing
            // discount, or one that works out to zero, gives a single ИТОГО line.
            val discountAmount = discount?.calculate(totalCheckSum)
            if (discountAmount == null || discountAmount.isZero) {
                val totalCheckSumString = SettingsHelper.CURRENCY_FORMAT.format(totalCheckSum)

                val totalSum =
                    PrinterHelper.alignLeftRight(
                        "ИТОГО: ",
                        totalCheckSumString,
                        printerSymbolsPerLine
                    )

                printableLines.add(PrintableText(totalSum))
            } else {
                // With a discount, three lines are printed. For example, a total of 500 with a
                // discount amount of 50 gives ОБЩАЯ СТОИМОСТЬ 500, a СКИДКА line from
                // discount.toString(), and ИТОГО 450.
                val totalCheckSumString = SettingsHelper.CURRENCY_FORMAT.format(totalCheckSum)
                printableLines.add(
                    PrintableText(
                        PrinterHelper.alignLeftRight(
                            "ОБЩАЯ СТОИМОСТЬ: ",
                            totalCheckSumString,
                            printerSymbolsPerLine
                        )
                    )
                )
                printableLines.add(
                    PrintableText(
                        PrinterHelper.alignLeftRight(
                            "СКИДКА: ",
                            header.discount.toString(),
                            printerSymbolsPerLine
                        )
                    )
                )
                printableLines.add(
                    PrintableText(
                        PrinterHelper.alignLeftRight(
                            "ИТОГО: ",
                            SettingsHelper.CURRENCY_FORMAT.format(totalCheckSum.subtract(discountAmount)),
                            printerSymbolsPerLine
                        )
                    )
                )
            }

            // The QR block is added only when netMonetWPid is set, the header has a userUuid, and
            // that employee has a NetMonet code. Otherwise it is skipped without any message.
            settingsHelper.netMonetWPid?.let { netMonetWPid ->
                val netMonetCode = if (header.userUuid != null) {
                    val db = databaseHelper.writableDatabase
                    Employee.getNetMonetCode(db, header.userUuid)
                } else {
                    null
                }

                netMonetCode?.let {
                    // The pixel width comes from the printer the bill goes to: the driver's check
                    // printer, or the built-in one.
                    val printWidth = when (!isUseEvotor && ReceiptPrinter.isDriverInstalled(applicationContext)) {
                        true -> printerDriver.getAllowablePixelLineLength(settingsHelper.checkPrinterId.toInt())
                        false -> DeviceServiceConnector.getPrinterService()
                            .getAllowablePixelLineLength(-1)
                    }

                    // The QR uses header.total, taken from the order's
                    // totalWithoutDocumentDiscount and possibly null, not the ИТОГО figure
                    // computed above.
                    val parameters =
                        TipQRParameters(
                            header.total,
                            null,
                            header.tableNumber?.toString()
                        )

                    val qrLines =
                        NetMonetQRCodeGenerator.generate(netMonetWPid, netMonetCode, parameters, printWidth)
                    // The generator returns printable lines, which are appended after the totals.
                    printableLines.addAll(qrLines)
                }
            }

            // A trailing line break ends the document.
            printableLines.add(toIPrintable("\r\n"))

            when {
                // This condition mirrors the width route chosen above. The connector path converts
                // the document, querying the line length again.
                isUseEvotor || !ReceiptPrinter.isDriverInstalled(applicationContext) -> {
                    val printerService = DeviceServiceConnector.getPrinterService();
                    printerService.printDocument(
                        -1,
                        PrinterHelper.convertToEvotor(
                            PrinterDocument(*printableLines.toTypedArray()),
                            DeviceServiceConnector.getPrinterService().getAllowableSymbolsLineLength(-1)
                        )
                    )
                }
                else -> {
                    // The driver prints to the check printer id from the settings, narrowed to
                    // Int.
                    val checkPrinterId = settingsHelper.checkPrinterId.toInt()
                    printerDriver.printDocument(checkPrinterId, PrinterDocument(*printableLines.toTypedArray()))
                }
            }

            // Sent only after printDocument returned without an exception.
            broadcastManager.sendBroadcast(
                CheckPrintDoneEvent(
                    header.uuid,
                    isReprint
                ).toIntent()
            )
        } catch (e: DriverException) {
            // DriverException is caught before the general case so that the error text can use its
            // driverMessage.
            LogHelper.showException(this, e)
            broadcastManager.sendBroadcast(
                ServicePrintErrorEvent(
                    header.uuid,
                    getString(R.string.printing_error_message, e.driverMessage)
                ).toIntent()
            )
        } catch (e: Exception) {
            // For any other exception, the error text uses e.message, which may be null.
            LogHelper.showException(this, e)
            broadcastManager.sendBroadcast(
                ServicePrintErrorEvent(
                    header.uuid,
                    getString(R.string.printing_error_message, e.message)
                ).toIntent()
            )
        }

    }
    //endregion

    //region ServiceCancel
    private fun cancelOrder(header: CancelOrderHeader, positions: List<Position>) {
        // Cancellations use the service printer setting. With none set, a done event carrying the
        // reason is sent and nothing is printed.
        if (this.settingsHelper.servicePrinterId == PrintersAdapter.NO_PRINTER_ID) {
            broadcastManager.sendBroadcast(
                CancelPrintDoneEvent(
                    header.uuid,
                    header.reason
                ).toIntent()
            )
            return
        }

        try {
            broadcastManager.sendBroadcast(
                ServicePrintStartedEvent(
                    header.uuid,
                    getString(R.string.service_printing)
                ).toIntent()
            )

            val orderNumber = header.id
            val tableNumber = header.tableNumber
            val userName = header.userName
            val reason = header.reason
            val title = "ОТМЕНА ЗАКАЗА"

            // The header uses the current time as orderDate and the title ОТМЕНА ЗАКАЗА, shows the
            // print date, and never includes the order comment.
            val headerLines = makeServiceHeader(
                orderNumber = orderNumber,
                orderDate = Date(),
                tableNumber = tableNumber,
                userName = userName,
                reason = reason,
                title = title,
                showPrintDate = true,
                showTitle = true,
                comment = null
            )

            // отменяем все позиции
            val onlyCanceledPositions = positions.map {
                // Negating makes positive quantities render as refusals. For example, quantity 2
                // becomes -2 and prints "ОТКАЗ|Name" and "=2". An input of -1 becomes 1 and is
                // printed with a number instead.
                Position.Builder.copyFrom(it)
                    .setQuantity(it.quantity.negate())
                    .build()
            }

            when {
                // The ServicePrint app also receives the negated positions.
                this.settingsHelper.servicePrinterId == PrintersAdapter.SERVICE_PRINT_ID && ServicePrint.isAppInstalled(
                    applicationContext
                ) -> ServicePrint.printDocuments(
                    applicationContext,
                    headerLines,
                    ArrayList(onlyCanceledPositions)
                )
                else -> {
                    // A null result, when the driver is missing or the id is not positive, selects
                    // the connector printer.
                    val printer = getReceiptPrinter(
                        applicationContext,
                        this.settingsHelper.servicePrinterId
                    )
                    // printBigFonts is null here, so cancellation slips never get the size markup,
                    // whatever useBigFont is set to.
                    headerLines.addAll(
                        renderPositions(
                            onlyCanceledPositions,
                            getPrintWidth(
                                this,
                                printer
                            ),
                            null,
                            settingsHelper.servicePrintTemplateOption ==  SettingsHelper.ServicePrintTemplateOption.STANDARD
                        )
                    )

                    val document = PrinterDocument(*headerLines.toTypedArray())
                    // Only the connector path gets toEvotor conversion, at a width fetched again
                    // via getPrintWidth.
                    printDocument(
                        applicationContext,
                        printer,
                        if (printer == null) document.toEvotor(
                            getPrintWidth(this, printer)
                        ) else document
                    )
                }
            }

            // The reason is echoed back in the done event. It is sent only after printing returned
            // without an exception.
            broadcastManager.sendBroadcast(
                CancelPrintDoneEvent(
                    header.uuid,
                    header.reason
                ).toIntent()
            )
        } catch (e: DriverException) {
            // DriverException is caught separately so that the error text can use driverMessage.
            LogHelper.showException(this, e)
            broadcastManager.sendBroadcast(
                ServicePrintErrorEvent(
                    header.uuid,
                    getString(R.string.printing_error_message, e.driverMessage)
                ).toIntent()
            )
        } catch (e: Exception) {
            // For any other exception, the error text falls back to e.message.
            LogHelper.showException(this, e)
            broadcastManager.sendBroadcast(
                ServicePrintErrorEvent(
                    header.uuid,
                    getString(R.string.printing_error_message, e.message)
                ).toIntent()
            )
        }

    }
    //endregion

    open class OrderHeader(
        order: Order,
        @SerializedName("user_name")
        val userName: String
    ) {
        /**
         * Annotated fields use their SerializedName as the JSON key in the intent extra, and
         * unannotated fields use their property name. The whole header makes the round trip
         * through ServerAPI.GSON.
         */
        @SerializedName("order_id")
        val id: Long = order.getID()

        @SerializedName("order_uuid")
        val uuid: String = order.uuid

        @SerializedName("order_table")
        val tableNumber: Int? = order.table?.number

        @SerializedName("comment")
        val comment: String? = order.comment

        @SerializedName("queue_number")
        val queueNumber: Int? = order.queueNumber

        /**
         * Used only by printCheck; a null discount prints a single ИТОГО line.
         */
        val discount: Order.Discount? = order.discount

        /**
         * Prefers the external creation time and falls back to dateCreated when externalDetails or
         * its createdAt is null.
         */
        val orderDate: Date = order.externalDetails?.createdAt ?: order.dateCreated

        /**
         * Used by printCheck to look up the employee's NetMonet code; a null value skips the QR
         * block.
         */
        val userUuid: String? = order.userUuid

        /**
         * Passed into TipQRParameters for the bill's QR code; it is not used for the printed
         * totals.
         */
        val total: BigDecimal? = order.totalWithoutDocumentDiscount
    }

    /**
     * Adds the cancellation reason. onHandleWork decodes this type for ACTION_CANCEL_ORDER so the
     * reason survives the JSON round trip.
     */
    class CancelOrderHeader(
        order: Order,
        val reason: String,
        userName: String
    ) : OrderHeader(order, userName)
}
