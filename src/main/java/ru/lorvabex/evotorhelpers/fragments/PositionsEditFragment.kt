/*
 * Holds an editable list of positions whose item type is set by a subclass, shown in a
 * RecyclerView with a running total. Positions arrive from loadData in onCreate, from the product
 * picker activity, or from scanned barcodes while the fragment is resumed. Every change goes
 * through the adapter and then onPositionsChanged, which refreshes the total text. Quantity and
 * price edits round-trip through PositionEditDialog and come back in onDialogResult, matched by
 * TAG_EDIT_DIALOG. Flags built by startArguments decide read-only mode, the done button, price
 * editing and mark support, and the done button hands the final list to saveData.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.math.BigDecimal
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.receipt.position.Mark
import ru.evotor.integrations.BarcodeBroadcastReceiver
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.adapters.EditablePositionsAdapter
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.evotorhelpers.api.ReceiptsService
import ru.lorvabex.evotorhelpers.dialogs.PositionEditDialog
import ru.lorvabex.evotorhelpers.interfaces.IPosition
import ru.lorvabex.evotorhelpers.mark.MarkHelper
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.formatCurrencySymbol

/**
 * Subclasses supply loadData and createPosition and may override the action and save hooks; the
 * fragment itself is the click, selection and dialog-result listener.
 */
abstract class PositionsEditFragment<T : IPosition> :
    Fragment(),
    View.OnClickListener,
    EditablePositionsAdapter.OnPositionSelected<T>,
    DialogCallback {

    /**
     * Режим чтения
     */
    private var readOnlyFlag = false

    companion object {
        const val TAG_EDIT_DIALOG = "TAG_EDIT_DIALOG"
        /**
         * Request code that onActivityResult matches to handle the picker started by
         * actionAddPosition.
         */
        private const val CODE_ADD_PRODUCT = 1
        private const val ARG_IS_READONLY = "ARG_IS_READONLY"
        private const val ARG_IS_SAVEABLE = "ARG_IS_SAVEABLE"
        private const val ARG_IS_PRICE_EDITABLE = "ARG_IS_PRICE_EDITABLE"
        private const val ARG_MARK_SUPPORT = "ARG_MARK_SUPPORT"

        /**
         * Builds the arguments bundle for a new instance; for example, startArguments(readOnly =
         * true) stores readOnly true, saveable true, priceEditable false and markSupport false,
         * and JvmOverloads gives Java callers the shorter overloads.
         */
        @JvmStatic
        @JvmOverloads
        fun startArguments(
            readOnly: Boolean = false,
            saveable: Boolean = true,
            priceEditable: Boolean = false,
            markSupport: Boolean = false
        ): Bundle = Bundle().also {
            it.putBoolean(ARG_IS_READONLY, readOnly)
            it.putBoolean(ARG_IS_SAVEABLE, saveable)
            it.putBoolean(ARG_IS_PRICE_EDITABLE, priceEditable)
            it.putBoolean(ARG_MARK_SUPPORT, markSupport)
        }
    }

    /**
     * Returns at once when there is no context or the fragment is read-only. With mark support the
     * lookup goes through MarkHelper, otherwise the first position found for the barcode is used.
     * Only a ProductItem.Product resolved from that position's productUuid is added, with the
     * scanned barcode and the position's mark; a missing position or any other item kind shows the
     * same not-found toast.
     */
    private val barcodeBroadcastReceiver = object : BarcodeBroadcastReceiver() {
        override fun onBarcodeReceived(barcode: String, context: Context?) {
            if (context == null || readOnly) return
            val pos = if (isMarkSupported) {
                MarkHelper.findPositionByBarcodeOrMark(context, barcode)
            } else {
                ReceiptsService.getPositionsByBarcode(context, barcode)
                    .firstOrNull()
            }
            if (pos == null) {
                LogHelper.postToastMessage(context, "Товар со штрихкодом $barcode не найден.")
                return
            }
            val positionProduct = pos.productUuid?.let {
                InventoryService.getProductByUuid(context, it)
            } as? ProductItem.Product
            if (positionProduct != null) {
                addPosition(positionProduct, barcode, pos.mark)
            } else {
                LogHelper.postToastMessage(context, "Товар со штрихкодом $barcode не найден.")
            }

        }
    }

    /**
     * Created lazily because isMarkSupported reads the arguments, so the first access has to come
     * after the arguments are attached.
     */
    val adapter by lazy {
        EditablePositionsAdapter<T>(this, isMarkSupported)
    }

    val readOnly: Boolean
        get() = readOnlyFlag

    /**
     * Before onCreateView there is no view, so only the flag changes and onViewCreated later
     * applies the same show/hide rules; fabMark stays hidden whenever marks are unsupported, even
     * when editable.
     */
    fun setReadOnly(value: Boolean) {
        // До создания представления кнопок ещё нет
        view?.findViewById<FloatingActionButton?>(R.id.fabAdd)?.run {
            if (value)
                hide()
            else
                show()
        }
        view?.findViewById<FloatingActionButton?>(R.id.fabMark)?.run {
            if (value || !isMarkSupported)
                hide()
            else
                show()
        }
        readOnlyFlag = value
    }

    /**
     * Общая стоимость позиций
     */
    val total: BigDecimal
        get() = adapter.getTotal()

    /**
     * Позиции
     */
    val positions: List<T>
        get() = adapter.getPositions()

    /**
     * Сохраняемость изменений
     */
    val saveable: Boolean
        get() = arguments?.getBoolean(ARG_IS_SAVEABLE) ?: false

    /**
     * Доступно ли редактирование цены
     */
    val isPriceEditable: Boolean
        get() = arguments?.getBoolean(ARG_IS_PRICE_EDITABLE) ?: false

    /**
     * Поддержка маркированных товаров
     */
    val isMarkSupported: Boolean
        get() = arguments?.getBoolean(ARG_MARK_SUPPORT) ?: false

    /**
     * Without arguments the current read-only flag is kept. A null from loadData leaves the list
     * empty; the total text is not set here because the view does not exist yet.
     */
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setReadOnly(arguments?.getBoolean(ARG_IS_READONLY) ?: readOnly)
        loadData()?.let {
            replacePositions(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_positions_edit, container, false)
    }

    /**
     * Wires the list to the shared adapter and registers this fragment as click listener for both
     * buttons and the done row, then writes the total, since the update made during onCreate had
     * no view to reach.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvPositions).apply {
            val layoutManager = LinearLayoutManager(context).also {
                this.layoutManager = it
            }
            addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))
            adapter = this@PositionsEditFragment.adapter
        }
        requireView().findViewById<FloatingActionButton>(R.id.fabAdd)
            .apply {
                if (readOnly)
                    hide()
                else
                    show()
            }
            .setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabMark)
            .apply {
                if (readOnly || !isMarkSupported)
                    hide()
                else
                    show()
            }
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnDone).apply {
            visibility = if (saveable) View.VISIBLE else View.GONE
        }
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTotal).text = total.formatCurrencySymbol()
    }

    /**
     * Registered here and unregistered in onPause, so scans are only handled while the fragment is
     * in the foreground.
     */
    @CallSuper
    override fun onResume() {
        super.onResume()
        activity?.registerReceiver(
            barcodeBroadcastReceiver,
            BarcodeBroadcastReceiver.BARCODE_INTENT_FILTER
        )
    }

    /**
     * Загрузка данных в список при создании фрагмента
     */
    abstract fun loadData(): List<T>?

    /**
     * Сохранение данных после успешного завершения редактирования
     *
     * @param positions Позиции
     */
    @CallSuper
    protected open fun saveData(positions: List<T>) {}

    /**
     * Non-OK results go straight to super. For the picker, a missing "commodityUuid" extra or a
     * uuid that does not resolve to a ProductItem.Product throws RuntimeException; a detached
     * fragment returns silently.
     */
    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        when (requestCode) {
            CODE_ADD_PRODUCT -> {
                val context = activity ?: return
                val commodityUuid = data?.getStringExtra("commodityUuid")
                    ?: throw RuntimeException("Номенклатура не выбрана")
                val product =
                    InventoryService.getProductByUuid(context, commodityUuid) as? ProductItem.Product
                        ?: throw RuntimeException("Номенклатура не найдена в базе")
                addPosition(product)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Only OK results from the dialog tagged TAG_EDIT_DIALOG are handled. A returned quantity of
     * zero or less removes the position by uuid. Otherwise the adapter's own instance takes the
     * new quantity, and when the discounted price differs by compareTo (10.0 and 10.00 count as
     * equal) both price and priceWithDiscount take the new discounted price.
     */
    @CallSuper
    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) return
        when (fragment.tag) {
            TAG_EDIT_DIALOG -> {
                val position = PositionEditDialog.getPosition(intent)
                if (position.quantity <= BigDecimal.ZERO) {
                    removePosition(position.uuid)
                } else {
                    (adapter.get(position.uuid)
                        ?: throw RuntimeException("Редактируемая позиция не найдена в списке.")).apply {
                        this.quantity = position.quantity
                        if (this.priceWithDiscount.compareTo(position.priceWithDiscount) != 0) {
                            this.priceWithDiscount = position.priceWithDiscount
                            this.price = position.priceWithDiscount
                        }
                    }.run {
                        updatePosition(this)
                    }
                }
            }
        }
    }

    @CallSuper
    override fun onPause() {
        activity?.unregisterReceiver(barcodeBroadcastReceiver)
        super.onPause()
    }

    /**
     * The chosen product comes back through onActivityResult under CODE_ADD_PRODUCT.
     */
    protected open fun actionAddPosition() {
        startActivityForResult(Intent("evotor.intent.action.commodity.SELECT"), CODE_ADD_PRODUCT)
    }

    /**
     * No-op hooks: the parameterless one runs from fabMark, the other from a mark click in the
     * adapter.
     */
    protected open fun actionAddMark() {}
    protected open fun actionAddMark(position: T) {}

    /**
     * Добавление позиции
     *
     * @param product Номенклатура
     * @param barcode Штрихкод
     * @param mark Марка
     */
    protected open fun addPosition(product: ProductItem.Product, barcode: String? = null, mark: Mark? = null) {
        // A piece product (precision 0) with a nonzero price is added with quantity one and no
        // dialog. Anything else, such as a product with precision 3 or a price of zero, is also
        // inserted with quantity one, then the edit dialog opens; cancelling it leaves quantity
        // one. A null fragmentManager throws after the insert has already happened.
        if (product.measure.precision == 0 &&
            product.price.compareTo(BigDecimal.ZERO) != 0
        ) {
            insertPosition(createPosition(product, BigDecimal.ONE, barcode, mark))
        } else {
            val position = createPosition(product, BigDecimal.ONE, barcode, mark)
            insertPosition(position)
            val dlg = PositionEditDialog.newInstance(position, isPriceEditable)
            dlg.setTargetFragment(this, 0)
            fragmentManager?.let {
                dlg.show(it, TAG_EDIT_DIALOG)
            } ?: throw RuntimeException("Отсутствует контекст.")
        }
    }

    /**
     * Редактирование позиции
     *
     * @param position Позиция
     */
    protected open fun editPosition(position: T) {
        // The dialog targets this fragment, and its result is routed back to onDialogResult by its
        // tag rather than by the request code 0.
        val dlg = PositionEditDialog.newInstance(position, isPriceEditable)
        dlg.setTargetFragment(this, 0)
        fragmentManager?.let {
            dlg.show(it, TAG_EDIT_DIALOG)
        } ?: throw RuntimeException("Отсутствует контекст.")
    }

    /**
     * Overrides must call super so the total text keeps following the adapter; before the view
     * exists the update is skipped.
     */
    @CallSuper
    protected open fun onPositionsChanged() {
        // Обновляем общую стоимость позиций
        view?.findViewById<TextView?>(R.id.tvTotal)?.text = total.formatCurrencySymbol()
    }

    /**
     * Обновление позиций в списке
     *
     * @param positions Позиции
     */
    protected fun replacePositions(positions: List<T>) {
        // Each list mutator pairs an adapter change with onPositionsChanged; changing the adapter
        // directly would leave the shown total stale.
        adapter.replace(positions)
        onPositionsChanged()
    }

    /**
     * Добавление позиции в список
     *
     * @param position Позиция
     */
    protected fun insertPosition(position: T) {
        adapter.add(position)
        onPositionsChanged()
    }

    /**
     * Обновление позиции в списке
     *
     * @param position Позиция
     */
    protected fun updatePosition(position: T) {
        adapter.update(position)
        onPositionsChanged()
    }

    /**
     * Удаление позиции из списка
     *
     * @param position Позиция
     */
    protected fun removePosition(position: T) = removePosition(position.uuid)

    /**
     * Удаление позиции из списка
     *
     * @param uuid Уникальный идентификатор
     */
    protected fun removePosition(uuid: String) {
        // Delegates removal to the adapter by uuid; the overload taking a position funnels here.
        adapter.remove(uuid)
        onPositionsChanged()
    }

    /**
     * Создание позиции на основе нуменклатуры
     *
     * @param product Номенклатура
     * @param quantity Количество
     * @param barcode Штрихкод
     * @param mark Марка
     */
    abstract fun createPosition(
        product: ProductItem.Product,
        quantity: BigDecimal,
        barcode: String?,
        mark: Mark?
    ): T

    /**
     * The done row passes the adapter's current list to saveData, whose base version does nothing.
     */
    @CallSuper
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fabAdd -> actionAddPosition()
            R.id.fabMark -> actionAddMark()
            R.id.btnDone -> saveData(adapter.getPositions())
        }
    }

    @CallSuper
    override fun onPositionSelected(position: T) {
        // In read-only mode taps on a position open no editor.
        if (readOnly) return
        editPosition(position)
    }

    @CallSuper
    override fun onMarkClicked(position: T) {
        actionAddMark(position)
    }
}
