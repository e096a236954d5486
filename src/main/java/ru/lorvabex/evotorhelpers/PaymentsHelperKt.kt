/*
 * Supplies Russian payment titles and a payment factory, and JvmName fixes the Java class holding
 * these functions as PaymentsHelperKt. Payment.getTitle prefers the type's fixed title and falls
 * back to the system's userDescription, throwing when both are null.
 */
@file:JvmName("PaymentsHelperKt")

package ru.lorvabex.evotorhelpers

import ru.evotor.framework.component.PaymentPerformer
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Payment
import java.math.BigDecimal
import java.util.UUID

fun PaymentType.getTitle() =
    when (this) {
        PaymentType.CASH -> "НАЛИЧНЫМИ"
        PaymentType.ELECTRON -> "БЕЗНАЛИЧНЫМИ"
        PaymentType.CREDIT -> "ПОСЛЕДУЮЩАЯ ОПЛАТА (КРЕДИТ)"
        PaymentType.ADVANCE -> "ПРЕДВАРИТЕЛЬНАЯ ОПЛАТА (АВАНС)"
        PaymentType.COUNTEROFFER -> "ИНАЯ ФОРМА ОПЛАТЫ"
        PaymentType.UNKNOWN -> null
    }


/**
 * Заголовок платежа для показа пользователю
 */
fun Payment.getTitle(): String =
    paymentPerformer
        .paymentSystem?.paymentType
        ?.getTitle()
        ?: paymentPerformer.paymentSystem?.userDescription
        ?: throw RuntimeException("Неизвестный вид оплаты $this.")

/**
 * Each call gives the payment a fresh random UUID string as its id.
 */
fun PaymentPerformer.makePayment(value: BigDecimal): Payment =
    Payment(
        UUID.randomUUID().toString(),
        value,
        null,
        this,
        null,
        null,
        null
    )
