/*
 * Shows a list of receipt positions, attaches scanned marks to them, then lets the user check
 * those marks and returns the edited list to the caller. Input packs the positions, compare mode
 * and payload into intent extras, which the lazy properties read back, and Launcher turns the
 * reply into Success or Cancel. While the screen is in the foreground, each scan from the barcode
 * broadcast goes either to the adapter's mark check or to the search for a matching position. The
 * Done button returns Success, first showing a warning dialog in optional or required mode when
 * some marks are still unchecked.
 */
package ru.lorvabex.evotorhelpers.mark

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import ru.evotor.framework.inventory.ProductType
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.databinding.ActivityScanMarkBinding
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.dialogs.AlertDialogFragment
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment
import ru.lorvabex.helpers.hideKeyboard

class ScanMarkActivity : AppCompatActivity(), DialogCallback, MarkAdapter.Listener {
	companion object {
		private const val RESULT_SCAN_MARKS = "RESULT_SCAN_MARKS"
		private const val EXTRA_POSITIONS = "EXTRA_POSITIONS"
		private const val EXTRA_COMPARE_MARK = "EXTRA_COMPARE_MARK"
		private const val EXTRA_CAN_REPLACE_MARK = "EXTRA_CAN_REPLACE_MARK"
		private const val EXTRA_PAYLOAD = "EXTRA_PAYLOAD"
		private const val TAG_CONFIRM_EXIT_WITHOUT_CHECK = "TAG_CONFIRM_EXIT_WITHOUT_CHECK"
	}

	data class Input(
		val positions: List<Position>,
		val compareMark: CompareMark,
		val canReplaceMark: Boolean = false,
		val payload: String? = null
	) {
		/**
		 * Positions travel as Gson JSON and compareMark as its enum name, so the lazy readers
		 * below must use the same keys and formats.
		 */
		fun toIntent(context: Context): Intent = Intent(context, ScanMarkActivity::class.java)
			.putExtra(EXTRA_POSITIONS, Serializer.GSON.toJson(positions))
			.putExtra(EXTRA_COMPARE_MARK, compareMark.name)
			.putExtra(EXTRA_CAN_REPLACE_MARK, canReplaceMark)
			.putExtra(EXTRA_PAYLOAD, payload)
	}

	interface MultipleMarkScanResult

	class Cancel : MultipleMarkScanResult

	class Success(
		val positions: List<Position>,
		val haveConfirm: Boolean?,
		val payload: String?
	) : MultipleMarkScanResult

	class Launcher : ActivityResultContract<Input, MultipleMarkScanResult>() {
		override fun createIntent(context: Context, input: Input): Intent = input.toIntent(context)

		/**
		 * A missing result extra on RESULT_OK throws instead of giving Cancel; any other code,
		 * such as the one from the Cancel button or back, gives Cancel.
		 */
		override fun parseResult(resultCode: Int, result: Intent?): MultipleMarkScanResult = when (resultCode) {
			Activity.RESULT_OK -> {
				result?.getStringExtra(RESULT_SCAN_MARKS)?.let {
					Serializer.GSON.fromJson<Success>(it, object : TypeToken<Success>() {}.type)
				} ?: throw Exception("not implemented ScanResult")
			}
			else -> Cancel()
		}

	}

	/**
	 * mark and markChecked are the only mutable fields, and they are the ones the adapter fills in
	 * during scanning and checking.
	 */
	class Position(
		val positionUuid: String,
		val productUuid: String?,
		val namePosition: String,
		val type: ProductType?,
		val price: BigDecimal?,
		val code: String?,
		val barcode: String?,
		val measureName: String?,
		var mark: String?,
		var markChecked: Boolean
	) {
		companion object {
			/**
			 * Name matches come first, then code or barcode matches, so a position matching both
			 * appears twice. For example, "mil" matches "Milk 1L" because the word "Milk" starts
			 * with it, ignoring case. Code and barcode prefixes are compared case-sensitively.
			 * Only the second group is deduplicated by productUuid, keeping the first position of
			 * each product. A blank constraint returns the source list unchanged.
			 */
			fun searchByNameCodeBarcode(constraint: CharSequence?, sourceData: List<Position>): List<Position> {
				if (constraint.isNullOrBlank()) return sourceData

				val wordSeparator = "\\W+".toRegex()

				// Поиск совпадений по началу слова в названии товара
				val matchesByNameStartsWith =
					sourceData.filter { it.namePosition.contains(constraint, true) }.filter {
						// The contains filter above only narrows the list; this check keeps a name
						// only if some word of it starts with the constraint.
						it.namePosition.split(wordSeparator).any { word ->
							word.startsWith(
								constraint, true
							)
						}
					}

				// Поиск совпадений по началу код или баркод
				val matchesByBarcodeOrCode = sourceData.filter {
					(it.barcode?.startsWith(constraint) == true) || (it.code?.startsWith(constraint) == true)
				}.distinctBy { it.productUuid }.sortedBy { it.namePosition }

				return matchesByNameStartsWith + matchesByBarcodeOrCode
			}
		}
	}

	/**
	 * optional and required take the same path when Done is pressed, and skip bypasses the check
	 * entirely.
	 */
	enum class CompareMark {
		skip, optional, required,
	}

	// region views
	private lateinit var binding: ActivityScanMarkBinding
	// endregion

	// region params
	private var checkMark: Boolean = false

	// endregion

	// region lazy params
	private val positions by lazy {
		// Read on first access in onCreate; a missing extra throws and the activity cannot start.
		intent.extras?.getString(EXTRA_POSITIONS)?.let {
			Serializer.GSON.fromJson<List<Position>>(it, object : TypeToken<List<Position>>() {}.type)
		} ?: throw Exception("Список позиций отсутвует")
	}

	private val compareMark by lazy {
		CompareMark.valueOf(intent.extras?.getString(EXTRA_COMPARE_MARK) ?: throw Exception("Режим сравнения марок отсутствует"))
	}

	private val canReplaceMark by lazy {
		intent.extras?.getBoolean(EXTRA_CAN_REPLACE_MARK) ?: false
	}
	// endregion

	// region adapter
	private var adapter: MarkAdapter? = null
	// endregion

	// region lifecycle
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityScanMarkBinding.inflate(layoutInflater)
		setContentView(binding.root)
		binding.buttonCancel.setOnClickListener { finish() }
		// If the adapter is null, the comparison with false fails and the screen closes without a
		// warning.
		binding.buttonDone.setOnClickListener { when (compareMark) {
			CompareMark.skip -> applyAndClose()
			CompareMark.optional, CompareMark.required -> {
				if (adapter?.positions?.allHaveCheckedMark() == false) {
					displayWarningDialog()
				} else {
					applyAndClose()
				}
			}
		}}
		adapter = MarkAdapter(this).apply {
			binding.recyclerView.adapter = this
		}
		binding.toolbarSearch.etFilter.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
			override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
			override fun afterTextChanged(editable: Editable) {
				val nameFilter = editable.toString().trim()
				with(binding) {
					toolbarSearch.buttonClearSearch.visibility =
						if (nameFilter.isNotEmpty()) View.VISIBLE
						else View.GONE
				}
				adapter?.filter?.filter(nameFilter)
			}
		})
		binding.toolbarSearch.etFilter.setOnEditorActionListener { v, actionId, event ->
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				adapter?.filter?.filter(v.text.toString().trim())
				hideKeyboard()
				true
			} else false
		}
		// Clearing the text fires afterTextChanged with an empty string, which hides the clear
		// button and applies an empty filter.
		binding.toolbarSearch.etFilter.setText(null)

		binding.toolbarSearch.buttonClearSearch.setOnClickListener {
			binding.toolbarSearch.etFilter.setText(null)
		}
		adapter?.load(positions)
		// The mode depends on the incoming data. With three positions and one blank mark, input
		// mode starts; only when every position already has a mark does checking start at once.
		val requiredBadPositions = positions.filter { position -> position.mark.isNullOrBlank() }
		if (requiredBadPositions.isEmpty()) {
			enableCheckMark()
		} else {
			enableInputMark()
		}
	}

	private fun displayWarningDialog() {
		YesNoDialogFragment.newInstance(
			"Внимание",
			"Марки товаров, не проверены. Вы хотите закончить проверку марок?",
			"Завершить"
		).show(supportFragmentManager, TAG_CONFIRM_EXIT_WITHOUT_CHECK)
	}

	/**
	 * haveConfirm is true only on the path through the warning dialog. With no adapter, the method
	 * returns without setting a result or closing.
	 */
	private fun applyAndClose(haveConfirm: Boolean = false) {
		val result = Success(
			adapter?.positions ?: return, haveConfirm, intent.extras?.getString(EXTRA_PAYLOAD)
		)
		setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_SCAN_MARKS, Serializer.GSON.toJson(result)))
		finish()
	}

	override fun onResume() {
		super.onResume()

		// The receiver is registered only between onResume and onPause, so scans that arrive while
		// another activity covers this one are not handled here.
		registerReceiver(barcodeReceiver, BarcodeBroadcastReceiver.BARCODE_INTENT_FILTER)
	}

	override fun onPause() {
		unregisterReceiver(barcodeReceiver)

		super.onPause()
	}
	// endregion

	// region GUI
	private fun enableCheckMark() {
		supportActionBar?.title = "Проверка марок"
		adapter?.setCheckMode(true)
		checkMark = true
	}

	private fun enableInputMark() {
		supportActionBar?.title = "Отсканируйте марку"
		// checkMark is not reset here, so after check mode has been switched on, scans keep going
		// to the check for the rest of this activity's life.
		adapter?.setCheckMode(false)
	}

	private fun displayInfoDialog() {
		AlertDialogFragment.newInstance(
			"Помощь", "Сканируйте марку.поиск работает по названию, коду, barcode"
		).show(supportFragmentManager, null)
	}

	override fun onRecyclerViewItemClicked(item: Position) {
		// Tapping a row opens single-mark scanning only in input mode, or in check mode when
		// replacement is allowed.
		if (canReplaceMark || !checkMark) {
			singleMarkScanLauncher.launch(ScanSingleMarkActivity.Input(item))
		}
	}

	override fun switchToMarkCheckMode() {
		// The adapter calls this through its listener; in skip mode the screen stays in input
		// mode.
		if (compareMark == CompareMark.skip) return
		LogHelper.postToastMessage(this, "Проверка кодов марки")
		enableCheckMark()
	}

	override fun showError(msg: String) {
		LogHelper.postToastMessage(this, msg)
	}

	override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
		// Only the exit confirmation is handled, and the returned intent is ignored.
		if (resultCode != Activity.RESULT_OK) return
		when (fragment.tag) {
			TAG_CONFIRM_EXIT_WITHOUT_CHECK -> applyAndClose(true)
		}
	}

	/**
	 * Registered as a property initializer, so the launcher exists before the activity starts, as
	 * registerForActivityResult requires.
	 */
	private val singleMarkScanLauncher = registerForActivityResult(ScanSingleMarkActivity.Launcher()) { result ->
		if (result is ScanSingleMarkActivity.Success) {
			adapter?.updateMark(result.positionUuid, result.mark)
		}
	}
	// endregion

	// region launcher
	private val selectPositionLauncher = registerForActivityResult(SelectSingleMarkActivity.Launcher()) { result ->
		if (result.result == RESULT_OK && result.mark != null && result.positionUuid != null) {
			// The result is applied only when it is OK and carries both a mark and a position
			// uuid.
			adapter?.updateMark(result.positionUuid, result.mark)
		}
	}
	// endregion

	private val barcodeReceiver = object : BarcodeBroadcastReceiver() {
		override fun onBarcodeReceived(barcode: String, context: Context?) {
			// In check mode the raw scanned string is handed to the adapter, and the position
			// search is skipped.
			if (checkMark) {
				adapter?.checkMark(mark = barcode)
				return
			}

			// Определяем штрихкод товара из марки
			val barcodeProduct = MarkHelper.getBarcodeFromMark(barcode)

			/*
				Этап 1: поиск позиции
			*/
			// Проверяем на совпадение со всеми позициями в списке с пустыми марками
			val positionByMark = (adapter?.getPositionWithEmptyMark() ?: positions).find { it.barcode == barcodeProduct }
			// Дополнительная проверка - длина марки должна соответствовать типу товара
			if (positionByMark?.takeIf {
					// A position without a product type is rejected here, so it can only get a
					// mark through the later stages. If the adapter is null, the search runs over
					// all input positions, including ones that already have a mark.
					MarkHelper.checkMarkLength(
						barcode, it.type ?: return@takeIf false
					)
				} != null) {
				LogHelper.postDebugMessage(this@ScanMarkActivity, "Распознан товар ${positionByMark.namePosition}")
				// With no adapter, stage 2 returns, and the scan is dropped.
				adapter?.updateMark(positionByMark.positionUuid, barcode)
				return
			}

			/*
				Этап 2: определение позиций
			*/
			val possiblePositions = adapter?.getPositionWithEmptyMark() ?: return

			/*
				Этап 3а: поиск одной позиции
			*/
			possiblePositions.distinctBy { it.productUuid }.takeIf { it.size == 1 }?.let { productsList ->
				adapter?.updateMark(productsList.first().positionUuid, barcode)
				// When all positions without a mark belong to one product, the first of them gets
				// the mark even though its barcode did not match. Otherwise the selection screen
				// gets the mark and one position per product.
				return
			}

			/*
				Этап 3б: выбор позиции
			*/
			selectPositionLauncher.launch(
				SelectSingleMarkActivity.Input(
					barcode, possiblePositions.distinctBy { it.productUuid }
				)
			)
		}
	}
}
