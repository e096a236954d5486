/*
 * Shows the amount still to pay, a payment list and up to three payment-method buttons, all taken
 * from the view model shared with the host activity. The host must implement Listener, which
 * onAttach checks. The fragment must be built through newInstance, because the adapter and the
 * receipt-total row both read the app uuid argument. A performer button hands its performer to
 * viewModel.selectPaymentPerformer. When there are more than three performers, an extra button
 * asks the listener to open the full list. The binding exists only between onCreateView and
 * onDestroyView.
 */
package ru.lorvabex.evotorhelpers.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import ru.evotor.framework.payment.PaymentType
import ru.evotor.framework.receipt.Payment
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.adapters.ComboPaymentsAdapter
import ru.lorvabex.evotorhelpers.databinding.FragmentComboPaymentBinding
import ru.lorvabex.evotorhelpers.viewmodels.ComboPaymentViewModel
import ru.lorvabex.helpers.FormatHelper

/**
 * Подготовка к оплате. Предоставляет GUI для отображения плашки с полной суммой чека,
 * прогрессом частичной оплаты и отображает виджеты для оплаты.
 *
 * Чтобы получить экземпляр ComboPaymentFragment используйте метод [newInstance]
 * Созданная активити должна реализовывать интерфейс [ComboPaymentFragment.Listener]
 */
class ComboPaymentFragment : Fragment() {

    /**
     * Интерфейс должен быть реализован активити в которой создается ComboPaymentFragment.
     */
    interface Listener {
        /**
         * Вызывается когда нужно показать все варианты оплаты.
         */
        fun onOpenAllPaymentMethods()
    }

    private var _binding: FragmentComboPaymentBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so a performer selected here is seen by the activity and its other
     * fragments.
     */
    private val viewModel: ComboPaymentViewModel by activityViewModels()

    /**
     * The argument is read again on every access. It throws when the fragment was not made by
     * newInstance.
     */
    private val appUuid get() = requireArguments().getString(ARG_APP_UUID)
        ?: throw RuntimeException("Не найден идентификатор приложения")

    private lateinit var navigationListener: Listener

    /**
     * Created on first use in onViewCreated and then kept, so one adapter instance serves every
     * view this fragment creates.
     */
    private val adapterPayments by lazy {
        ComboPaymentsAdapter(appUuid)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            navigationListener = context
        } else {
            throw ClassCastException(
                context.toString() + " " +
                    "должен реализовывать ComboPaymentFragment.Listener"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentComboPaymentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireContext().let {
            cratePaymentButtons(it)
            val mLayoutManager = LinearLayoutManager(requireContext())
            // Items are laid out from the bottom, so the most recently added payment stays
            // visible.
            mLayoutManager.stackFromEnd = true
            binding.listPayments.adapter = adapterPayments
            binding.listPayments.layoutManager = mLayoutManager
            binding.textToPay.text = FormatHelper.FORMAT_CURRENCY_SYMBOL.format(viewModel.valueToPay)
            val itemsList = ArrayList<Payment>()
            // The receipt-total row always comes first and the receipt's payments follow it. For
            // example, a receipt with two payments gives three rows.
            itemsList.add(ComboPaymentsAdapter.makeReceiptTotal(appUuid, viewModel.receiptTotal))
            itemsList.addAll(viewModel.receipt.payments)
            adapterPayments.setData(itemsList)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Создаст кнопки выбора оплаты. Если получится более 3-x виджетов, то список сократится
     * до 3-х и добавится виджет для вывода полного списка вариантов оплат в котором пользователь
     * свободно сможет выбрать иной вариант или дополнительный
     */
    private fun cratePaymentButtons(context: Context) {
        val paymentPerformers = viewModel.getPaymentPerformers(requireContext())
        // Clearing the container first keeps a recreated view from showing duplicate buttons.
        binding.buttonContainer.removeAllViews()

        val layouts = listOf(
            LinearLayout(context),
            LinearLayout(context)
        )
        for (line in layouts) {
            line.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            line.orientation = LinearLayout.HORIZONTAL
            // The buttons are weighted and may hold one or two lines of text. Turning off baseline
            // alignment stops them from being shifted vertically to line up their text.
            line.isBaselineAligned = false
        }

        // Создаем кнопки оплаты, если не помещаюся все, то за сокращаем список и
        // добавляем кнопку "Все способы"
        for ((i, performer) in paymentPerformers.take(3).withIndex()) {
            val info = performer.paymentSystem
            val title = info?.userDescription ?: "Неизвестный вид оплаты"
            // Only cash performers get the cash background. A performer with no paymentSystem
            // falls back to the placeholder title and the non-cash style.
            val button = createButton(title, info?.paymentType == PaymentType.CASH)
            button.setOnClickListener {
                viewModel.selectPaymentPerformer(performer)
            }
            // Первые две кнопки идут в первую строку, все остальные во вторую строку
            layouts[if (i < 2) 0 else 1].addView(button)
        }

        // With five performers, the first two go to row 0 and the third goes to row 1, where this
        // button joins it. With exactly three, the third button sits alone in row 1 and stretches
        // to full width.
        if (paymentPerformers.size > 3) {
            // Добавляем кнопку вывода всех способов оплат
            val button = createButton(
                "ВСЕ СПОСОБЫ ОПЛАТЫ",
                false
            )
            button.setOnClickListener {
                navigationListener.onOpenAllPaymentMethods()
            }
            layouts[1].addView(button)
        }

        // Empty rows are skipped. With one or two performers only the first row is shown, and with
        // none the container stays empty.
        for(line in layouts) {
            if (line.childCount > 0) {
                binding.buttonContainer.addView(line)
            }
        }
    }

    private fun createButton(name: String, isCash: Boolean): Button{
        val button = Button(context)
        button.text = name
        button.textSize = 16f
        button.setLines(2)
        button.maxLines = 2
        button.ellipsize = TextUtils.TruncateAt.END
        // A width of 0 with weight 1 makes the buttons in one row share its width equally.
        val layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )
        // The 1dp margin is converted to pixels for this display. At a density of 2.0 it becomes 2
        // px.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, button.context.resources.displayMetrics
        ).toInt()
        layoutParams.setMargins(margin, margin, margin, margin)
        button.layoutParams = layoutParams
        button.background =
            ResourcesCompat.getDrawable(
                button.resources,
                if (isCash)
                    R.drawable.cash_payment_button_state
                else {
                    // This runs only while picking the non-cash background, so only non-cash
                    // buttons get black text. Cash buttons keep their default text color.
                    button.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black))
                    R.drawable.card_payment_button_state
                },
                null
            )
        // Sets an 80dp minimum height, so short titles still give a tall touch target.
        button.minHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            80f,
            button.context.resources.displayMetrics
        ).toInt()

        return button
    }

    companion object {
        private const val ARG_APP_UUID = "ARG_APP_UUID"

        /**
         * Создание фрагмента комбинированной оплаты
         * @param appUuid идентификатор приложения
         */
        fun newInstance(appUuid: String) =
            ComboPaymentFragment().apply {
                // This key matches ARG_APP_UUID, which appUuid reads back.
                arguments = bundleOf("ARG_APP_UUID" to  appUuid)
            }
    }
}
