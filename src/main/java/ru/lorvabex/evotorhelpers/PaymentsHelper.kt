/*
 * Builds PaymentPerformer descriptions for cash, card, advance and credit payments and classifies
 * payment types. The cash and card ones are titled from PaymentType.getTitle, while advance and
 * credit use this app's package name as the payment system id.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.payment.PaymentSystem
import ru.evotor.framework.payment.PaymentType
import java.util.Locale

object PaymentsHelper {

    /**
     * A getter, so each read builds a new object. The title is recased, so "НАЛИЧНЫМИ" becomes
     * "Наличными", and requireNotNull cannot fail because getTitle maps CASH to a non-null string.
     */
    val cash: PaymentPerformer
        get() = PaymentPerformer(
            PaymentSystem(
                PaymentType.CASH,
                requireNotNull(PaymentType.CASH.getTitle()).lowercase(Locale.ROOT).replaceFirstChar(Char::uppercase),
                "ru.evotor.paymentSystem.cash.base"
            ),
            null, null, null, PaymentType.CASH.name
        )

    val card: PaymentPerformer
        get() = PaymentPerformer(
            PaymentSystem(
                PaymentType.ELECTRON,
                requireNotNull(PaymentType.ELECTRON.getTitle()).lowercase(Locale.ROOT).replaceFirstChar(Char::uppercase),
                "ru.evotor.paymentSystem.cashless.base"
            ),
            null, null, null, PaymentType.ELECTRON.name
        )

    fun getAdvance(context: Context, appUuid: String): PaymentPerformer =
        PaymentPerformer(
            PaymentSystem(
                PaymentType.ADVANCE,
                "Предоплата (аванс)",
                context.packageName
            ),
            context.packageName, null, appUuid, context.getString(R.string.app_name)
        )

    fun getCredit(context: Context, appUuid: String): PaymentPerformer =
        PaymentPerformer(
            PaymentSystem(
                PaymentType.CREDIT,
                "Постоплата (кредит)",
                context.packageName
            ),
            context.packageName, null, appUuid, context.getString(R.string.app_name)
        )

    /**
     * Only CASH and ELECTRON count as real payments; every other type gives false.
     */
    @JvmStatic
    fun isRealPayment(paymentType: PaymentType) =
        paymentType == PaymentType.CASH || paymentType == PaymentType.ELECTRON
}
