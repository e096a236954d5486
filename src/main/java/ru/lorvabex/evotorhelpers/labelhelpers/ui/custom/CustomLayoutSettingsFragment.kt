/*
 * Shows a rendered preview of the custom label layout and opens CustomLayoutActivity so the user
 * can edit it. Its settings come from two activity-scoped view models that it shares with the host
 * activity and sibling fragments. Before the editor opens, all settings are saved through
 * OnSaveAllSettingsCallback, and a failed save stops the launch. On a RESULT_OK return, the
 * extended-mode flag is stored. If layout JSON came back, it replaces the stored layout, the
 * preview is redrawn and the settings are saved again.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.databinding.FragmentCustomLayoutSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.ui.common.CommonSettingsViewModel

class CustomLayoutSettingsFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(): CustomLayoutSettingsFragment {
            return CustomLayoutSettingsFragment()
        }
    }

    /**
     * Implemented by the parent fragment, or otherwise the activity. Returning false stops the
     * editor from opening.
     */
    interface OnSaveAllSettingsCallback {
        fun onSaveAllSettings(): Boolean
    }

    private var binding: FragmentCustomLayoutSettingsBinding? = null
    private val viewModelCustom: CustomSettingsViewModel by activityViewModels()
    private val viewModelCommon: CommonSettingsViewModel by activityViewModels()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment starts.
     */
    private val customLayoutActivityStarter = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val isExtendedMode = CustomLayoutActivity.getIsExtendedMode(it.data)
            val constraintLayoutString = CustomLayoutActivity.getConstraintLayoutJson(it.data)
            viewModelCustom.isExtendedMode = isExtendedMode
            // A null JSON leaves the stored layout and preview unchanged, but the extended-mode
            // flag above is still applied.
            if (constraintLayoutString != null) {
                getCustomSettings().constraintLayoutJson = constraintLayoutString
                updateView()
                saveAllSettings() //save all result changes immediately
            }
        }
    }

    /**
     * Throws if called before onCreateView or after onDestroy clears the binding.
     */
    private fun getBinding() = binding!!
    private fun getCustomSettings() = viewModelCustom.customSettings
    private fun getCommonSettings() = viewModelCommon.commonSettings


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCustomLayoutSettingsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!.buttonChangeLayout.setOnClickListener {
            // Saving first gives the editor the current settings, and a false result cancels the
            // launch.
            if (!saveAllSettings()) return@setOnClickListener
            try {
                customLayoutActivityStarter.launch(CustomLayoutActivity.newInstance(
                        requireContext(),
                        getCustomSettings(),
                        getCommonSettings(),
                        viewModelCustom.isExtendedMode,
                ))
            } catch (t: Throwable) {
                // A launch failure is shown as a long toast with its message and stack trace
                // rather than crashing.
                LogHelper.postToastMessage(requireContext(), t.message + t.stackTraceToString(), Toast.LENGTH_LONG)
            }
        }
        updateView()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    private fun saveAllSettings(): Boolean {
        // The parent fragment is checked before the activity. If neither implements the callback,
        // a RuntimeException is thrown.
        val callback = (parentFragment as? OnSaveAllSettingsCallback)
            ?: (requireActivity() as? OnSaveAllSettingsCallback)
            ?: throw RuntimeException("Не удалось сохранить настройки, так как родительская активность или фрагмент не реализует OnSaveSettingsCallback.")
        return callback.onSaveAllSettings()
    }

    fun updateView() {
        // Returns without drawing when no view is inflated, such as before onCreateView or after
        // onDestroy.
        if (binding == null) return
        setCustomLayout()
    }

    private fun setCustomLayout() {
        // The preview depends on both custom and common settings, so a change to either needs
        // updateView.
        val labelImageBitmap = getCustomSettings().getLabelSampleBitmap(requireContext(), getCommonSettings())
        getBinding().imageSample.setImageBitmap(labelImageBitmap)
    }

}
