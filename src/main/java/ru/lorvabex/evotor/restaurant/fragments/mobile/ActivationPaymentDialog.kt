/*
 * Runs a full-screen dialog that sends an activation code to the mobile API and stores the
 * returned token. The keyboard action and the start button both call actionActivate. It checks the
 * input, then, in a lifecycle coroutine, shows a loading overlay, calls activate, checks the
 * response, saves the token through SettingsHelper, reports RESULT_OK to callbackListener and
 * dismisses. On any failure, the code stays selected with the keyboard open, so the user can
 * retry. Back presses on the dialog go through onBackPressed, which dismisses it.
 */
package ru.lorvabex.evotor.restaurant.fragments.mobile

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.apis.MobileAPI
import ru.lorvabex.evotor.restaurant.data.net.ActivateRequest
import ru.lorvabex.evotor.restaurant.databinding.DialogActivationBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.textOrNull
import ru.lorvabex.helpers.hideKeyboard
import ru.lorvabex.helpers.setErrorWithFocus
import ru.lorvabex.helpers.showKeyboard
import ru.lorvabex.helpers.dialogs.BaseDialogFragment
import ru.lorvabex.helpers.retrofit.CommonHandler

class ActivationPaymentDialog : BaseDialogFragment() {

    companion object {
        fun newInstance() = ActivationPaymentDialog()
    }

    private var _binding: DialogActivationBinding? = null
    /**
     * Valid only once onCreateView has assigned _binding; any earlier access throws.
     */
    private val binding get() = _binding!!

    /**
     * lazy delays requireActivity until first use, when the fragment is attached.
     */
    private val settingsHelper: SettingsHelper by lazy {
        SettingsHelper(requireActivity().applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateDialog, whose Dialog is built with the theme this call sets.
        setStyle(
            STYLE_NO_TITLE,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogActivationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any editor action, such as the IME done key, starts activation; returning true consumes
        // the event.
        binding.container.editCode.setOnEditorActionListener { _, _, _ ->
            actionActivate()
            true
        }

        binding.container.buttonStart.setOnClickListener {
            actionActivate()
        }

        binding.container.editCode.requestFocus()
        // Asks for the soft keyboard to open together with the focused code field.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    private fun actionActivate() {
        val code = binding.container.editCode.textOrNull
        // textOrNull is null for empty input, so no request is sent without a code.
        if (code == null) {
            binding.container.editCode.setErrorWithFocus("Укажите код")
            return
        }
        // lifecycleScope cancels this coroutine if the fragment is destroyed during the request.
        lifecycleScope.launch {
            try {
                binding.container.layoutLoading.visibility = View.VISIBLE
                val response = MobileAPI.API.activate(ActivateRequest(code))
                // Anything it throws reaches the catch block below, which shows it to the user.
                CommonHandler.throwIfError(response)
                val token = response.body()?.token
                // A null body and a null token both become one error, so the token saved below is
                // never null.
                if (response.body() == null || token == null) throw RuntimeException("Пустой ответ сервера")
                settingsHelper.serverToken = token
                LogHelper.postToastMessage(
                    requireContext(),
                    "Успешно подключено."
                )
                // The listener gets this dialog as the fragment, so it can tell results apart by
                // the dialog's tag.
                callbackListener?.onDialogResult(this@ActivationPaymentDialog, Activity.RESULT_OK, Intent())
                dialog?.dismiss()
            } catch (e: Exception) {
                // Cancellation is rethrown, so a coroutine cancelled by the lifecycle is not shown
                // as an error.
                if (e is CancellationException) throw e
                binding.container.editCode.selectAll()
                binding.container.editCode.showKeyboard()
                LogHelper.showException(requireContext(), e)
            } finally {
                // Runs on success, failure and cancellation alike, so the overlay never stays
                // visible.
                binding.container.layoutLoading.visibility = View.GONE
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closes the keyboard opened by the soft input mode or by showKeyboard.
        view?.hideKeyboard()
    }

    /**
     * Always returns true, meaning the back press is consumed.
     */
    fun onBackPressed(): Boolean {
        dialog?.dismiss()
        return true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The anonymous Dialog sends its own back handling to this fragment's onBackPressed.
        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                this@ActivationPaymentDialog.onBackPressed()
            }
        }
    }

}
