/*
 * A plain View that is drawn as a black vertical line one dip wide. Its companion builds a ready
 * instance for ConstraintLayout. setLayoutParams rejects any params whose width is zero or less,
 * so the MATCH_PARENT and WRAP_CONTENT values are refused as well.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import ru.lorvabex.evotorhelpers.R
import kotlin.math.roundToInt

class VerticalLineView : View {


    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        if (params.width > 0)
            super.setLayoutParams(params)
        else
            throw RuntimeException("Error: VerticalLineView.width <= 0")
    }

    override fun toString(): String {
        return context.getString(R.string.text_vertical_line)
    }

    companion object {
        /** DIP */
        const val CONST_WIDTH_SIZE = 1

        @JvmStatic
        fun getWidth(scale: Float) = (CONST_WIDTH_SIZE * scale).roundToInt().let {
            if (it != 0) it else 1
        }

        fun getSimpleInstance(context: Context, scale: Float) = VerticalLineView(context).apply {
            // A height of 0 means match-constraint in ConstraintLayout, so the line takes its
            // length from its vertical constraints; only the width has to pass the setLayoutParams
            // check.
            layoutParams = ConstraintLayout.LayoutParams(getWidth(scale), 0)
            id = generateViewId()
            setBackgroundColor(Color.BLACK)
        }
    }
}
