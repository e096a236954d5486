/*
 * Edits the voice synonyms of one product, chosen by an intent extra, then stores them in settings
 * and pushes the voice settings to the terminal. The working list lives in editableSynonyms. It is
 * seeded from saved instance state or from stored settings. Each change, whether typed in a
 * dialog, dictated through speech recognition or deleted from a row, goes through appendSynonym or
 * deleteSynonym and then renderCurrentState. Closing by button or back compares the working list
 * with the stored one and, if they differ, asks through a yes/no dialog whose answer arrives in
 * onDialogResult. Saving runs a conflict check first and writes, syncs and finishes only when no
 * conflict is found.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.InputType
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.ActivityVoiceProductSynonymsEditBinding
import ru.lorvabex.evotor.restaurant.helpers.hasRecordAudioPermission
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.net.MobileClientHelper
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyMenuAdapterImpl
import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.voice.util.resolveAllNonGroupProducts
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.InputDialogFragment
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class VoiceProductSynonymsEditActivity : AppCompatActivity(), DialogCallback {
	private lateinit var binding: ActivityVoiceProductSynonymsEditBinding
	/**
	 * Row deletions come back into this activity through deleteSynonym, passed here as the
	 * adapter's callback.
	 */
	private val synonymsAdapter = SynonymsAdapter(::deleteSynonym)
	private val menuAdapter by lazy { LegacyMenuAdapterImpl(applicationContext) }
	private val menuSnapshot by lazy { menuAdapter.getMenuSnapshot() }
	private val settingsHelper by lazy { SettingsHelper(applicationContext) }
	private val mobileClientHelper by lazy { MobileClientHelper(applicationContext) }
	/**
	 * Map keyed by product id. It supplies the title fallback and the names used in the conflict
	 * check and its message.
	 */
	private val allProducts by lazy { menuSnapshot.resolveAllNonGroupProducts() }
	private val productId by lazy { intent.getStringExtra(EXTRA_PRODUCT_ID).orEmpty() }
	private val productName by lazy {
		intent.getStringExtra(EXTRA_PRODUCT_NAME)
			.orEmpty()
	}
	/**
	 * Each edit assigns a new list instead of mutating this one. requestClose then compares
	 * contents with the stored list.
	 */
	private var editableSynonyms: List<String> = emptyList()
	/**
	 * The name from the intent wins. If it is blank, the menu's name for productId is used, and a
	 * product missing from the menu gives an empty title.
	 */
	private val currentProductName: String
		get() = productName.ifBlank { allProducts[productId]?.name.orEmpty() }

	/**
	 * Launchers are registered as fields because the Activity Result API requires registration
	 * before the activity is started. Dictation proceeds only after the permission is granted.
	 */
	private val requestRecordAudioPermissionLauncher =
		registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
			if (granted) {
				launchVoiceInput()
			}
			else {
				LogHelper.postToastMessage(
					this,
					getString(R.string.fun_voice_permission_required)
				)
			}
		}
	/**
	 * Cancelling recognition is ignored silently. Only the first result is read, matching
	 * EXTRA_MAX_RESULTS of 1 below.
	 */
	private val voiceInputLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			if (result.resultCode != RESULT_OK) return@registerForActivityResult
			val value = result.data
				?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
				?.firstOrNull()
				.orEmpty()
			if (value.isBlank()) {
				LogHelper.postToastMessage(
					this, getString(R.string.fun_voice_error_no_match)
				)
				return@registerForActivityResult
			}
			appendSynonym(value)
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityVoiceProductSynonymsEditBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// Without a product id there is nothing to load or save, so the activity closes before any
		// listener is set.
		if (productId.isBlank()) {
			finish()
			return
		}

		val storedSynonyms = settingsHelper.voiceProductSynonyms.get(productId)
		val restoredSynonyms = savedInstanceState?.getStringArrayList(STATE_EDITABLE_SYNONYMS)
		// After recreation, unsaved edits from the bundle take priority over the stored synonyms.
		editableSynonyms = restoredSynonyms ?: storedSynonyms

		binding.recyclerSynonymItems.layoutManager = LinearLayoutManager(this)
		binding.recyclerSynonymItems.adapter = synonymsAdapter

		// Converts 10dp to pixels. With a density of 2.0, for example, the spacing is 20px.
		binding.recyclerSynonymItems.addItemDecoration(
			VerticalSpacingItemDecoration((10 * resources.displayMetrics.density).toInt())
		)

		binding.buttonClose.setOnClickListener {
			requestClose()
		}
		binding.buttonAddSynonym.setOnClickListener { showAddSynonymDialog() }
		binding.buttonDictateSynonym.setOnClickListener { startVoiceInputFlow() }
		binding.buttonSave.setOnClickListener { saveSynonyms() }
		setupBackPressedHandler()
		renderCurrentState()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		// Bundle only accepts an ArrayList, so the list is copied into one.
		outState.putStringArrayList(STATE_EDITABLE_SYNONYMS, ArrayList(editableSynonyms))
		super.onSaveInstanceState(outState)
	}

	override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
		// Both dialogs report through this one callback, so the fragment tag decides which flow
		// the result belongs to.
		when (fragment.tag) {
			TAG_ADD_SYNONYM -> {
				if (resultCode != RESULT_OK) return
				val value = InputDialogFragment.getValue(intent).orEmpty()
				if (value.isBlank()) {
					LogHelper.postToastMessage(
						this,
						getString(R.string.fun_voice_product_synonyms_input_blank_error),
					)
					return
				}
				appendSynonym(value)
			}
			TAG_CONFIRM_SAVE_CHANGES -> {
				// Saving can return early on a conflict, which leaves the activity open with a
				// toast. Any other result discards the edits.
				if (resultCode == RESULT_OK) {
					saveSynonyms()
				} else {
					finish()
				}
			}
		}
	}

	private fun renderCurrentState() {
		binding.textTitle.text = currentProductName
		binding.textEmptyState.isVisible = editableSynonyms.isEmpty()
		binding.recyclerSynonymItems.isVisible = editableSynonyms.isNotEmpty()
		synonymsAdapter.submitSynonyms(editableSynonyms)
	}

	private fun showAddSynonymDialog() {
		// Showing a dialog after the state is saved would make FragmentManager throw, so the click
		// is ignored.
		if (supportFragmentManager.isStateSaved) return
		InputDialogFragment.newInstance(
			getString(R.string.fun_voice_product_synonyms_input_title),
			InputDialogFragment.Settings(
				InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
				hint = getString(R.string.fun_voice_product_synonyms_input_hint),
			),
		).show(supportFragmentManager, TAG_ADD_SYNONYM)
	}

	private fun setupBackPressedHandler() {
		onBackPressedDispatcher
			.addCallback(this, object : OnBackPressedCallback(true) {
				override fun handleOnBackPressed() {
					requestClose()
				}
			})
	}

	private fun startVoiceInputFlow() {
		if (hasRecordAudioPermission()) {
			launchVoiceInput()
		} else {
			requestRecordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
		}
	}

	private fun launchVoiceInput() {
		val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
			putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
			putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
			putExtra(
				RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.fun_voice_product_synonyms_dictation_prompt),
			)
			putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
		}
		// With no activity able to handle speech recognition, launching would throw
		// ActivityNotFoundException, so a toast is shown instead.
		if (intent.resolveActivity(packageManager) == null) {
			LogHelper.postToastMessage(
				this,
				getString(R.string.fun_voice_product_synonyms_dictation_unavailable),
			)
			return
		}
		voiceInputLauncher.launch(intent)
	}

	private fun requestClose() {
		// Comparison is by content and order. For example, stored [a, b], delete b, then add b
		// again gives [a, b], which closes with no prompt.
		if (editableSynonyms == settingsHelper.voiceProductSynonyms.get(productId)) {
			finish()
			return
		}
		// If the confirmation dialog is already showing or the state is saved, the close request
		// does nothing.
		if (!canShowUnsavedChangesDialog()) return
		val dlg = YesNoDialogFragment.newInstance(
            title = getString(R.string.fun_voice_product_synonyms_unsaved_title),
            message = getString(R.string.fun_voice_product_synonyms_unsaved_message),
            positiveButtonText = getString(R.string.save),
            negativeButtonText = getString(R.string.fun_voice_product_synonyms_exit_without_saving),
		)
		// Not cancelable, so the user has to pick save or exit. Back cannot dismiss the dialog and
		// leave the edits pending.
		dlg.isCancelable = false
		dlg.show(supportFragmentManager, TAG_CONFIRM_SAVE_CHANGES)
	}

	private fun canShowUnsavedChangesDialog(): Boolean {
		return !isFinishing &&
			!isDestroyed &&
			!supportFragmentManager.isStateSaved &&
			supportFragmentManager.findFragmentByTag(TAG_CONFIRM_SAVE_CHANGES) == null
	}

	private fun appendSynonym(value: String): Boolean {
		// The value is normalized the same way as the dictionary. A null result means
		// normalization produced nothing usable. The duplicate check compares normalized forms, so
		// two inputs that normalize to the same text are rejected.
		val normalized = VoiceProductSynonymsDictionary.normalizeSynonyms(listOf(value)).firstOrNull()
		if (normalized == null) {
			LogHelper.postToastMessage(
				this,
				getString(R.string.fun_voice_product_synonyms_input_blank_error),
			)
			return false
		}
		if (editableSynonyms.contains(normalized)) {
			LogHelper.postToastMessage(
				this,
				getString(R.string.fun_voice_product_synonyms_duplicate_error),
			)
			return false
		}
		editableSynonyms = editableSynonyms + normalized
		renderCurrentState()
		return true
	}

	internal fun deleteSynonym(synonym: String) {
		// Removes every equal entry. Because appendSynonym blocks duplicates, that is at most one.
		editableSynonyms = editableSynonyms.filterNot { it == synonym }
		renderCurrentState()
	}

	private fun saveSynonyms() {
		val dictionary = settingsHelper.voiceProductSynonyms
		// Product names of every menu product go in as reserved names alongside the stored
		// synonyms.
		val conflict = dictionary.findConflict(
			productId = productId,
			synonyms = editableSynonyms,
			reservedNamesByProductId = allProducts.mapValues { (_, product) -> product.name }
		)
		if (conflict != null) {
			// Falls back to a generic label when the conflicting product is missing from the menu
			// or has a blank name.
			val conflictingProductName = allProducts[conflict.conflictingProductId]
				?.name
				?.takeIf { it.isNotBlank() }
				?: getString(R.string.fun_voice_product_synonyms_conflict_other_product)
			LogHelper.postToastMessage(
				this,
				getString(
					R.string.fun_voice_product_synonyms_conflict_message,
					conflict.synonym,
					conflictingProductName
				)
			)
			return
		}
		// Settings are written before the sync starts. finish() does not wait for the sync
		// callback.
		settingsHelper.voiceProductSynonyms = dictionary.updated(productId, editableSynonyms)
		syncVoiceSettingsToTerminal()
		finish()
	}

	private fun syncVoiceSettingsToTerminal() {
		// Failure shows a toast plus the exception details. Success shows a toast only.
		mobileClientHelper.postVoiceSettings { _, exc ->
			if (exc != null) {
				LogHelper.postToastMessage(
					this,
					getString(R.string.fun_voice_settings_sync_failed)
				)
				LogHelper.showException(applicationContext, exc)
			} else {
				LogHelper.postToastMessage(
					this,
					getString(R.string.fun_voice_settings_sync_success)
				)
			}
		}
	}

	companion object {
		private const val EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID"
		private const val EXTRA_PRODUCT_NAME = "EXTRA_PRODUCT_NAME"
		private const val STATE_EDITABLE_SYNONYMS = "STATE_EDITABLE_SYNONYMS"
		private const val TAG_ADD_SYNONYM = "TAG_ADD_SYNONYM"
		private const val TAG_CONFIRM_SAVE_CHANGES = "TAG_CONFIRM_SAVE_CHANGES"

		/**
		 * Callers must pass a non-blank productId, otherwise onCreate finishes immediately.
		 * productName may be blank, in which case the menu name is shown.
		 */
		fun createIntent(context: Context, productId: String, productName: String): Intent {
			return Intent(context, VoiceProductSynonymsEditActivity::class.java)
				.putExtra(EXTRA_PRODUCT_ID, productId)
				.putExtra(EXTRA_PRODUCT_NAME, productName)
		}
	}
}
