/*
 * Plays a two-stage effect: a copy of the source view is placed in an overlay at the source's
 * on-screen position, pops up around its centre, then moves and shrinks toward an anchor inside
 * the target view while fading. All positions come from screen coordinates converted into the
 * overlay's frame. The copy is added to the overlay before the animators start, and the listener
 * removes it when the sequence ends or is cancelled.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.min

internal class VoiceProductFlyAnimator(
    private val context: Context
) {
    fun animate(overlay: FrameLayout, sourceView: View, targetView: View) {
        // An unmeasured source or target, or an overlay of zero width, stops the call before any
        // view is added; this also keeps the scale divisions below from dividing by zero.
        if (sourceView.width == 0 || sourceView.height == 0 || overlay.width == 0 || targetView.width == 0 || targetView.height == 0) {
            return
        }
        // No copy can be built for an image view without a drawable or for another view without a
        // background, and the call then stops.
        val animatedView = createOverlayView(sourceView) ?: return
        val overlayOrigin = IntArray(2)
        val sourceOrigin = IntArray(2)
        val targetOrigin = IntArray(2)
        overlay.getLocationOnScreen(overlayOrigin)
        sourceView.getLocationOnScreen(sourceOrigin)
        targetView.getLocationOnScreen(targetOrigin)
        val startX = (sourceOrigin[0] - overlayOrigin[0]).toFloat()
        val startY = (sourceOrigin[1] - overlayOrigin[1]).toFloat()
        val targetWidth = targetView.width * TARGET_WIDTH_RATIO
        val targetHeight = targetView.height * TARGET_HEIGHT_RATIO
        // Largest scale at which the source fits the reduced target box, capped at
        // MAX_TARGET_SCALE; for example, a 100x100 source and a 400x100 target give 112/100 and
        // 60/100, min 0.6, capped to 0.42.
        val largestTargetScale = min(
            targetWidth / sourceView.width.toFloat(),
            targetHeight / sourceView.height.toFloat()
        ).coerceAtMost(MAX_TARGET_SCALE)
        // Anchor point inside the target view, relative to the overlay
        val targetCenterX = targetOrigin[0] - overlayOrigin[0] + targetView.width * TARGET_X_RATIO
        val targetCenterY = targetOrigin[1] - overlayOrigin[1] + targetView.height * TARGET_Y_RATIO
        // The end position is the anchor minus half the copy's scaled size on each axis.
        val flyingCenterScaleOffset = (sourceView.width * largestTargetScale) / 2f
        val endX = targetCenterX - flyingCenterScaleOffset
        val endY = targetCenterY - (sourceView.height * largestTargetScale) / 2f

        // The margins give the copy its first position. Translation starts at zero so that X and Y
        // equal that position once laid out and the animated properties start from the same point.
        animatedView.layoutParams = FrameLayout.LayoutParams(sourceView.width, sourceView.height).apply {
            leftMargin = startX.toInt()
            topMargin = startY.toInt()
        }
        overlay.addView(animatedView)
        animatedView.translationX = 0f
        animatedView.translationY = 0f
        // Centre pivots make both scale animations grow and shrink the copy around its middle.
        animatedView.pivotX = sourceView.width / 2f
        animatedView.pivotY = sourceView.height / 2f

        // Stage one, 280 ms and decelerating: scale rises from 1 to 1.78 while alpha goes from
        // 0.92 to fully opaque.
        val popAnimator = AnimatorSet().apply {
            duration = POP_DURATION_MS
            interpolator = DecelerateInterpolator()
            playTogether(
                ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 1f, POP_SCALE),
                ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 1f, POP_SCALE),
                ObjectAnimator.ofFloat(animatedView, View.ALPHA, POP_START_ALPHA, 1f)
            )
        }
        // Stage two, 360 ms: scale starts at the pop scale where stage one ended, so there is no
        // jump, and alpha falls to 0.18.
        val flyAnimator = AnimatorSet().apply {
            duration = FLY_DURATION_MS
            playTogether(
                ObjectAnimator.ofFloat(animatedView, View.X, startX, endX),
                ObjectAnimator.ofFloat(animatedView, View.Y, startY, endY),
                ObjectAnimator.ofFloat(animatedView, View.SCALE_X, POP_SCALE, largestTargetScale),
                ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, POP_SCALE, largestTargetScale),
                ObjectAnimator.ofFloat(animatedView, View.ALPHA, 1f, FLY_END_ALPHA)
            )
        }

        // Played one after the other, the two stages last 640 ms in total.
        AnimatorSet().apply {
            playSequentially(popAnimator, flyAnimator)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    cleanupOverlayView(overlay, animatedView)
                }

                override fun onAnimationCancel(animation: Animator) {
                    cleanupOverlayView(overlay, animatedView)
                }
            })
            start()
        }
    }

    /**
     * Builds a detached look-alike of the source: an image view gets a copy of its drawable and
     * scale type, a text view gets its text, gravity, colour, typeface, background and pixel text
     * size, and any other view becomes an image view showing its background stretched with FIT_XY.
     */
    private fun createOverlayView(sourceView: View): View? = when (sourceView) {
        is ImageView -> {
            val sourceDrawable = sourceView.drawable ?: return null
            AppCompatImageView(context).apply {
                // newDrawable() gives an instance separate from the one the source shows; only a
                // drawable without a constant state falls back to the source's own mutated
                // drawable.
                setImageDrawable(sourceDrawable.constantState?.newDrawable()?.mutate() ?: sourceDrawable.mutate())
                scaleType = sourceView.scaleType
            }
        }
        is TextView -> AppCompatTextView(context).apply {
            text = sourceView.text
            gravity = sourceView.gravity
            setTextColor(sourceView.currentTextColor)
            typeface = sourceView.typeface
            background = sourceView.background?.constantState?.newDrawable()?.mutate()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sourceView.textSize)
        }
        else -> sourceView.background?.let { sourceBackground ->
            AppCompatImageView(context).apply {
                background = sourceBackground.constantState?.newDrawable()?.mutate() ?: sourceBackground.mutate()
                scaleType = ImageView.ScaleType.FIT_XY
            }
        }
    }

    private fun cleanupOverlayView(overlay: FrameLayout, animatedView: View) {
        overlay.removeView(animatedView)
    }

    private companion object {
        const val POP_DURATION_MS = 280L
        const val FLY_DURATION_MS = 360L
        const val POP_SCALE = 1.78f
        const val POP_START_ALPHA = 0.92f
        const val FLY_END_ALPHA = 0.18f
        const val TARGET_WIDTH_RATIO = 0.28f
        const val TARGET_HEIGHT_RATIO = 0.60f
        const val TARGET_X_RATIO = 0.5f
        const val TARGET_Y_RATIO = 0.55f
        const val MAX_TARGET_SCALE = 0.42f
    }
}
