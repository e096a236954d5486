/*
 * Shows one receipt purchaser, or an add-purchaser button when there is none. The init block
 * inflates the layout, stores the child views it needs, and applies the optional
 * showIconDescription XML attribute. setPurchaser switches between the purchaser block and the
 * button, then fills the name and description texts.
 */
package ru.lorvabex.evotorhelpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ru.evotor.framework.receipt.Purchaser
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.helpers.formatBirthdate

class PurchaserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    private val tvName: TextView
    private val tvDescription: TextView
    private val purchaserLL: LinearLayout
    private val flButtonPurchaser: ViewGroup
    private val tvButtonPurchaserDescription: TextView

    /**
     * Показывать доп описание под иконкой добавления покупателя
     */
    private var showIconDescription: Boolean = false

    init {
        // Passing true attaches the inflated layout to this FrameLayout, so the lookups below
        // search this view's own children.
        val root = LayoutInflater.from(context).inflate(R.layout.view_purchaser, this, true)
        tvName = root.findViewById(R.id.textPurchaserName)
        tvDescription = root.findViewById(R.id.textPurchaserDescription)
        purchaserLL = root.findViewById(R.id.purchaserLL)
        flButtonPurchaser = root.findViewById(R.id.addPurchaserFl)
        tvButtonPurchaserDescription = root.findViewById(R.id.icon_description_tv)

        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        // The attribute is read from the XML attrs only, with no default style, so
        // showIconDescription stays false unless the layout sets it.
        val array = context.theme.obtainStyledAttributes(
                attrs, R.styleable.PurchaserView, 0, 0)
        try {
            showIconDescription = array.getBoolean(
                    R.styleable.PurchaserView_showIconDescription, false)
        } finally {
            // Recycling in finally releases the TypedArray even when getBoolean throws.
            array.recycle()
        }
        tvButtonPurchaserDescription.visibility = if (showIconDescription) View.VISIBLE else View.GONE
    }

    fun setPurchaser(purchaser: Purchaser?) {
        // Exactly one of the two containers is visible. With null, only the add button shows.
        purchaserLL.visibility = if (purchaser != null) View.VISIBLE else View.GONE
        flButtonPurchaser.visibility = if (purchaser == null) View.VISIBLE else View.GONE

        tvName.text = purchaser?.name

        // The INN takes precedence, and the formatted birth date is used only when innNumber is
        // null. With a null purchaser both texts become null, but they sit inside the hidden
        // block.
        tvDescription.text = purchaser?.innNumber ?: purchaser?.birthDate?.formatBirthdate()
    }
}
