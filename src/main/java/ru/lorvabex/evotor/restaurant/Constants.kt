/*
 * Holds the app identifier and the server root from build settings.
 */
package ru.lorvabex.evotor.restaurant

object Constants {

    val APP_UUID = "<APP_UUID>"
    val SERVER_ROOT = BuildSettings.SERVER_ROOT
}
