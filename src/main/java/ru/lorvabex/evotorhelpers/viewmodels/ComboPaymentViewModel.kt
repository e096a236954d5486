/*
 * Holds the state of a combined-payment screen: the receipt loaded by init, amounts derived from
 * it, the payment performers the user may pick, and the picked one as LiveData. init must run
 * first, because receipt is lateinit and both totals read it. init also stores the allow-lists
 * that getPaymentPerformers consults. Performers are first filtered by their SELL meta-data flag,
 * then by allowed system ids if any. Otherwise they are filtered by allowed types, or, with
 * neither list, only cash and electronic ones are kept.
 */
package ru.lorvabex.evotorhelpers.viewmodels

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import java.math.BigDecimal

import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.component.PaymentPerformerApi
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Receipt
import ru.lorvabex.evotorhelpers.getPaymentsTotal
import ru.lorvabex.evotorhelpers.getTotal
import ru.lorvabex.evotorhelpers.api.ReceiptsService

class ComboPaymentViewModel : ViewModel() {

    /**
     * Null and empty mean the same here: no restriction from that list.
     */
    private var allowedPaymentSystemIds: Set<String>? = null
    private var allowedPaymentTypes: Set<PaymentType>? = null

    lateinit var receipt: Receipt
        private set

    val receiptTotal: BigDecimal
        get() = receipt.getTotal()

    /**
     * Example: a receipt total of 1000 with 600 already paid gives 400 to pay.
     */
    val valueToPay: BigDecimal
        get() = receiptTotal - receipt.getPaymentsTotal()

    private val _paymentPerformer = MutableLiveData<PaymentPerformer>()

    val paymentPerformer: LiveData<PaymentPerformer>
        get() = _paymentPerformer

    fun getPaymentPerformers(context: Context): List<PaymentPerformer> {
        val paymentPerformers = PaymentPerformerApi
            .getAllPaymentPerformers(context.packageManager)
            .filter { paymentPerformer ->
                val packageName = paymentPerformer.packageName
                // This is a class-name string, paired with the package below to build the
                // ComponentName.
                val className = paymentPerformer.componentName
                if (packageName != null && className != null) {
                    // A performer can hide itself from the sell flow via its service meta-data
                    try {
                        val componentName = ComponentName(packageName, className)
                        val paymentPerformerServiceInfo = context.packageManager
                            .getServiceInfo(componentName, PackageManager.GET_META_DATA)
                        // A missing key defaults to true, so performers that declare nothing stay
                        // listed.
                        return@filter paymentPerformerServiceInfo.metaData
                            .getBoolean("ru.evotor.paymentSystem.ui.SELL", true)
                    } catch (ignore: Exception) {
                        // ignore
                    }
                }
                return@filter true
            }

        // Non-empty system ids take precedence, and allowedPaymentTypes is then ignored entirely.
        val paymentSystemsIds = allowedPaymentSystemIds?.takeIf {
            it.isNotEmpty()
        }
        if (paymentSystemsIds != null) {
            return paymentPerformers.filter { paymentPerformer ->
                val paymentSystem = paymentPerformer.paymentSystem
                val paymentSystemId = paymentSystem?.paymentSystemId
                // A performer without a payment system yields a null id and is dropped.
                return@filter paymentSystemsIds.any { it == paymentSystemId }
            }
        }

        // Consulted only when the id list is null or empty.
        val paymentTypes = allowedPaymentTypes?.takeIf {
            it.isNotEmpty()
        }
        if (paymentTypes != null) {
            return paymentPerformers.filter { paymentPerformer ->
                val paymentSystem = paymentPerformer.paymentSystem
                val paymentType = paymentSystem?.paymentType
                return@filter paymentTypes.any { it == paymentType }
            }
        }

        // Without explicit restrictions only cash and electronic payments are offered
        return paymentPerformers.filter { paymentPerformer ->
            val paymentSystem = paymentPerformer.paymentSystem
            val paymentType = paymentSystem?.paymentType
            // Example: a performer whose type is CASH is kept, while one with no payment system
            // has a null type and is dropped.
            return@filter setOf(PaymentType.CASH, PaymentType.ELECTRON).contains(paymentType)
        }
    }

    fun init(
        context: Context,
        receiptUuid: String,
        allowedPaymentSystemIds: Set<String>?,
        allowedPaymentTypes: Set<PaymentType>?
    ) {
        this.allowedPaymentSystemIds = allowedPaymentSystemIds
        this.allowedPaymentTypes = allowedPaymentTypes
        // The allow-lists are already stored when this throws, but receipt stays unset if no
        // earlier init succeeded.
        receipt = ReceiptsService.getReceipt(context, receiptUuid)
            ?: throw RuntimeException("Чек с идентификатором $receiptUuid не найден.")
    }

    fun selectPaymentPerformer(paymentPerformer: PaymentPerformer) {
        // setValue publishes synchronously and must be called on the main thread.
        _paymentPerformer.value = paymentPerformer
    }

}
