/*
 * Lists the kinds of document the terminal handles, each with a Russian display title. toString
 * returns that title, so string templates show the label rather than the constant name.
 */
package ru.lorvabex.evotorhelpers.data

enum class DocumentType(val title: String) {

    OPEN_SESSION("Открытие смены"),
    POS_OPEN_SESSION("Отркытие смены ККТ"),
    CLOSE_SESSION("Закрытие смены"),
    CASH_INCOME("Внесение"),
    CASH_OUTCOME("Изъятие"),
    X_REPORT("X-отчет"),
    Z_REPORT("Z-отчет"),
    ACCEPT("Приёмка"),
    INVENTORY("Инвентаризация"),
    WRITE_OFF("Списание"),
    RETURN("Возврат поставщику"),
    SELL("Продажа"),
    PAYBACK("Возврат"),
    BUY("Покупка"),
    BUYBACK("Возврат покупки"),
    OPEN_TARE("Вскрытие тары"),
    REVALUATION("Переоценка");

    override fun toString(): String = title

}
