package ru.lorvabex.evotor.restaurant.helpers

/**
 * The terminal serves phones (waiter or voice kiosk) only when the cloud enabled one of those
 * features for it.
 */
val SettingsHelper.hasClientConnectionFeature: Boolean
    get() = features.contains(SettingsHelper.FEATURE_MOBILE) || features.contains(SettingsHelper.FEATURE_VOICE)

/**
 * The same check as a plain function taking the settings as an argument.
 */
fun hasClientConnectionFeature(settingsHelper: SettingsHelper): Boolean = settingsHelper.hasClientConnectionFeature
