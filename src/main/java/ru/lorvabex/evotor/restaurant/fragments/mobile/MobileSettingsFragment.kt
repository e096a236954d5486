/*
 * Shows whether the app holds a server token and lets the user start activation. The button opens
 * ActivationPaymentDialog with this fragment as its target, in the parent fragment manager under
 * TAG_ACTIVATION. When the dialog reports RESULT_OK, onDialogResult matches that tag and calls
 * updateUI, which reads the token again. updateUI also runs on every resume.
 */
package ru.lorvabex.evotor.restaurant.fragments.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.FragmentMobileSettingsBinding
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.helpers.dialogs.DialogCallback

class MobileSettingsFragment :
    Fragment(R.layout.fragment_mobile_settings),
    DialogCallback {

    companion object {
        private const val TAG_ACTIVATION = "TAG_ACTIVATION"
    }

    private var _binding: FragmentMobileSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, which sets _binding back to null so the
     * destroyed view is not held.
     */
    private val binding get() = _binding!!

    private val settingsHelper: SettingsHelper by lazy {
        SettingsHelper(requireActivity().applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentMobileSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.activitateBtn.setOnClickListener {
            ActivationPaymentDialog
                .newInstance().apply {
                    // The target fragment lets the dialog send its result here. Request code 0 is
                    // never read, because onDialogResult identifies the dialog by its tag.
                    setTargetFragment(this@MobileSettingsFragment, 0)
                }
                .show(
                    parentFragmentManager,
                    TAG_ACTIVATION
                )
        }
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun updateUI() {
        // A null, empty or whitespace-only token all count as not activated, so the button shows.
        val isActivated = !settingsHelper.serverToken.isNullOrBlank()
        binding.qrStatusTv.visibility = if (isActivated) View.VISIBLE else View.GONE
        // INVISIBLE keeps the button's space in the layout, while the status text uses GONE.
        binding.activitateBtn.visibility = if (isActivated) View.INVISIBLE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Results other than RESULT_OK are ignored. The dialog's tag selects the handler, and
     * TAG_ACTIVATION is the only one handled.
     */
    override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) return
        val tag = fragment.tag
        when (tag) {
            TAG_ACTIVATION -> {
                updateUI()
            }
        }
    }

}
