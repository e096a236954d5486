/*
 * Builds an explicit intent for the createPosition activity inside the Alkogol app and reads the
 * Position that activity sends back. getIntent first asks the package manager for every activity
 * that handles the action and keeps the one in packageNameAlcohol. It then addresses a fresh
 * intent to that component. getPositionFromIntent turns the returned extras into a Result.
 */
package ru.lorvabex.evotor.restaurant.helpers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlin.Result
import ru.evotor.framework.receipt.Position

object ChooseBeerTapHelper {

    /**
     * ID приложения Алкоголь
     */
    const val packageNameAlcohol = "ru.evotor.egais.ui"

    /**
     * Полное название класса акшена
     */
    const val activityNameBeerTapApp = "ru.evotor.beer_marked_keg.ui.ChooseBeerTapActivity"

    /**
     * extra для получения данных о продажи какой позиции начали
     */
    private const val EXTRA_POSITION = "EXTRA_POSITION"

    /**
     * Throws when no matching activity is installed, and the exception passes straight to the
     * caller, such as ChooseBeerTapLauncher.createIntent.
     */
    fun getIntent(context: Context): Intent {
        var actionPosition = Intent("ru.evotor.createPosition")
        val resolveInfos = context.packageManager.queryIntentActivities(actionPosition, 0)

        // If the package declares several handlers, the first one returned wins.
        val resolveInfo = resolveInfos.firstOrNull {
            it.activityInfo.applicationInfo.packageName == packageNameAlcohol
        }
            ?: throw Exception("Приложение Алкоголь не настроено на продажу пива в кегах")

        val componentName = ComponentName(
            resolveInfo.activityInfo.applicationInfo.packageName,
            resolveInfo.activityInfo.name
        )
        // A new intent is built, adding the EVOTOR category and inOperationType 6. Setting
        // component sends it only to the resolved activity.
        actionPosition = Intent("ru.evotor.createPosition")
        actionPosition.addCategory("android.intent.category.EVOTOR")
        actionPosition.putExtra("inOperationType", 6)
        actionPosition.component = componentName

        return actionPosition
    }

    /**
     * Null data and a missing extra both give success(null). An exception while unparcelling
     * becomes a failure instead of being thrown.
     */
    fun getPositionFromIntent(data: Intent?): Result<Position?> {
        return if (data == null) {
            Result.success(null)
        } else {
            runCatching {
                data.getParcelableExtra<Position>(EXTRA_POSITION)
            }
        }
    }

}
