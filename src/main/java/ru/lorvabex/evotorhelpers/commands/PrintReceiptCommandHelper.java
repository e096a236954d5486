package ru.lorvabex.evotorhelpers.commands;

/**
 * Receipt printing error codes; all of them are negative.
 */
public class PrintReceiptCommandHelper {

    /** Попытка печати чека без активной смены. */
    public static final int ERROR_SESSION_EXPIRED = -2;

    /** Не выбран сотрудник, который закрыл смену. */
    public static final int ERROR_NOT_LOGGED_IN = -5;

    /** Сумма чека не сходится с оплатами или сумма возврата больше чека. */
    public static final int ERROR_PAYMENTS_NOT_EQUAL_TOTAL = -6;
}
