/*
 * Shows a confirmation after an order is accepted, optionally with a queue number, and closes on
 * the close button, on an outside tap or after a timeout. newInstance stores a queue number only
 * when it is positive; onViewCreated reads it back, shows the queue line only when it is present
 * and then picks the longer timeout. The binding exists from onCreateView to onDestroyView, and
 * onStart sizes the window to the screen width minus padding, capped at a maximum.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.DialogVoiceOrderAcceptedBinding

class VoiceOrderAcceptedDialogFragment : DialogFragment() {
    private var _binding: DialogVoiceOrderAcceptedBinding? = null
    private val binding get() = checkNotNull(_binding)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_VoiceOrder_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogVoiceOrderAcceptedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // getInt returns 0 for a missing key, so the positive filter turns a missing bundle, a
        // missing key and a non-positive value into null alike.
        val queueNumber = arguments?.getInt(ARG_QUEUE_NUMBER)?.takeIf { it > 0 }
        binding.textQueue.isVisible = queueNumber != null
        if (queueNumber != null) {
            binding.textQueue.text = getString(
                R.string.fun_voice_order_accepted_queue,
                queueNumber
            )
        }
        val timeoutMs = if (queueNumber != null) {
            ACCEPTED_DIALOG_TIMEOUT_WITH_QUEUE_MS
        } else {
            ACCEPTED_DIALOG_TIMEOUT_MS
        }
        // The timer runs in the view lifecycle scope, so it is cancelled if the view is destroyed
        // first; dismissAllowingStateLoss does not throw when state is already saved.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(timeoutMs)
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.window?.setLayout(resolveDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun resolveDialogWidth(): Int {
        val displayWidth = resources.displayMetrics.widthPixels
        val screenPadding = resources.getDimensionPixelSize(R.dimen.voice_order_screen_padding) * 2
        val maxWidth = resources.getDimensionPixelSize(R.dimen.dialog_max_width)
        // Example: a 1080 px wide screen with 24 px padding per side gives 1032, which is then
        // capped at dialog_max_width.
        return (displayWidth - screenPadding).coerceAtMost(maxWidth)
    }

    companion object {
        const val TAG = "VoiceOrderAcceptedDialog"
        private const val ARG_QUEUE_NUMBER = "queue_number"
        private const val ACCEPTED_DIALOG_TIMEOUT_MS = 15_000L
        private const val ACCEPTED_DIALOG_TIMEOUT_WITH_QUEUE_MS = 30_000L

        fun newInstance(queueNumber: Int?): VoiceOrderAcceptedDialogFragment {
            return VoiceOrderAcceptedDialogFragment().apply {
                arguments = queueNumber
                    ?.takeIf { it > 0 }
                    ?.let { bundleOf(ARG_QUEUE_NUMBER to it) }
            }
        }
    }
}
