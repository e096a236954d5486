/*
 * An editor for a view's padding and constraints inside a ConstraintLayout, built from four
 * ConstraintsView children. Callers first call init(converter, constraintLayout), then
 * setView(view). setView snapshots the view's padding and its eight edge anchors so Cancel can put
 * them back. Save leaves the view as it is. Both buttons then notify the
 * OnPositionSettingListener. Extended mode controls whether the right and bottom editors are
 * shown.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import ru.lorvabex.evotorhelpers.databinding.ViewPositionsSettingsBinding
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper

class PositionSettingsView : FrameLayout {

    private val binding = ViewPositionsSettingsBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Filled once in init, in the order left, right, top, bottom.
     */
    private val constraintsViews = ArrayList<ConstraintsView>()

    /**
     * Stays null until setView; Cancel throws while it is null.
     */
    private var viewParameters: ViewParameters? = null

    private var listener: OnPositionSettingListener? = null

    /**
     * This can be set only through setExtendedMode, which also updates the visibility of the right
     * and bottom editors.
     */
    var isExtendedMode = true
        private set

    fun setExtendedMode(value: Boolean) {
        isExtendedMode = value
        // INVISIBLE hides the editors but keeps their space in the layout.
        binding.newConstraintsRight.visibility = if (value) View.VISIBLE else View.INVISIBLE
        binding.newConstraintsBottom.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context)
    }

    private fun init(context: Context) {
        constraintsViews.addAll(binding.run { listOf(newConstraintsLeft, newConstraintsRight, newConstraintsTop, newConstraintsBottom) })

        // Save does not touch the snapshot; it only notifies the listener.
        binding.buttonSave.setOnClickListener { callListener() }
        binding.buttonCancel.setOnClickListener {
            // The snapshot is restored before the listener runs, so the listener sees the original
            // layout.
            viewParameters?.doCancel() ?: throw RuntimeException("viewParameners must be not null")
            callListener()
        }
    }

    private fun callListener() {
        listener?.onClosePositionSettings()
    }

    /**
     * This overload must be called by the owner; the constructors call only init(context).
     */
    fun init(converter: PixelsConverterHelper, constraintLayout: ConstraintLayout) {
        for (view in constraintsViews) {
            view.init(converter, constraintLayout)
        }
    }

    fun setView(view: View) {
        // A new snapshot replaces any earlier one. It is taken before the view reaches the
        // editors, so it holds the pre-edit state.
        viewParameters = ViewParameters(view)
        constraintsViews.forEach { it.setView(view) }
    }

    fun cancel() {
        // Goes through the button so it follows the same restore-then-notify path as a user tap.
        binding.buttonCancel.performClick()
    }

    /**
     * Only one listener is kept; a new one replaces the old one.
     */
    fun setOnPositionSettingListener(listener: OnPositionSettingListener) {
        this.listener = listener
    }

    /**
     * Inner class, so doCancel can reach the outer view's state.
     */
    private inner class ViewParameters internal constructor(private val view: View) {

        private var paddingLeft = 0
        private var paddingRight = 0
        private var paddingTop = 0
        private var paddingBottom = 0
        private var leftToLeft = 0
        private var leftToRight = 0
        private var rightToLeft = 0
        private var rightToRight = 0
        private var topToTop = 0
        private var topToBottom = 0
        private var bottomToTop = 0
        private var bottomToBottom = 0

        init {
            paddingLeft = view.paddingLeft
            paddingRight = view.paddingRight
            paddingTop = view.paddingTop
            paddingBottom = view.paddingBottom
            // The cast throws ClassCastException unless the view's layoutParams are
            // ConstraintLayout.LayoutParams, so setView needs a child of a ConstraintLayout.
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            // Each anchor field holds another view's id, PARENT_ID (0) or UNSET (-1).
            leftToLeft = params.leftToLeft
            leftToRight = params.leftToRight
            rightToLeft = params.rightToLeft
            rightToRight = params.rightToRight
            topToTop = params.topToTop
            topToBottom = params.topToBottom
            bottomToTop = params.bottomToTop
            bottomToBottom = params.bottomToBottom
        }

        fun doCancel() {
            // setPadding takes its arguments in left, top, right, bottom order, which differs from
            // the order the fields are declared in.
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            params.leftToLeft = leftToLeft
            params.leftToRight = leftToRight
            params.rightToLeft = rightToLeft
            params.rightToRight = rightToRight
            params.topToTop = topToTop
            params.topToBottom = topToBottom
            params.bottomToTop = bottomToTop
            params.bottomToBottom = bottomToBottom
            // Setting layoutParams again requests a new layout, so the restored anchors take
            // effect.
            view.layoutParams = params
        }
    }

    /**
     * Called after both Save and Cancel.
     */
    interface OnPositionSettingListener {
        fun onClosePositionSettings()
    }
}
