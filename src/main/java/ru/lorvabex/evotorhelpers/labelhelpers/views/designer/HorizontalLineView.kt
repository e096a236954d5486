/*
 * A plain black view used as a horizontal line whose thickness is the constant height multiplied
 * by a scale and rounded. The factory sets a width of 0 with the computed height, and
 * setLayoutParams refuses any params whose height is not positive.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.views.designer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import kotlin.math.roundToInt

import ru.lorvabex.evotorhelpers.R

class HorizontalLineView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        /** Высота линии */
        const val CONST_HEIGHT_SIZE: Int = 1

        /**
         * Высота линии в пикселях
         */
        @JvmStatic
        fun getHeight(scale: Float): Int{
            // Rounds, then raises zero to 1: scale 0.4 gives 0, which becomes 1, while scale 2.6
            // gives 3.
            val value=(CONST_HEIGHT_SIZE * scale).roundToInt()
            return if(value==0) 1 else value
        }

        fun getSimpleInstance(context: Context, scale: Float): HorizontalLineView {
            return HorizontalLineView(context).apply {
                layoutParams = ConstraintLayout.LayoutParams(0, getHeight(scale))
                id = View.generateViewId()
                this.setBackgroundColor(Color.BLACK)
            }
        }
    }

    /**
     * Also rejects MATCH_PARENT and WRAP_CONTENT, because their constant values are negative.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        if (params.height <= 0)
            throw RuntimeException("Error: HorizontalLineView.height <= 0")
        super.setLayoutParams(params)
    }

    override fun toString(): String {
        return context.getString(R.string.text_horizontal_line)
    }
}
