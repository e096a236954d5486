/*
 * Fills a product card: with a non-blank image URL, Glide loads the image center-cropped with a
 * cross-fade and the placeholder is hidden; otherwise the image view is hidden and the placeholder
 * shows the name's upper-cased first letter.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

internal object VoiceProductCardBinder {
    fun bind(
        imageView: ImageView,
        placeholderView: TextView,
        name: String,
        imageUrl: String?
    ) {
        placeholderView.text = name.firstOrNull()?.uppercase().orEmpty()

        if (!imageUrl.isNullOrBlank()) {
            imageView.visibility = View.VISIBLE
            placeholderView.visibility = View.GONE
            Glide.with(imageView)
                .load(imageUrl)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        } else {
            // Cancels any earlier load into this view, so a reused view does not later show a
            // previous product's image.
            Glide.with(imageView).clear(imageView)
            imageView.visibility = View.GONE
            placeholderView.visibility = View.VISIBLE
        }
    }
}
