package ru.lorvabex.evotorhelpers.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.annotation.ArrayRes
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.lorvabex.helpers.dialogs.BaseDialogFragment

/**
 * Универсальный диалог для выбора одного или нескольких вариантов из заданного списка
 */
class MenuDialogFragment : BaseDialogFragment() {
    private var mTitle: String? = null
    private var mPayload: String? = null
    private var mValues: Array<String>? = null
    private val checkedItems: BooleanArray by lazy {
        // This is read lazily, so the first read happens once onCreateDialog builds the list. With
        // no stored selection it is an all-false array sized to mTitles. The multi-choice listener
        // writes into this same array, so the ticks collected before "Save" live here.
        arguments?.getBooleanArray(ARG_SELECTED_POSITION) ?: BooleanArray(mTitles.size)
    }
    //region convenient properties over arguments
    private val mTitles: Array<String>
        get() =
            (arguments?.getStringArray(ARG_ARRAY_TITLE)
                ?: arguments?.getInt(ARG_ARRAY_ID)?.takeIf { it > 0 }
                    ?.let { requireContext().resources.getStringArray(it) })
                ?: emptyArray()
    /**
     * Multi-choice takes priority over the radio flag in onCreateDialog.
     */
    private val isMultiChoice: Boolean
        get() = arguments?.getBoolean(ARG_IS_MULTISELECT, false) ?: false
    private val isSingleChoiceRadio: Boolean
        get() = arguments?.getBoolean(ARG_IS_SINGLE_SELECT_RADIO, false) ?: false
    /**
     * This is null only when there are no arguments at all. If the key is missing, getInt returns
     * 0.
     */
    private val selectedIndex
        get() = arguments?.getInt(ARG_SELECTED_INDEX)
    //endregion convenient properties over arguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mTitle = it.getString(ARG_TITLE, null)
            if (it.containsKey(ARG_PAYLOAD))
                mPayload = it.getString(ARG_PAYLOAD)
            // Values are only used when titles come as a string array, not from a resource id.
            // This keeps a resource-based menu from returning values that do not match its items.
            if (it.containsKey(ARG_ARRAY_TITLE) && it.containsKey(ARG_ARRAY_VALUES))
                mValues = it.getStringArray(ARG_ARRAY_VALUES)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(mTitle)
        // This one listener handles both radio mode and the plain list. The result Intent carries
        // the payload, the Int position, and the value when values exist.
        val singleChoiceListener =
            DialogInterface.OnClickListener { di, which ->
                val intent = Intent()
                    .putExtra(ARG_PAYLOAD, mPayload)
                    .putExtra(ARG_SELECTED_POSITION, which)
                // The value is taken at the clicked position, so values must be at least as long
                // as the titles. mValues is only set when titles were passed as a string array.
                mValues?.let { intent.putExtra(ARG_SELECTED_VALUE, it[which]) }
                callbackListener?.onDialogResult(this, Activity.RESULT_OK, intent)
                // In the radio list a tap only reports a result and the dialog stays open, unless
                // it is dismissed here. With setItems the tap already closes the dialog.
                if (isSingleChoiceRadio)
                    di.dismiss()
            }

        // This only records the state; the result is sent from the positive button.
        val choiceListener =
            DialogInterface.OnMultiChoiceClickListener { di, which, isChecked ->
                checkedItems[which] = isChecked
            }

        // Мультивыбор с кнопкой "Сохранить"
        if (isMultiChoice) {
            builder.setMultiChoiceItems(mTitles, checkedItems, choiceListener)
            builder.setPositiveButton("Сохранить") { di, which ->
                callbackListener?.let {
                    val intent = Intent()
                        .putExtra(ARG_PAYLOAD, mPayload)
                        .putExtra(ARG_SELECTED_POSITION, checkedItems)
                    mValues?.let { values ->
                        val selected = mutableListOf<String>()
                        var i = 0
                        // Walks values and checkedItems in step by index; this needs checkedItems
                        // to be at least as long as values, or the loop throws. With values
                        // ["a","b","c"] and checks [true,false,true], the result is ["a","c"].
                        values.forEach { v -> if (checkedItems[i++]) selected.add(v) }
                        intent.putExtra(ARG_SELECTED_VALUE, selected.toTypedArray())
                    }
                    it.onDialogResult(this, Activity.RESULT_OK, intent)
                }
            }
        } else {
            // Одиночный выбор с кнопкой радио или по клику
            if (isSingleChoiceRadio)
                // With no selected index given, this falls back to the first item being checked.
                builder.setSingleChoiceItems(mTitles, selectedIndex ?: 0, singleChoiceListener)
            else // Одиночный выбор
                builder.setItems(mTitles, singleChoiceListener)
        }
        // Cancel reports no result to the listener.
        builder.setNegativeButton("Отмена", null)
        return builder.create()
    }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_PAYLOAD = "ARG_PAYLOAD"

        private const val ARG_ARRAY_ID = "ARG_ARRAY_ID"
        private const val ARG_ARRAY_TITLE = "ARG_ARRAY_TITLE"
        private const val ARG_ARRAY_VALUES = "ARG_ARRAY_VALUES"

        private const val ARG_IS_MULTISELECT = "ARG_IS_MULTISELECT"
        private const val ARG_IS_SINGLE_SELECT_RADIO = "ARG_IS_SINGLE_SELECT_RADIO"
        private const val ARG_SELECTED_POSITION = "ARG_SELECTED_POSITION"
        private const val ARG_SELECTED_INDEX = "ARG_SELECTED_INDEX"
        private const val ARG_SELECTED_VALUE = "ARG_SELECTED_VALUE"

        /**
         * Создание диалога с указанием заголовка и массива вариантов для выбора из ресурсов
         * @param title заголовок диалога
         * @param arrayId идентификатор массива вариантов для выбора из ресурсов
         * @param payload произвольная строка для маршрутизации в слушателе
         */
        @JvmStatic
        fun newInstance(
            title: String,
            payload: String,
            @ArrayRes arrayId: Int
        ): MenuDialogFragment {
            // Title and payload are read again in onCreate. Their absence leaves them null, which
            // gives a dialog with no title.
            return MenuDialogFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to title,
                    ARG_PAYLOAD to payload,
                    ARG_ARRAY_ID to arrayId,
                )
            }
        }

        /**
         * Создание диалога с указанием массива вариантов для выбора из ресурсов
         * @param payload произвольная строка для маршрутизации в слушателе
         * @param arrayId идентификатор массива вариантов для выбора из ресурсов
         */
        @JvmStatic
        fun newInstance(
            payload: String,
            @ArrayRes arrayId: Int
        ): MenuDialogFragment {
            return MenuDialogFragment().apply {
                arguments = bundleOf(
                    ARG_PAYLOAD to payload,
                    ARG_ARRAY_ID to arrayId,
                )
            }
        }

        /**
         * Создание диалога без заголовка с указанием значений и вариантов для выбора из массивов
         * @param payload произвольная строка для маршрутизации в слушателе
         * @param values уникальные значения каждого варианта выбора в виде массива строк
         * @param titles массив вариантов выбора в виде массива строк
         */
        @JvmStatic
        fun newInstance(
            payload: String,
            values: Array<String>,
            titles: Array<String>
        ): MenuDialogFragment {
            // With a null title, setTitle(null) shows a dialog with no title.
            return newInstance(null, payload, values, titles)
        }

        /**
         * Создание диалога с указанием заголовка, значений и вариантов для выбора из массивов
         * @param title заголовок диалога
         * @param payload произвольная строка для маршрутизации в слушателе
         * @param values уникальные значения каждого варианта выбора в виде массива строк
         * @param titles массив вариантов выбора в виде массива строк
         */
        @JvmStatic
        fun newInstance(
            title: String?,
            payload: String?,
            values: Array<String>,
            titles: Array<String>
        ): MenuDialogFragment {
            return MenuDialogFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to title,
                    ARG_PAYLOAD to payload,
                    ARG_ARRAY_VALUES to values,
                    ARG_ARRAY_TITLE to titles
                )
            }
        }

        /**
         * Создание диалога с указанием заголовка, значений и вариантов для выбора из массивов
         * @param title заголовок диалога
         * @param payload произвольная строка для маршрутизации в слушателе
         * @param values уникальные значения каждого варианта выбора в виде массива строк
         * @param titles массив вариантов выбора в виде массива строк
         * @param selected индекс выбранного по умолчанию пункта
         */
        @JvmStatic
        fun newSingleChoiceInstance(
            title: String?,
            payload: String?,
            values: Array<String>,
            titles: Array<String>,
            selected: Int
        ): MenuDialogFragment {
            return MenuDialogFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to title,
                    ARG_PAYLOAD to payload,
                    ARG_ARRAY_VALUES to values,
                    ARG_ARRAY_TITLE to titles,
                    ARG_TITLE to title,
                    ARG_SELECTED_INDEX to selected,
                    ARG_IS_SINGLE_SELECT_RADIO to true,
                )
            }
        }

        /**
         * Создание диалога с указанием вариантов для выбора из массивов + опциональное значение payload
         * @param title заголовок диалога
         * @param titles массив вариантов выбора в виде массива строк
         * @param values уникальные значения каждого варианта выбора в виде массива строк
         * @param selected позиции выбранных пунктов
         * @param payload произвольная строка для маршрутизации в слушателе
         */
        fun newMultiChoiceInstance(
            title: String,
            titles: List<String>,
            values: List<String>? = null,
            selected: BooleanArray? = null,
            payload: String? = null,
        ): MenuDialogFragment {
            return MenuDialogFragment().apply {
                arguments = bundleOf(
                    ARG_IS_MULTISELECT to true,
                    ARG_TITLE to title,
                    ARG_ARRAY_TITLE to titles.toTypedArray(),
                ).apply {
                    // Опциональные значения вариантов
                    values?.let { putStringArray(ARG_ARRAY_VALUES, it.toTypedArray()) }
                    // Определим позиции выбранных элементов
                    selected?.let { putBooleanArray(ARG_SELECTED_POSITION, it) }
                    // Присвоим payload
                    putString(ARG_PAYLOAD, payload)
                }
            }
        }

        /**
         * Получение позиции выбранного значения по интенту из коллбэка
         * @param intent интент из коллбэка onDialogResult
         */
        fun getSelectedPosition(intent: Intent) = intent.getIntExtra(ARG_SELECTED_POSITION, -1)

        /**
         * Получение состояния выбранных значений по интенту из коллбэка (для мультивыбора)
         * @param intent интент из коллбэка onDialogResult
         */
        fun getSelectedPositions(intent: Intent) = intent.getBooleanArrayExtra(ARG_SELECTED_POSITION)
            ?: throw RuntimeException("Отсутствует выбранные позиции. Возможно, диалог некорректно настроен.")

        /**
         * Получение произвольного ключа (payload) для маршрутизации в слушателе
         * @param intent интент из коллбэка onDialogResult
         */
        fun getPayload(intent: Intent) = intent.getStringExtra(ARG_PAYLOAD)

        /**
         * Получение значения по интенту из коллбэка
         * @param intent интент из коллбэка onDialogResult
         */
        fun getSelectedValue(intent: Intent) = intent.getStringExtra(ARG_SELECTED_VALUE)

        /**
         * Получение выбранных значений (для мультивыбора)
         * @param intent интент из коллбэка onDialogResult
         */
        fun getSelectedValues(intent: Intent) = intent.getStringArrayExtra(ARG_SELECTED_VALUE)?.toSet()
            ?: throw RuntimeException("Отсутствует выбранные позиции. Возможно, диалог некорректно настроен.")
    }
}
