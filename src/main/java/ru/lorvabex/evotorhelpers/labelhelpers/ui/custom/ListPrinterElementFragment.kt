/*
 * Lets the user build a label by adding, positioning and deleting child views on a
 * ConstraintLayout taken from the activity-scoped view model, while a ViewAdapter list mirrors
 * that layout's children. Tapping an element on the label or in the list hides the list, opens the
 * position settings panel for that view and disables the host's navigation; closing the panel
 * reverses each step. The host activity is cast to ViewAdapter.OnViewAdapterCallBack,
 * OnListPrinterElementCallback, OnSaveCustomSettingsListener and CustomLayoutActivity, so it must
 * implement all of them. Deletion goes through a yes/no dialog that carries the list index back as
 * its payload, and Save writes the layout to settings before finishing the activity.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import java.util.UUID
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.databinding.FragmentListPrinterElementBinding
import ru.lorvabex.evotorhelpers.labelhelpers.ConstraintLayoutHelper
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.adapters.ViewAdapter
import ru.lorvabex.evotorhelpers.labelhelpers.data.LabelFieldType
import ru.lorvabex.evotorhelpers.labelhelpers.views.PositionSettingsView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.BarcodeView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.HorizontalLineView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.ImageViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewUserInputField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.UserFieldConfiguration
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.VerticalLineView
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment

class ListPrinterElementFragment : Fragment(),
    PositionSettingsView.OnPositionSettingListener,
    ViewAdapter.OnDeleteViewClickListener,
    DialogCallback {

    private val viewModel: CustomLayoutViewModel by activityViewModels()
    /**
     * Built once per fragment instance, so it outlives view recreation; that is why onDestroyView
     * detaches it and onViewCreated re-attaches it, since a view can have only one parent.
     */
    private val constraintLayout by lazy {
        viewModel.customSettings.getLayout(
            requireContext(),
            viewModel.commonSettings
        )
    }

    private enum class LabelSize {
        original_size,
        screen_size
    }

    /**
     * A plain field, so the chosen size mode survives view recreation and is re-applied in
     * onViewCreated.
     */
    private var labelMode: LabelSize = LabelSize.screen_size

    private var _binding: FragmentListPrinterElementBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroy has cleared _binding.
     */
    private val binding get() = _binding!!

    /**
     * The adapter works on the same constraintLayout, so a list position equals the child index in
     * the layout.
     */
    private val adapter by lazy {
        ViewAdapter(
            requireContext(),
            constraintLayout,
            viewPositionEditCLickListener
        ).apply {
            setOnDeleteViewClickListener(this@ListPrinterElementFragment)
            setCallBack(requireActivity() as ViewAdapter.OnViewAdapterCallBack)
        }
    }
    private val converter: PixelsConverterHelper by lazy {
        viewModel.commonSettings.pixelsConverterInstance
    }

    /**
     * One shared listener is attached both to label children and to list rows, so every tap lands
     * in positionSettingsShow.
     */
    private val viewPositionEditCLickListener = View.OnClickListener { view -> positionSettingsShow(view) }

    private val callback: OnListPrinterElementCallback
        get() = requireActivity() as OnListPrinterElementCallback

    private fun positionSettingsShow(v: View) {
        // The title shows the view's toString() while it is being edited; onClosePositionSettings
        // restores the normal title.
        requireActivity().title = v.toString()

        binding.newPositionSettingsView.visibility = View.VISIBLE
        // Forces onPrepareOptionsMenu to run again, which hides Save while the settings panel is
        // visible.
        requireActivity().invalidateOptionsMenu()

        binding.recyclerViewPrinterElements.visibility = View.GONE

        binding.newPositionSettingsView.setView(v)
        callback.onNavigationDisable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentListPrinterElementBinding.inflate(
            inflater, container, false
        )

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Children loaded from saved settings have no listener yet; views added later get one in
        // addViewToLabel instead.
        setOnClickListenerForLayout()
        binding.newPositionSettingsView.init(converter, constraintLayout)
        binding.newPositionSettingsView.setOnPositionSettingListener(this)
        binding.recyclerViewPrinterElements.adapter = adapter
        setLabelMode(labelMode)
        // The size mode is applied before the layout is attached to the label container.
        binding.layoutLabelBody.addView(constraintLayout)
        binding.textHelp.setOnClickListener { (requireActivity() as CustomLayoutActivity).openDrawer() }
        // Keeps the settings panel in step with extended mode whenever the LiveData changes.
        viewModel.isExtendedMode.observe(viewLifecycleOwner) { b: Boolean -> updateView(b) }
    }

    override fun onDestroyView() {
        // Detached here so the lazily built layout can be added again to the next binding's
        // container.
        binding.layoutLabelBody.removeView(constraintLayout)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    private fun setOnClickListenerForLayout() {
        for (i in 0 until constraintLayout.childCount) {
            constraintLayout.getChildAt(i).setOnClickListener(viewPositionEditCLickListener)
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.setTitle(R.string.text_self_layout)
        updateHelpView()
        updateView()
    }

    private fun updateHelpView() {
        // With no elements, the main area is hidden and the help text, which opens the drawer, is
        // shown instead.
        binding.layoutMain.visibility = if (adapter.itemCount == 0) View.GONE else View.VISIBLE

        binding.textHelp.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_list_printer_element_fragment, menu)
        when (labelMode) {
            LabelSize.original_size -> menu.findItem(R.id.action_original_size).isChecked = true
            LabelSize.screen_size -> menu.findItem(R.id.action_screen_size).isChecked = true
            else -> {}
        }
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Save is offered only when the position panel is closed, so an element cannot be saved
        // halfway through editing.
        val isSaveVisible = (binding.newPositionSettingsView.visibility == View.GONE)
        menu.findItem(R.id.actionSave).isVisible = isSaveVisible
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionSave -> {
                // The layout is written first because finish() ends the activity that receives the
                // save callback.
                saveLabel()
                requireActivity().finish()
                return true
            }
            R.id.action_original_size -> {
                item.isChecked = true
                setLabelMode(LabelSize.original_size)
                return true
            }
            R.id.action_screen_size -> {
                item.isChecked = true
                setLabelMode(LabelSize.screen_size)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveLabel() {
        viewModel.customSettings.setLayout(
            requireContext(), constraintLayout,
            converter
        )
        (requireActivity() as OnSaveCustomSettingsListener).onSaveCustomSettings()
    }

    /**
     * original_size passes a scale of 1f, while screen_size passes the available screen width and
     * a fixed height as limits for ConstraintLayoutHelper.
     */
    private fun setLabelMode(newLabelMode: LabelSize) {
        labelMode = newLabelMode
        when (newLabelMode) {
            LabelSize.original_size -> ConstraintLayoutHelper.updateConstraintLayout(
                viewModel.commonSettings,
                constraintLayout,
                converter, 1f
            )
            LabelSize.screen_size -> ConstraintLayoutHelper.updateConstraintLayout(
                viewModel.commonSettings,
                constraintLayout,
                converter,
                getMaxWidthLabelOnScreen(requireActivity()).toFloat(),
                maxHeightLabelOnScreen.toFloat()
            )
            else -> {}
        }
    }

    /**
     * Display metrics are known before layout, when the container's own measured width is still
     * unset. Example: a 1080 px wide screen with 16 px padding on each side gives 1080 - 32 =
     * 1048.
     */
    private fun getMaxWidthLabelOnScreen(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        return displayMetrics.widthPixels - (binding.layoutLabelBody.paddingLeft + binding.layoutLabelBody.paddingRight)
    }

    /**
     * A fixed height in pixels, whatever the screen size.
     */
    private val maxHeightLabelOnScreen: Int
        get() = 320

    /**
     * With no argument it reads the current LiveData value and treats an unset value as false.
     */
    private fun updateView(isExtendedMode: Boolean = viewModel.isExtendedMode.value ?: false) {
        binding.newPositionSettingsView.setExtendedMode(isExtendedMode)
    }

    fun addText() {
        addViewToLabel(
            TextViewWrapper.getSimpleInstance(
                requireContext(),
                SIMPLE_VIEW_DEFAULT_TEXT, converter
            )
        )
    }

    fun addHorizontalLine() {
        addViewToLabel(
            HorizontalLineView.getSimpleInstance(requireContext(), converter.getScale())
        )
    }

    fun addVerticalLine() {
        addViewToLabel(
            VerticalLineView.getSimpleInstance(requireContext(), converter.getScale())
        )
    }

    fun addImage() {
        addViewToLabel(ImageViewWrapper.getInstance(requireContext()))
    }

    /**
     * Each custom field gets a fresh random UUID, so several fields with the same default caption
     * stay distinct.
     */
    fun addCustom() {
        addViewToLabel(
            TextViewUserInputField.getSimpleInstance(
                requireContext(),
                converter,
                UserFieldConfiguration(
                    UUID.randomUUID().toString(),
                    "Поле",
                    UserFieldConfiguration.Type.TEXT
                )
            )
        )
    }

    fun addBarcode() {
        addViewToLabel(BarcodeView.getSimpleInstance(requireContext(), converter))
    }

    fun addTextViewTemplate(fieldType: LabelFieldType) {
        addViewToLabel(
            TextViewField.getSimpleInstance(
                requireContext(),
                fieldType, converter
            )
        )
    }

    /**
     * addView appends, so the new view is the last child. Example: with 3 children, the new one
     * becomes child 3 and notifyItemInserted(3) is called.
     */
    private fun addViewToLabel(view: View) {
        constraintLayout.addView(view)
        view.setOnClickListener(viewPositionEditCLickListener)
        adapter.notifyItemInserted(constraintLayout.childCount - 1)
        updateHelpView()
    }

    /**
     * Reverses each step of positionSettingsShow: hides the panel, refreshes the menu, shows the
     * list, restores the title and re-enables navigation.
     */
    override fun onClosePositionSettings() {
        binding.newPositionSettingsView.visibility = View.GONE
        requireActivity().invalidateOptionsMenu()
        binding.recyclerViewPrinterElements.visibility = View.VISIBLE
        requireActivity().setTitle(R.string.text_self_layout)
        callback.onNavigationActivate()
    }

    /**
     * Returns true when the panel was open and a cancel was requested, so the caller can stop its
     * own back handling; it returns false otherwise.
     */
    fun doClosePositionSetting(): Boolean {
        if (binding.newPositionSettingsView.visibility == View.VISIBLE) {
            binding.newPositionSettingsView.cancel()
            return true
        }
        return false
    }

    override fun onDeleteViewClick(position: Int) {
        val view = adapter.getItem(position)
        // The position travels as a string payload, and targeting this fragment routes the answer
        // to onDialogResult.
        YesNoDialogFragment.newInstance(
            view.toString(), "Вы действительно хотите удалить?", 0, position.toString()
        ).apply {
            setTargetFragment(this@ListPrinterElementFragment, 0)
        }.show(parentFragmentManager, "tag")
    }

    /**
     * Only RESULT_OK deletes. The index is resolved against the adapter when the answer arrives,
     * then the host is told which view was removed and the help view is refreshed.
     */
    override fun onDialogResult(fragment: Fragment, resultCode: Int, data: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val payload = YesNoDialogFragment.getPayload(data)
                ?: throw RuntimeException("Не указан индекс удаляемого элемента.")
            val index = payload.toInt()
            val view = adapter.getItem(index)
            adapter.deleteView(view)
            callback.onDeleteView(view)
            updateHelpView()
        }
    }

    interface OnSaveCustomSettingsListener {
        fun onSaveCustomSettings()
    }

    interface OnListPrinterElementCallback {
        fun onDeleteView(view: View)
        fun onNavigationActivate()
        fun onNavigationDisable()
    }

    companion object {
        /**
         * Each access creates a new fragment rather than returning a shared one.
         */
        @JvmStatic
        val instance: ListPrinterElementFragment
            get() = ListPrinterElementFragment()

        const val SIMPLE_VIEW_DEFAULT_TEXT = "Текст"
    }
}
