/*
 * Spaces grid cells evenly across spanCount columns by setting offsets for each item. When the
 * attached products adapter shows an extra leading cell, every item moves one column to the right.
 * Expanded-button rows get no side or top padding.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridWithExraDecoration constructor(
	private val spanCount: Int,
	private val spacing: Int,
	private val includeEdge: kotlin.Boolean
): RecyclerView.ItemDecoration() {
	override fun getItemOffsets(
		outRect: Rect,
		view: View,
		parent: RecyclerView,
		state: RecyclerView.State
	) {
		val position = parent.getChildAdapterPosition(view)
		val adapter = parent.adapter as? ProductsAdapterWithPicture
		// The extra row gets no offsets
		if (adapter?.getItemViewType(position) == ProductsAdapterWithPicture.TYPE_EXPANDED_BUTTON) {
			outRect.left = 0
			outRect.right = 0
			outRect.top = 0

			return
		}

		val isAddFlag = adapter != null && adapter.isTopLevelGroup && adapter.chooseBeerTapEnabled && (adapter.mode == ProductsAdapterWithPicture.Mode.NORMAL)
		// With spanCount 3 and spacing 12 and no edge, column 1 gets left 4 and right 12-8=4. With
		// the edge included, column 0 gets left 12 and right 4.
		val column = if (isAddFlag) (position + 1) % spanCount else position % spanCount

		if (includeEdge) {
			outRect.left = spacing - column * spacing / spanCount
			outRect.right = (column + 1) * spacing / spanCount
			if (position < spanCount) {
				outRect.top = spacing
			}
			outRect.bottom = spacing
		} else {
			outRect.left = column * spacing / spanCount
			outRect.right = spacing - (column + 1) * spacing / spanCount
			if (isAddFlag || position >= spanCount) {
				outRect.top = spacing
			}
		}
	}
}
