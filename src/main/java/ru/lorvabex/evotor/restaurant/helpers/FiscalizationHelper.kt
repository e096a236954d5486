/*
 * Prints one receipt through the Evotor SDK print commands and reports the outcome as a Kotlin
 * Result. print builds one IntegrationManagerCallback, picks a sell or payback command by the
 * config type and starts it. When the command finishes, the callback reads the receipt UUID from
 * the answer and looks up the receipt number. It passes both on with the cashier UUID and name
 * from the config.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.content.Context
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.IntegrationManagerFuture
import ru.evotor.framework.core.action.command.print_receipt_command.PrintPaybackReceiptCommand
import ru.evotor.framework.core.action.command.print_receipt_command.PrintSellReceiptCommand
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi

/**
 * Prints a fiscal receipt without the Evotor sale screen (the SDK print command) and reports the
 * printed receipt with the cashier of the config.
 */
class FiscalizationHelper(private val context: Context) {

    fun print(
        receipt: Receipt.PrintReceipt,
        config: EvoPrintConfig,
        callback: (Result<EvoReceiptFiscalization>) -> Unit
    ) {
        val integrationCallback = IntegrationManagerCallback { future ->
            val result = try {
                // Reading the result is inside the try, so an exception thrown by the future also
                // becomes a failure Result.
                val data: IntegrationManagerFuture.Result = future.result
                if (data.type == IntegrationManagerFuture.Result.Type.ERROR)
                    throw RuntimeException(data.error?.message ?: "Ошибка печати чека")
                val receiptUuid = data.data?.getString("receiptUuid")
                    ?: throw RuntimeException("Не удалось получить идентификатор сформированного чека.")
                // A missing receipt or header leaves the number null; the success result is still
                // returned with the UUID.
                val receiptNumber = ReceiptApi.getReceipt(context, receiptUuid)?.header?.number
                Result.success(EvoReceiptFiscalization(config.userUuid, config.userName, receiptUuid, receiptNumber))
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
        // The commands take a list, here holding just this one receipt.
        val receipts = listOf(receipt)
        // Only SELL and PAYBACK start a command. Any other type fails at once, synchronously, and
        // nothing is printed.
        when (config.type) {
            Receipt.Type.SELL -> PrintSellReceiptCommand(receipts, config.extra, config.phone, config.email, config.receiptDiscount)
                .process(context, integrationCallback)
            Receipt.Type.PAYBACK -> PrintPaybackReceiptCommand(receipts, config.extra, config.phone, config.email, config.receiptDiscount, null)
                .process(context, integrationCallback)
            else -> callback(Result.failure(RuntimeException("Вид чека ${config.type} не поддерживается.")))
        }
    }
}
