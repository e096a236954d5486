/*
 * Lets the user require a PIN for mobile clients and issue the access key that mobile devices scan
 * as a QR code. Every resume redraws the screen from settingsHelper, so the switch, the button and
 * the QR image follow the stored token and the client-connection feature. Pressing the button
 * creates a key at once, or, when a key exists, asks first and continues in onDialogResult when
 * the dialog answers under TAG_CONFIRM_MOBILE_QR. Only the PIN switch is written back, through
 * save() when the tab pauses.
 */
package ru.lorvabex.evotor.restaurant.fragments.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import java.util.UUID
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.helpers.hasClientConnectionFeature
import ru.lorvabex.evotorhelpers.BarcodeHelper
import ru.lorvabex.helpers.NetworkHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class AdvancedSettingsFragment : BaseSettingsFragment(), DialogCallback {

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?): View? {
		return inflater.inflate(
				R.layout.fragment_advanced_settings, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().findViewById<Button>(R.id.buttonGenerateMobileQR).setOnClickListener {
			actionGenerateMobileQR()
		}
	}

	override fun onResume() {
		super.onResume()
		updateView()
	}

	/**
	 * Only a positive answer from the replace-key dialog reaches generateMobileQR; any other
	 * result or tag is ignored.
	 */
	override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
		if (resultCode != Activity.RESULT_OK) return
		when (fragment.tag) {
			TAG_CONFIRM_MOBILE_QR -> {
				generateMobileQR()
			}
		}
	}

	/**
	 * The QR image is shown only when the feature is on, a token exists and a Wi-Fi address is
	 * found; each failed check makes the run block return false, which hides the image at the end.
	 */
	private fun updateView() {
		val hasConnectedPrintFeature = hasClientConnectionFeature(settingsHelper)

		requireView().findViewById<SwitchCompat>(R.id.switch_require_pin_mobile).isChecked =
				settingsHelper.requirePinVerificationForMobile
		requireView().findViewById<SwitchCompat>(R.id.switch_require_pin_mobile).isEnabled =
				hasConnectedPrintFeature
		requireView().findViewById<Button>(R.id.buttonGenerateMobileQR).isEnabled =
				hasConnectedPrintFeature
		val isQRVisible = run {
			if (!hasConnectedPrintFeature) return@run false
			val token = settingsHelper.mobileToken ?: return@run false
			// если у нас нет адреса или токена - нет и qr-кода
			val serverWiFiAddress = NetworkHelper.getWiFiAddress(requireContext())
			// The error text is updated only after the feature and token checks pass; otherwise it
			// keeps its earlier visibility.
			requireView().findViewById<TextView>(R.id.textMobileError).visibility =
					if (serverWiFiAddress == null) View.VISIBLE else View.GONE
			requireView().findViewById<ImageView>(R.id.imageMobileQR).visibility =
					if (serverWiFiAddress != null) View.VISIBLE else View.GONE
			if (serverWiFiAddress == null) return@run false

			val qrCodeSize = requireContext().resources.getDimensionPixelSize(R.dimen.qr_code_size)

			val type = ru.lorvabex.helpers.IBarcodeHelper.BarcodeWidthMode.EXTRA
			// содержимое qr-кода: адрес|токен
			val text = "$serverWiFiAddress|$token"
			val bm = BarcodeHelper.getBarcodeBitmap(
					qrCodeSize, qrCodeSize, text, type, BarcodeFormat.QR_CODE)
			requireView().findViewById<ImageView>(R.id.imageMobileQR).setImageBitmap(bm)
			return@run true
		}
		requireView().findViewById<ImageView>(R.id.imageMobileQR).visibility =
				if (isQRVisible) View.VISIBLE else View.GONE
	}

	private fun actionGenerateMobileQR() {
		// A stored token means devices may already be paired, so replacing it goes through the
		// yes/no dialog; setTargetFragment routes the answer back to onDialogResult.
		if (settingsHelper.mobileToken != null) {
			val fragment = YesNoDialogFragment.newInstance(
					"Внимание",
					"Ключ доступа уже сформирован, при его смене все имеющиеся устройства будут отключены от кассы. Вы уверены, что хотите сгенерировать новый ключ?",
					positiveButtonText = "Да")
			fragment.setTargetFragment(this, 0)
			fragment.show(parentFragmentManager, TAG_CONFIRM_MOBILE_QR)
			return
		}
		generateMobileQR()
	}

	private fun generateMobileQR() {
		// Each call stores a fresh random UUID, replacing the old key, then redraws so the new QR
		// appears.
		settingsHelper.mobileToken = UUID.randomUUID().toString()
		updateView()
	}

	override fun save() {
		settingsHelper.requirePinVerificationForMobile =
				requireView().findViewById<SwitchCompat>(R.id.switch_require_pin_mobile).isChecked
	}

	companion object {
		const val TITLE = "Дополнительно"
		private const val TAG_CONFIRM_MOBILE_QR = "TAG_CONFIRM_MOBILE_QR"

		fun newInstance(): AdvancedSettingsFragment =
				AdvancedSettingsFragment()
	}
}
