package ru.lorvabex.evotor.restaurant

import ru.lorvabex.evotorhelpers.activities.AdScreenActivity

class DeliveryAdScreen : AdScreenActivity() {
    /**
     * Builds a new option object on every call, supplying the headline, text and store
     * link the base ad screen shows.
     */
    override fun getOptions(): AdScreenOption =
        AdScreenOption(
            "Увеличьте продажи",
            "вместе  с приложением \"Доставка\". ",
            AdScreenOption.UrlOption("https://market.evotor.ru/store/apps/4b83024a-f41b-4fe3-af81-952134d32125")
        )
}
