/*
 * Shows a dialog that asks for one typed value, checks numeric input against optional bounds, and
 * passes the value to the inherited callbackListener as an Intent. The Intent carries the value
 * and an optional payload string. newInstance packs the title, the Settings and the payload into
 * the fragment arguments, and the fragment reads them back lazily. onCreateDialog builds the
 * AlertDialog around a single inflated view. onStart then replaces the button click handlers,
 * because the buttons can only be fetched once the dialog is shown. Settings round-trips through a
 * Bundle so a recreated fragment gets the same configuration.
 */
package ru.lorvabex.helpers.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.ContextCompat
import java.math.BigDecimal
import ru.lorvabex.helpers.R
import ru.lorvabex.helpers.formatPriceSeparated
import ru.lorvabex.helpers.cleanText
import ru.lorvabex.helpers.showKeyboard

/** The value field of the layout dialog_input_value. */
private val View.et_value: EditText get() = findViewById(R.id.et_value)

class InputDialogFragment : BaseDialogFragment() {

	companion object {

		private const val EXTRA_VALUE = "EXTRA_VALUE"

		private const val EXTRA_PAYLOAD = "EXTRA_PAYLOAD"

		private const val ARG_PAYLOAD = "ARG_PAYLOAD"

		private const val ARG_TITLE = "ARG_TITLE"

		private const val ARG_SETTINGS = "ARG_SETTINGS"

		@JvmStatic
		@JvmOverloads
		fun newInstance(title: String, settings: Settings, payload: String? = null): InputDialogFragment = InputDialogFragment().apply {
			// The payload key is written only when the payload is non-null, so reading it back
			// yields null when it is absent.
			arguments = Bundle().also { bundle ->
				bundle.putString(ARG_TITLE, title)
				bundle.putBundle(ARG_SETTINGS, settings.toBundle())
				payload?.let { bundle.putString(ARG_PAYLOAD, payload) }
			}
		}

		/**
		 * Decimal number input with a minimum of 0.01; the neutral "all" button appears only when
		 * maxValue is given.
		 */
		fun newCurrencyInstance(title: String, maxValue: BigDecimal? = null, payload: String? = null): InputDialogFragment {
			val settings = Settings(
					type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
					min = BigDecimal("0.01"),
					max = maxValue,
					allowMax = true,
					textSize = 32F
			)
			return newInstance(title, settings, payload)
		}

		fun getValue(intent: Intent): String? = intent.getStringExtra(EXTRA_VALUE)

		fun getPayload(intent: Intent): String? = intent.getStringExtra(EXTRA_PAYLOAD)

		/**
		 * getValue and getPayload read these two extras and return null for a missing key.
		 */
		private fun makeResult(value: String, payload: String?): Intent = Intent().apply {
			putExtra(EXTRA_VALUE, value)
			payload?.let { putExtra(EXTRA_PAYLOAD, it) }
		}
	}

	class Settings constructor(
			val type: Int,
			val min: BigDecimal? = null,
			val max: BigDecimal? = null,
			val value: String? = null,
			val allowMax: Boolean = false,
			val textSize: Float? = null,
			val measureName: String? = null,
			val hint: String? = null
	) {
		companion object {

			private const val KEY_TYPE = "TYPE"

			private const val KEY_MIN = "MIN"

			private const val KEY_MAX = "MAX"

			private const val KEY_VALUE = "VALUE"

			private const val KEY_ALLOW_MAX = "KEY_ALLOW_MAX"

			private const val KEY_TEXT_SIZE = "KEY_TEXT_SIZE"

			private const val KEY_MEASURE_NAME = "KEY_MEASURE_NAME"

			private const val KEY_HINT = "KEY_HINT"
		}

		/**
		 * Covers only type, bounds, value and allowMax; textSize, measureName and hint stay null
		 * in built Settings.
		 */
		class Builder {

			private var type: Int = InputType.TYPE_NULL

			private var min: BigDecimal? = null

			private var max: BigDecimal? = null

			private var value: String? = null

			private var allowMax: Boolean = false

			fun build(): Settings = Settings(type = type, min = min, max = max, value = value, allowMax = allowMax)

			fun setAllowMax(allowMax: Boolean): Builder {
				this.allowMax = allowMax
				return this
			}

			fun setMax(max: BigDecimal): Builder {
				this.max = max
				return this
			}

			fun setMin(min: BigDecimal): Builder {
				this.min = min
				return this
			}

			fun setType(type: Int): Builder {
				this.type = type
				return this
			}

			fun setValue(value: String?): Builder {
				this.value = value
				return this
			}
		}

		/**
		 * Bounds are stored with toPlainString so that toBigDecimal in the Bundle constructor
		 * parses them back without exponent notation. Null fields are omitted.
		 */
		internal fun toBundle(): Bundle = Bundle().also { bundle ->
			bundle.putInt(KEY_TYPE, type)
			min?.let { bundle.putString(KEY_MIN, min.toPlainString()) }
			max?.let { bundle.putString(KEY_MAX, max.toPlainString()) }
			value?.let { bundle.putString(KEY_VALUE, value) }
			textSize?.let { bundle.putFloat(KEY_TEXT_SIZE, textSize) }
			measureName?.let { bundle.putString(KEY_MEASURE_NAME, measureName) }
			bundle.putBoolean(KEY_ALLOW_MAX, allowMax)
			hint?.let { bundle.putString(KEY_HINT, hint) }
		}

		/**
		 * Inverse of toBundle. A stored textSize of -1 or any non-positive value becomes null, and
		 * a missing type reads as 0.
		 */
		constructor(bundle: Bundle) : this(
				type = bundle.getInt(KEY_TYPE),
				min = bundle.getString(KEY_MIN)?.toBigDecimal(),
				max = bundle.getString(KEY_MAX)?.toBigDecimal(),
				value = bundle.getString(KEY_VALUE),
				allowMax = bundle.getBoolean(KEY_ALLOW_MAX, false),
				textSize = bundle.getFloat(KEY_TEXT_SIZE, -1f).takeIf { it > 0 },
				measureName = bundle.getString(KEY_MEASURE_NAME),
				hint = bundle.getString(KEY_HINT)
		)
	}

	// Inflated once; onCreateDialog and inputCheck share this view, so validation reads exactly
	// what the user typed. It throws if the fragment has no activity.
	private val rootView: View by lazy {
		activity?.layoutInflater?.inflate(R.layout.dialog_input_value, null) ?: throw RuntimeException("Отсутствует контекст.")
	}

	private val title: String? by lazy {
		arguments?.getString(ARG_TITLE)
	}

	// Without arguments it falls back to TYPE_NULL settings, so no bounds are checked.
	private val settings: Settings by lazy {
		(arguments?.getBundle(ARG_SETTINGS)?.let { Settings(it) } ?: Settings(InputType.TYPE_NULL))
	}

	private val payload by lazy {
		arguments?.getString(ARG_PAYLOAD)
	}

	// Setting a new click listener on the positive button replaces the default one that closes the
	// dialog, so a failed check leaves the dialog open.
	override fun onStart() {
		super.onStart()
		(dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).apply {
			setBackgroundColor(Color.TRANSPARENT)
			setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
		}.setOnClickListener {
			positiveResult()
		}
		(dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).apply {
			setBackgroundColor(Color.TRANSPARENT)
			setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
		}
		// The neutral button exists only when onCreateDialog added it under this same condition.
		// It returns max directly, without calling inputCheck.
		if(settings.allowMax) {
			settings.max?.let { max ->
				(dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
					callbackListener?.onDialogResult(this@InputDialogFragment, Activity.RESULT_OK, makeResult(max.toPlainString(), payload))
					dialog?.dismiss()
				}
			}
		}
	}

	// Validation runs on cleanText, but the result carries the raw field text.
	private fun positiveResult() {
		if (!inputCheck()) return
		callbackListener?.onDialogResult(this@InputDialogFragment, Activity.RESULT_OK, makeResult(rootView.et_value.text.toString(), payload))
		dialog?.dismiss()
	}

	// Clears the previous error, then checks only number-class input. Empty or unparsable text
	// counts as zero, so with min 0.01 an empty field fails. Bounds are inclusive: with max 500,
	// an input of 500 passes and 600 sets the "not more than" error.
	private fun inputCheck(): Boolean {
		rootView.et_value.error = null
		with(rootView.et_value.cleanText) {
			if (settings.type and InputType.TYPE_CLASS_NUMBER != 0) {
				val number = this.toBigDecimalOrNull() ?: BigDecimal.ZERO
				settings.min?.takeIf { it > number }?.let { min ->
					rootView.et_value.error = "Значение должно быть не менее ${min.formatPriceSeparated()}."
					return false
				}
				settings.max?.takeIf { it < number }?.let { max ->
					rootView.et_value.error = "Значение должно быть не более ${max.formatPriceSeparated()}."
					return false
				}
			}
		}
		return true
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = activity ?: throw RuntimeException("Отсутствует контекст")
		val builder = AlertDialog.Builder(context)

		rootView.et_value.inputType = settings.type

		rootView.et_value.hint = settings.hint ?: "Введите значение"

		// The IME Done action takes the same validated path as OK. Returning true consumes the
		// action.
		rootView.et_value.setOnEditorActionListener { textView, actionId, keyEvent ->
			when(actionId) {
				EditorInfo.IME_ACTION_DONE -> {
					positiveResult()
					true
				}
				else -> false
			}
		}
		settings.value?.let {
			rootView.et_value.setText(it)
		}
		settings.textSize?.let { rootView.et_value.textSize = it }

		// Selecting any prefilled value lets the first keystroke replace it.
		rootView.et_value.selectAll()
		builder.setTitle(title)
		builder.setView(rootView)
		builder.setNegativeButton("Отмена", null)
		// Passing null here only creates the button; its real handler is attached in onStart.
		builder.setPositiveButton("OK", null)
		// The label shows the formatted max followed by measureName, which defaults to the ruble
		// sign.
		if(settings.allowMax) {
			settings.max?.let {max ->
				val measureName = settings.measureName ?: "₽"
				builder.setNeutralButton("Всё (${max.formatPriceSeparated()} $measureName)", null)
			}
		}
		// The keyboard is requested only once the dialog window is showing.
		return builder.create().also { alert ->
			alert.setOnShowListener {
				rootView.et_value.showKeyboard()
			}
		}
	}
}
