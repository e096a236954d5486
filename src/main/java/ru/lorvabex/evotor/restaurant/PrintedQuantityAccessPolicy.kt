package ru.lorvabex.evotor.restaurant

/**
 * Определяет состояние возможности изменения уже напечатанного
 * количества
 */
interface PrintedQuantityAccessPolicy {

    /**
     * @return true -- если можно изменять печатнаое количество
     */
    fun canEditPrintedQuantity(): Boolean
}
