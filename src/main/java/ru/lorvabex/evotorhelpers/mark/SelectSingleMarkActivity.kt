/*
 * Lets the user attach a mark to one of several candidate positions, either by picking it from a
 * filterable list or by scanning a product barcode. A caller launches it through Launcher with an
 * Input, which puts the positions into the intent as a JSON string; the activity decodes them
 * lazily, feeds them to the list adapter, and returns the chosen position's UUID together with the
 * original mark. The barcode receiver is registered only between onResume and onPause, so scans
 * are handled only while this screen is in the foreground.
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
import com.google.gson.reflect.TypeToken
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.ActivitySelectMarkBinding
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.hideKeyboard

class SelectSingleMarkActivity : AppCompatActivity() {

    class Launcher : ActivityResultContract<Input, SelectPositionResult>() {
        override fun createIntent(context: Context, input: Input) =
            input.toIntent(context)

        /**
         * Any code other than RESULT_OK, including leaving with the back button, becomes a
         * cancelled result with both fields null; on OK the fields are still null if no result
         * intent came back.
         */
        override fun parseResult(resultCode: Int, result: Intent?): SelectPositionResult =
            if (resultCode == Activity.RESULT_OK)
                SelectPositionResult(
                    Activity.RESULT_OK,
                    result?.getStringExtra(RESULT_POSITION),
                    result?.getStringExtra(EXTRA_MARK)
                )
            else
                SelectPositionResult(Activity.RESULT_CANCELED, null, null)
    }

    class SelectPositionResult(
        val result: Int,
        val positionUuid: String?,
        val mark: String?
    )

    data class Input(
        val mark: String,
        val positions: List<ScanMarkActivity.Position>
    ) {
        /**
         * The positions travel as one JSON string so that the list fits in a string extra; the
         * positions property decodes it with a TypeToken.
         */
        fun toIntent(context: Context) =
            Intent(context, SelectSingleMarkActivity::class.java)
                .putExtra(EXTRA_MARK, mark)
                .putExtra(EXTRA_POSITIONS, Serializer.GSON.toJson(positions))
    }

    companion object {
        private const val EXTRA_POSITIONS = "EXTRA_POSITIONS"
        /**
         * This key is used both for the incoming mark and for the mark in the result intent.
         */
        private const val EXTRA_MARK = "EXTRA_MARK"
        private const val RESULT_POSITION = "EXTRA_POSITION"
    }

    private lateinit var binding: ActivitySelectMarkBinding

    private var adapter: SelectMarkAdapter? = null

    /**
     * Decoded on first access, which happens in onCreate when the adapter is built, so a missing
     * extra or a JSON null throws and ends the activity there.
     */
    private val positions: List<ScanMarkActivity.Position> by lazy {
        intent?.extras
            ?.getString(EXTRA_POSITIONS)
            ?.let { Serializer.GSON.fromJson<List<ScanMarkActivity.Position>?>(it, object : TypeToken<List<ScanMarkActivity.Position>?>() {}.type) }
            ?: throw Exception("Отсутствует позиция")
    }

    // A scanned barcode selects the matching position directly
    private val barcodeReceiver: BarcodeBroadcastReceiver = object : BarcodeBroadcastReceiver() {
        override fun onBarcodeReceived(barcode: String, context: Context?) {
            // If several positions share the barcode, the first one in the list is chosen.
            val position = positions.firstOrNull { it.barcode == barcode }
            if(position!=null) {
                applyResult(position)
            } else {
                LogHelper.postToastMessage(this@SelectSingleMarkActivity, "Товар со штрихкодом ${barcode} не найден.")
            }
            // applyResult finishes only when a position matches. Otherwise the list stays open so
            // the user can pick a position manually.
        }
    }

    /**
     * Read from the intent on each call and throws when the extra is absent, so applyResult
     * returns exactly the mark this activity was started with.
     */
    private fun getMark(): String =
        intent.extras?.getString(EXTRA_MARK) ?: throw Exception("Отсутсвует марка")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectMarkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvMark.text = getMark()

        adapter = SelectMarkAdapter(positions)
        binding.listView.adapter = adapter
        binding.listView.setSelector(R.drawable.list_view_selector)

        binding.buttonCancel.setOnClickListener { finish() }

        binding.toolbarSearch.etFilter.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Trimmed text drives both the filter and the clear button, and an empty string hides
            // the button.
            override fun afterTextChanged(editable: Editable) {
                val newText: String = editable.toString().trim()
                binding.toolbarSearch.buttonClearSearch.visibility = if (newText.isNotEmpty()) View.VISIBLE else View.GONE
                adapter?.filter?.filter(newText)
            }
        })
        // The search action reapplies the same filter and hides the keyboard; returning false for
        // other actions leaves them to the default handling.
        binding.toolbarSearch.etFilter.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val newText: String = v.text.toString().trim()
                adapter?.filter?.filter(newText)
                this@SelectSingleMarkActivity.hideKeyboard()
                true
            } else false
        }
        binding.toolbarSearch.buttonClearSearch.setOnClickListener { binding.toolbarSearch.etFilter.setText(null) }

        // Setting the text fires afterTextChanged, so the screen starts with the clear button
        // hidden and the filter empty.
        binding.toolbarSearch.etFilter.setText(null)

        binding.buttonDone.setOnClickListener {
            val position = getSelectionPosition()
            if(position==null) {
                LogHelper.postToastMessage(this, "Выберите позицию")
                return@setOnClickListener
            }
            applyResult(position)
        }
    }

    private fun applyResult(position: ScanMarkActivity.Position) {
        val intent = Intent()
        intent.putExtra(RESULT_POSITION, position.positionUuid)
        intent.putExtra(EXTRA_MARK, getMark())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun getSelectionPosition(): ScanMarkActivity.Position? {
        // This is negative when no row is checked, so Done shows a toast instead of finishing; a
        // valid index is resolved through the adapter.
        val position = binding.listView.checkedItemPosition
        if(position<0) return null
        return adapter?.getItem(position)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(barcodeReceiver, BarcodeBroadcastReceiver.BARCODE_INTENT_FILTER)
    }

    override fun onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        unregisterReceiver(barcodeReceiver)
        super.onPause()
    }

}
