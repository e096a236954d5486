/*
 * Turns each VoiceStatus into a user-facing line by looking up a localized string resource and
 * passing the case's fields as format arguments. Because the when is an expression with no else
 * branch, it must cover every VoiceStatus subtype. Adding a new status therefore fails to compile
 * until it gets its own branch here.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import android.content.Context
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason

/**
 * The one-branch-per-status when is what raises the complexity count, so the warning is silenced
 * rather than the mapping split up.
 */
@Suppress("CyclomaticComplexMethod")
fun VoiceStatus.toDisplayText(context: Context): String = when (this) {
    is VoiceStatus.ItemAdded -> {
        // Quantity is converted with toString, so it reaches the format arguments as text in every
        // branch that shows it.
        context.getString(
            R.string.fun_voice_status_item_added,
            productName,
            quantity.toString(),
        )
    }

    is VoiceStatus.ItemRemoved -> {
        context.getString(R.string.fun_voice_status_item_removed, productName)
    }

    is VoiceStatus.QuantityUpdated -> {
        context.getString(
            R.string.fun_voice_status_quantity_updated,
            productName,
            quantity.toString(),
        )
    }

    // Object statuses are matched by equality, without is, since they carry no fields to read.
    VoiceStatus.CartCleared -> {
        context.getString(R.string.fun_voice_status_cart_cleared)
    }

    VoiceStatus.EmptyCart -> {
        context.getString(R.string.fun_voice_cart_empty)
    }

    is VoiceStatus.ProductNotFound -> {
        context.getString(R.string.fun_voice_status_product_not_found, query)
    }

    is VoiceStatus.ProductNotInCart -> {
        context.getString(R.string.fun_voice_status_product_not_in_cart, query)
    }

    is VoiceStatus.CartItemAmbiguous -> {
        context.getString(R.string.fun_voice_status_cart_item_ambiguous, query)
    }

    is VoiceStatus.ProductChoiceRequired -> {
        context.getString(R.string.fun_voice_status_product_choice_required, query)
    }

    VoiceStatus.CompleteOrderRequiresProductChoice -> {
        context.getString(R.string.fun_voice_status_complete_order_requires_product_choice)
    }

    is VoiceStatus.UnknownCommand -> {
        // An invalid quantity gets a fixed message without echoing the input. Any other reason
        // shows rawText, so the user sees what was heard.
        if (reason == NotFoundReason.INVALID_QUANTITY) {
            context.getString(R.string.fun_voice_status_invalid_quantity)
        } else {
            context.getString(R.string.fun_voice_status_not_recognized, rawText)
        }
    }

    is VoiceStatus.TooManyItems -> {
        context.getString(R.string.fun_voice_status_too_many_items, rawText)
    }

    is VoiceStatus.ItemReplaced -> {
        // The arguments are ordered removed name, added name, quantity, and the resource's
        // placeholders must follow that order.
        context.getString(
            R.string.fun_voice_status_item_replaced,
            removedProductName,
            addedProductName,
            quantity.toString(),
        )
    }

    is VoiceStatus.SameProductReplaceIgnored -> {
        context.getString(
            R.string.fun_voice_status_same_product_replace_ignored,
            productName,
        )
    }

    VoiceStatus.DraftSubmissionRequested -> {
        context.getString(R.string.fun_voice_status_draft_saving)
    }
}
