/*
 * A widget for editing one edge (left, right, top or bottom) of a view inside a ConstraintLayout.
 * The constraint_type attribute picks the edge and the layout to inflate. The spinner chooses the
 * anchor id, the two arrow buttons choose which side of the anchor to attach to, and the text
 * field sets a margin in millimetres, stored as padding on the edited view. The public
 * init(converter, constraintLayout) must run before setView, which dereferences both with !!.
 * Arrow clicks and spinner selections both end in updateLayoutParams, which reads the divider
 * lines' visibility to tell which attachment is active.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner

import androidx.constraintlayout.widget.ConstraintLayout

import kotlin.math.max

import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.HorizontalLineView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.VerticalLineView

class ConstraintsView : FrameLayout {

    /**
     * Every constructor routes to the private init, so the layout for the chosen edge is inflated
     * whatever way the view is created.
     */
    constructor(context: Context): super(context) { init(context, null)}
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) { init(context, attrs)}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) { init(context, attrs)}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) { init(context, attrs)}

    private var viewLeftLine: View? = null
    private var viewRightLine: View? = null
    private var viewTopLine: View? = null
    private var viewBottomLine: View? = null


    private var imageButtonTop: View? = null
    private var imageButtonBottom: View? = null
    private var imageButtonLeft: View? = null
    private var imageButtonRight: View? = null

    private var editTextMargin: EditText? = null

    private var spinnerIds: Spinner? = null

    private var constraintLayout: ConstraintLayout? = null

    /**
     * The view being edited, null until setView; the margin watcher ignores edits while it is
     * null.
     */
    private var viewSettings: View? = null

    /**
     * One of the four companion constants, read from XML in init; any other value makes
     * getIdLayout throw during construction.
     */
    private var constraintType: Int = CONSTRAINT_LEFT
    /**
     * Set by the public init; when still null, the margin watcher falls back to 0 pixels.
     */
    private var converter: PixelsConverterHelper? = null

    private fun init(context: Context, attrs: AttributeSet?) {
        constraintType = CONSTRAINT_LEFT
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ConstraintsView)
            constraintType = ta.getInt(R.styleable.ConstraintsView_constraint_type, CONSTRAINT_LEFT)
            // The TypedArray is recycled as soon as the single attribute is read.
            ta.recycle()
        }

        // Passing this as root attaches the inflated layout directly to this FrameLayout.
        val view = inflate(context, getIdLayout(constraintType), this)

        this.viewLeftLine = view.findViewById(R.id.dividerLeft)
        this.viewRightLine = view.findViewById(R.id.dividerRight)
        this.viewTopLine = view.findViewById(R.id.dividerTop)
        this.viewBottomLine = view.findViewById(R.id.dividerBottom)

        this.editTextMargin = view.findViewById(R.id.editTextMargin)
        this.editTextMargin?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (viewSettings == null){
                    return
                }

                // The current padding on all four sides is read first, so only the side for this
                // constraintType changes and the others are written back unchanged.
                var paddingLeft = viewSettings!!.paddingLeft
                var paddingRight = viewSettings!!.paddingRight
                var paddingTop = viewSettings!!.paddingTop
                var paddingBottom = viewSettings!!.paddingBottom

                // Empty or unparsable text yields null and so a padding of 0; for example "2.5"
                // becomes getPixelsFromMM(2.5f).
                val marginMm = s.toString().trim().toFloatOrNull()

                val value = if(marginMm != null)
                    converter?.getPixelsFromMM(marginMm) ?: 0
                else
                    0

                when(constraintType){
                    CONSTRAINT_LEFT -> paddingLeft = value
                    CONSTRAINT_RIGHT -> paddingRight = value
                    CONSTRAINT_TOP -> paddingTop = value
                    CONSTRAINT_BOTTOM -> paddingBottom = value
                    else -> throw RuntimeException("constraintType not correct")
                }

                viewSettings?.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        })

        this.spinnerIds = view.findViewById(R.id.spinnerIds)

        // Every click hides all arrows and lines, then shows the opposite line and the opposite
        // arrow, so each arrow swaps to the other state. For a left edge, clicking the left arrow
        // shows the right line (leftToRight); clicking the right arrow shows the left line
        // (leftToLeft).
        val clickButtonListener = OnClickListener { v ->
            buttonsGone()
            lineInVisible()

            when (v) {
                this.imageButtonTop -> {
                    viewBottomLine?.visibility = VISIBLE
                    this.imageButtonBottom?.visibility = VISIBLE
                }
                this.imageButtonBottom -> {
                    viewTopLine?.visibility = VISIBLE
                    this.imageButtonTop?.visibility = VISIBLE
                }
                this.imageButtonLeft -> {
                    viewRightLine?.visibility = VISIBLE
                    this.imageButtonRight?.visibility = VISIBLE
                }
                this.imageButtonRight -> {
                    viewLeftLine?.visibility = VISIBLE
                    this.imageButtonLeft?.visibility = VISIBLE
                }
            }

            // The line made visible above is what updateLayoutParams reads, so the visibility
            // changes must happen before this call.
            updateLayoutParams()
        }

        this.imageButtonTop = view.findViewById(R.id.imageButtonArrowTop)
        this.imageButtonBottom = view.findViewById(R.id.imageButtonArrowBottom)
        this.imageButtonLeft = view.findViewById(R.id.imageButtonArrowLeft)
        this.imageButtonRight = view.findViewById(R.id.imageButtonArrowRight)

        for (v in arrayOf(this.imageButtonTop, this.imageButtonBottom, this.imageButtonLeft, this.imageButtonRight))
            v?.setOnClickListener(clickButtonListener)
    }

    private fun getIdLayout(constraintType : Int) =
        when (constraintType) {
            CONSTRAINT_LEFT -> R.layout.view_coincidence_left
            CONSTRAINT_RIGHT -> R.layout.view_coincidence_right
            CONSTRAINT_TOP -> R.layout.view_coincidence_top
            CONSTRAINT_BOTTOM -> R.layout.view_coincidence_bottom
            else -> throw RuntimeException("constraintType not correct")
        }

    /**
     * INVISIBLE, not GONE, keeps the lines' space in the inflated layout; the buttons use GONE
     * instead.
     */
    private fun lineInVisible() {
        setViewsVisibility(arrayOf(viewLeftLine, viewRightLine, viewTopLine, viewBottomLine), View.INVISIBLE)
    }

    private fun buttonsGone() {
        setViewsVisibility(arrayOf(imageButtonTop, imageButtonBottom, imageButtonLeft, imageButtonRight), View.GONE)
    }

    private fun setViewsVisibility(views: Array<View?>, visibility: Int) {
        for (v in views) {
            v?.visibility = visibility
        }
    }

    fun setView(view : View){
        this.viewSettings = view

        // Throws ClassCastException unless the view's parent is a ConstraintLayout.
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams

        val items = mutableListOf<IdWrapper>()
        // Id -1 is ConstraintLayout's unset value, so picking this entry removes the constraint.
        items.add(IdWrapper(-1, "Отсутствует"))
        // Id 0 is ConstraintLayout's parent id, so this entry anchors to the container itself.
        items.add(IdWrapper(0, "Этикетки"))

        val childCount = constraintLayout!!.childCount

        for (i in 0 until childCount){
            val v = constraintLayout!!.getChildAt(i)
            // The edited view is skipped so it cannot be offered as its own anchor.
            if (v.id == view.id)
                continue

            items.add(IdWrapper(v))
        }

        this.spinnerIds!!.adapter = ArrayAdapter(this.context, R.layout.constraint_spinner_item, items)
        // getId returns the current anchor for this edge, and findPosition maps it to a spinner
        // index, falling back to 0.
        this.spinnerIds!!.setSelection(findPosition(getId(layoutParams), items))
        this.spinnerIds!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateLayoutParams()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // All lines are hidden first so that the simulated click below leaves exactly one line
        // visible.
        setViewsVisibility(arrayOf(viewTopLine, viewBottomLine, viewLeftLine, viewRightLine), View.INVISIBLE)

        // clickByParam fires the arrow listener, which also runs updateLayoutParams with the
        // spinner's current selection. For a left edge with leftToRight set (>= 0), the left arrow
        // is clicked, the right line becomes visible and leftToRight is kept.
        val padding : Int = when(this.constraintType){
            CONSTRAINT_LEFT -> {
                clickByParam(layoutParams.leftToRight, imageButtonLeft, imageButtonRight)
                view.paddingLeft
            }
            CONSTRAINT_RIGHT -> {
                clickByParam(layoutParams.rightToLeft, imageButtonRight, imageButtonLeft)
                view.paddingRight
            }
            CONSTRAINT_TOP -> {
                clickByParam(layoutParams.topToBottom, imageButtonTop, imageButtonBottom)
                view.paddingTop
            }
            CONSTRAINT_BOTTOM -> {
                clickByParam(layoutParams.bottomToTop, imageButtonBottom, imageButtonTop)
                view.paddingBottom
            }
            else -> throw RuntimeException("constraintType not correct")
        }

        // setText triggers afterTextChanged, which writes the converted value back as padding on
        // the edited view.
        this.editTextMargin!!.setText(this.converter!!.getMMFromPixels(padding).toString())
        // The margin field is hidden for the line views.
        if (view is VerticalLineView || view is HorizontalLineView){
            this.editTextMargin!!.visibility = View.INVISIBLE
        }else{
            this.editTextMargin!!.visibility = View.VISIBLE
        }
    }

    private fun clickByParam(parameter : Int, buttonMoreZero: View?, buttonSmallZero: View?) {
        // A value of -1 (unset) selects the second button, which leaves the same-side line
        // visible.
        if (parameter >= 0)
            buttonMoreZero!!.performClick()
        else
            buttonSmallZero!!.performClick()
    }

    /**
     * Negative ids map to index 0, the unset entry. A match returns its index, which for a child
     * view is its child index plus 2, or one less if the edited view came earlier; an id not in
     * the list also gives 0.
     */
    private fun findPosition(findId: Int, items: List<IdWrapper>): Int {
        if (findId < 0)
            return 0

        var i = 0
        for (item in items) {
            if (item.id == findId)
                return i
            i++
        }
        return 0
    }

    /**
     * updateLayoutParams sets only one of each pair and leaves the other at -1, so max picks the
     * set one; for example leftToLeft = -1 and leftToRight = 0 gives 0, the parent.
     */
    private fun getId(layoutParams: ConstraintLayout.LayoutParams): Int {
        return when(this.constraintType){
            CONSTRAINT_LEFT -> max(layoutParams.leftToLeft, layoutParams.leftToRight)
            CONSTRAINT_RIGHT -> max(layoutParams.rightToLeft, layoutParams.rightToRight)
            CONSTRAINT_TOP -> max(layoutParams.topToTop, layoutParams.topToBottom)
            CONSTRAINT_BOTTOM -> max(layoutParams.bottomToTop, layoutParams.bottomToBottom)
            else -> throw RuntimeException("constraintType not correct")
        }
    }

    private fun updateLayoutParams() {
        val layoutParams = viewSettings!!.layoutParams as ConstraintLayout.LayoutParams
        val selectedId = (this@ConstraintsView.spinnerIds!!.selectedItem as IdWrapper).id
        when(this.constraintType){
            CONSTRAINT_LEFT -> {
                // Both attributes for the edge are cleared before one is set, so a switch from one
                // side of the anchor to the other never leaves both constraints in place.
                layoutParams.leftToLeft = -1
                layoutParams.leftToRight = -1
                // A visible left line means the left edge is aligned to the anchor's left;
                // otherwise it is attached to the anchor's right.
                if (viewLeftLine!!.visibility == View.VISIBLE)
                    layoutParams.leftToLeft = selectedId
                else
                    layoutParams.leftToRight = selectedId
            }

            CONSTRAINT_RIGHT -> {
                layoutParams.rightToRight = -1
                layoutParams.rightToLeft = -1
                if (viewRightLine!!.visibility == View.VISIBLE)
                    layoutParams.rightToRight = selectedId
                else
                    layoutParams.rightToLeft = selectedId
            }

            CONSTRAINT_TOP -> {
                layoutParams.topToTop = -1
                layoutParams.topToBottom = -1
                if (viewTopLine!!.visibility == View.VISIBLE)
                    layoutParams.topToTop = selectedId
                else
                    layoutParams.topToBottom = selectedId
            }

            CONSTRAINT_BOTTOM -> {
                layoutParams.bottomToBottom = -1
                layoutParams.bottomToTop = -1
                if (viewBottomLine!!.visibility == View.VISIBLE)
                    layoutParams.bottomToBottom = selectedId
                else
                    layoutParams.bottomToTop = selectedId
            }
            else -> throw RuntimeException("constraintType not correct")
        }

        // Reassigning the params makes the view request a new layout so the change takes effect.
        viewSettings!!.layoutParams = layoutParams
    }

    /**
     * ArrayAdapter shows each entry through toString, so name is the label in the spinner.
     */
    private class IdWrapper{
        val name : String
        val id: Int
        constructor(view: View){
            this.id = view.id
            // Child views are labelled with View.toString.
            this.name = view.toString()
        }

        constructor(id: Int, name: String){
            this.id = id
            this.name = name
        }

        override fun toString(): String {
            return name
        }
    }

    /**
     * Must be called before setView, which uses both the converter and the layout's children.
     */
    fun init(converter: PixelsConverterHelper, constraintLayout: ConstraintLayout) {
        this.converter = converter
        this.constraintLayout = constraintLayout
    }

    /**
     * These ints are the values of the constraint_type attribute; each when in this class throws
     * on anything else.
     */
    companion object{
        private const val CONSTRAINT_LEFT = 0
        private const val CONSTRAINT_RIGHT = 1
        private const val CONSTRAINT_TOP = 2
        private const val CONSTRAINT_BOTTOM = 3
    }
}
