/*
 * Edits the size and visibility of the View placed in viewSettings by whoever opens the fragment.
 * The current values are read into the form in onViewCreated and written back only in
 * onDestroyView, so changes take effect when the screen closes. Sizes go through the converter
 * from the shared CustomLayoutViewModel, and only positive pixel values are converted. If
 * viewSettings is null, the form stays unfilled and nothing is written back.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.ui.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.lorvabex.evotorhelpers.databinding.FragmentViewEditBinding

/**
 * Edits the size and visibility of the designer element chosen in the list. Fixed sizes are in
 * millimetres; match-parent, wrap-content and free size (0) pass through as they are.
 */
class ViewEditFragment : Fragment() {
    private var _binding: FragmentViewEditBinding? = null
    private val binding get() = _binding!!

    private val viewModel: CustomLayoutViewModel by activityViewModels()

    /**
     * Must be set before the view is created; onViewCreated does not read it again later.
     */
    var viewSettings: View? = null

    private val converter get() = viewModel.commonSettings.pixelsConverterInstance

    /**
     * Built anew on each access from live binding views, so it may only be used while the binding
     * exists.
     */
    private val visibilityButtons get() = mapOf(
        binding.radioButtonVisible to View.VISIBLE,
        binding.radioButtonInVisible to View.INVISIBLE,
        binding.radioButtonGone to View.GONE
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentViewEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val target = viewSettings ?: return
        target.layoutParams?.let {
            binding.contentViewWidth.setContentSize(toContentSize(it.width))
            binding.contentViewHeight.setContentSize(toContentSize(it.height))
        }
        // The buttons sit in a plain LinearLayout, so checking one unchecks the others here.
        visibilityButtons.forEach { (button, visibility) ->
            button.isChecked = target.visibility == visibility
            // Each click leaves only the clicked button checked, because no RadioGroup does this.
            button.setOnClickListener { visibilityButtons.keys.forEach { it.isChecked = it == button } }
        }
    }

    override fun onDestroyView() {
        // The values are written back before super and before the binding is cleared, because they
        // are read from the binding.
        viewSettings?.let { target ->
            target.layoutParams?.let {
                it.width = toLayoutSize(binding.contentViewWidth.getContentSize())
                it.height = toLayoutSize(binding.contentViewHeight.getContentSize())
                target.layoutParams = it
            }
            // If no button is checked, the view keeps its old visibility.
            visibilityButtons.entries.firstOrNull { it.key.isChecked }?.let { target.visibility = it.value }
        }
        super.onDestroyView()
        _binding = null
    }

    /**
     * Positive pixel sizes become millimetres; 0 and the negative match-parent and wrap-content
     * constants are passed through as numbers.
     */
    private fun toContentSize(size: Int): Float =
        if (size > 0) converter.getMMFromPixels(size).toFloat() else size.toFloat()

    /**
     * The reverse of toContentSize: positive millimetres become pixels, and 0 or negative values
     * stay unchanged.
     */
    private fun toLayoutSize(size: Int): Int =
        if (size > 0) converter.getPixelsFromMM(size) else size

    companion object {
        @JvmStatic
        fun getInstance() = ViewEditFragment()
    }
}
