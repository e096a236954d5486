/*
 * Shows the positions passed in arguments as a list in an alert dialog and sends the chosen ones
 * back through callbackListener as an Intent. newInstance puts the positions and the price flag
 * into arguments, and the lazy adapter reads them on first use. When "Далее" or "Всё" is pressed,
 * makeResult builds the Intent from the adapter's items. The caller unpacks it with getPositions.
 */
package ru.lorvabex.evotorhelpers.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.util.ArrayList
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.adapters.PositionsPickAdapter
import ru.lorvabex.helpers.dialogs.BaseDialogFragment

//Диалог для выбора нескольких позиций товаров
class PositionsPickDialog : BaseDialogFragment() {

    /**
     * Built once, on first access from onCreateDialog, so makeResult later reads the same adapter
     * the list shows.
     */
    private val rootView by lazy {
        val rv = RecyclerView(requireContext())
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        rv
    }

    private val adapter by lazy {
        PositionsPickAdapter(requireContext(), positions, isShowPrice = isShowPrice)
    }

    /**
     * Re-read from arguments on each access, and throws if the list is absent, which happens when
     * the dialog is created without newInstance.
     */
    private val positions: List<Position>
        get() = arguments?.getParcelableArrayList(ARG_POSITIONS) ?: throw RuntimeException("Отсутствуют позиции в $arguments")

    private val isShowPrice: Boolean
        get() = arguments?.getBoolean(ARG_IS_SHOW_PRICE, false) ?: false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setView(rootView)
            .setTitle("Выберите позиции")
            .setPositiveButton("Далее") { _, _ ->
                callbackListener?.onDialogResult(this, Activity.RESULT_OK, makeResult(false))
            }
            .setNeutralButton("Всё") { _, _ ->
                callbackListener?.onDialogResult(this, Activity.RESULT_OK, makeResult(true))
            }
            .setNegativeButton("Отмена", null)
            .create()
    }

    private fun makeResult(isPickAll: Boolean): Intent {
        // "Всё" returns each item's position as it is. "Далее" keeps only the toPosition() results
        // whose quantity is above zero, so an item left at 0 is dropped.
        val picked = if (isPickAll) adapter.items.map { it.position }
        else adapter.items.mapNotNull { it.toPosition().takeIf { position -> position.quantity > BigDecimal.ZERO } }

        return Intent().apply {
            putExtra(ARG_POSITIONS, picked.toTypedArray())
        }
    }

    companion object {

        private const val ARG_POSITIONS = "ARG_POSITIONS"
        private const val ARG_IS_SHOW_PRICE = "ARG_IS_SHOW_PRICE"

        fun newInstance(positions: List<Position>, isShowPrice: Boolean = false): PositionsPickDialog {
            return PositionsPickDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_POSITIONS, ArrayList(positions))
                    putBoolean(ARG_IS_SHOW_PRICE, isShowPrice)
                }
            }
        }

        fun getPositions(intent: Intent): List<Position> {
            // Reads the array form written by makeResult, not the ArrayList form that newInstance
            // puts in arguments.
            return intent.getParcelableArrayExtra(ARG_POSITIONS)?.toList() as? List<Position>
                ?: throw RuntimeException("Позиции отсутствуют в ${intent.extras}")
        }
    }
}
