package ru.lorvabex.evotor.restaurant

import ru.lorvabex.evotor.restaurant.data.Order

/**
 * Определяет поведение на применение скидки
 * Из выбора скидки
 */
internal class OrderDiscountSelection(
    private val activity: OrderEditActivity
) : (Order.Discount?) -> Unit {

    /**
     * Применяет выбраную скидку
     */
    override fun invoke(discount: Order.Discount?) {
        // If the activity has no order, only the positions fragment gets the discount.
        activity.order?.apply { this.discount = discount }
        activity.orderPositionsFragment.setDiscount(discount)
    }
}
