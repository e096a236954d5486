/*
 * Builds ZXing IntentIntegrator scanner launchers that all use camera 0, unlocked orientation and
 * the caller's request code. They differ only in the barcode formats they accept, either QR or
 * product codes, and in whether the result comes back to an Activity or a support Fragment. Each
 * returned integrator is not started yet: the caller still has to launch the scan and match the
 * request code when the result arrives.
 */
package ru.lorvabex.helpers

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator

object ScannerHelper {

    fun getIntentForQR(activity: Activity, requestCode: Int): IntentIntegrator {
        return IntentIntegrator(activity)
            .setCameraId(0)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .setOrientationLocked(false)
            .setRequestCode(requestCode)
    }

    fun getIntentForProducts(activity: Activity, requestCode: Int): IntentIntegrator {
        return IntentIntegrator(activity)
            .setCameraId(0)
            .setDesiredBarcodeFormats(IntentIntegrator.PRODUCT_CODE_TYPES)
            .setOrientationLocked(false)
            .setRequestCode(requestCode)
    }

    fun getIntentForProducts(fragment: Fragment, requestCode: Int): IntentIntegrator {
        return IntentIntegrator
            .forSupportFragment(fragment)
            .setCameraId(0)
            .setDesiredBarcodeFormats(IntentIntegrator.PRODUCT_CODE_TYPES)
            .setOrientationLocked(false)
            .setRequestCode(requestCode)
    }
}
