package ru.lorvabex.evotor.restaurant.voice.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves spacingPx between neighbouring rows of a vertical list; no gap above the first row.
 */
class VerticalSpacingItemDecoration(
    private val spacingPx: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // position > 0 also gives no gap to NO_POSITION (-1).
        outRect.top = if (position > 0) spacingPx else 0
    }
}
