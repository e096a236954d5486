/*
 * Holds the voice screen's immutable state and derives from it which controls are enabled and
 * which status text and tone to show. Derived flags combine micState with the saving,
 * session-closing and cooldown flags. The resolve functions pick what to show by a fixed priority.
 * Transitions return new instances via copy, so callers replace the whole state rather than mutate
 * it.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation.model

import java.math.BigDecimal

data class VoiceUiState(
    val micState: VoiceMicState = VoiceMicState.IDLE,
    val statusText: String = "",
    val statusEvent: VoiceStatus? = null,
    val transientStatusText: String = "",
    val transientStatusTone: VoiceStatusCardTone? = null,
    val partialText: String = "",
    val cartItems: List<PreviewCartItem> = emptyList(),
    val quickProducts: List<VoiceSuggestedProduct> = emptyList(),
    val suggestedProducts: List<VoiceSuggestedProduct> = emptyList(),
    val suggestedProductQuantity: Int = 1,
    val isSuggestionSheetVisible: Boolean = false,
    val pendingClauses: List<PendingClause> = emptyList(),
    val totalAmount: BigDecimal = BigDecimal.ZERO,
    val isSavingDraft: Boolean = false,
    val isAsrSessionClosing: Boolean = false,
    val isMicRestartCooldown: Boolean = false
) {
    val isProgressVisible: Boolean
        get() = micState == VoiceMicState.PROCESSING || isSavingDraft

    /**
     * Listening can start only from IDLE with no save, session close or cooldown pending; for
     * example, IDLE with isMicRestartCooldown set gives false.
     */
    val canStartListening: Boolean
        get() = micState == VoiceMicState.IDLE &&
            !isSavingDraft &&
            !isAsrSessionClosing &&
            !isMicRestartCooldown

    val canStopListening: Boolean
        get() = micState == VoiceMicState.LISTENING && !isSavingDraft

    /**
     * Cooldown disables the mic only while IDLE, so a LISTENING mic stays enabled even when the
     * cooldown flag is set.
     */
    val isMicInteractionEnabled: Boolean
        get() = micState != VoiceMicState.PROCESSING &&
            !isSavingDraft &&
            !isAsrSessionClosing &&
            (micState != VoiceMicState.IDLE || !isMicRestartCooldown)

    val canClearCart: Boolean
        get() = cartItems.isNotEmpty() && !isSavingDraft

    // At least one confirmed (non-pending) item is required to submit
    val canSubmitOrder: Boolean
        get() = cartItems.any { !it.isPending } && !isSavingDraft

    val isIdleEmptyStateVisible: Boolean
        get() = cartItems.isEmpty() &&
            micState == VoiceMicState.IDLE &&
            partialText.isBlank() &&
            !isSavingDraft

    /**
     * Needs no status event, no transient message, and persistent text still equal to the given
     * idle hint.
     */
    fun shouldShowIdleEmptyState(idleHintText: String): Boolean {
        return isIdleEmptyStateVisible &&
            statusEvent == null &&
            transientStatusText.isBlank() &&
            statusText == idleHintText
    }

    /**
     * The order of precedence is the transient message, then live partial text while listening,
     * then statusText, then the caller's fallback. For example, LISTENING with partial "two
     * coffees" and no transient message gives "two coffees".
     */
    fun resolvePrimaryStatusText(statusEventText: String): String {
        return when {
            transientStatusText.isNotBlank() -> transientStatusText
            micState == VoiceMicState.LISTENING && partialText.isNotBlank() -> partialText
            statusText.isNotEmpty() -> statusText
            else -> statusEventText
        }
    }

    fun resolveStatusCardTone(): VoiceStatusCardTone {
        // Any transient tone wins; otherwise NORMAL only when idle and not saving.
        return transientStatusTone ?: if (micState == VoiceMicState.IDLE && !isSavingDraft) {
            VoiceStatusCardTone.NORMAL
        } else {
            VoiceStatusCardTone.ACTIVE
        }
    }

    fun resolveSecondaryText(): String {
        // During PROCESSING the partial text moves to the secondary line, unless a transient
        // message is showing.
        return if (micState == VoiceMicState.PROCESSING && transientStatusText.isBlank()) {
            partialText
        } else {
            ""
        }
    }

    /**
     * Clears the status event, partial text, transient message, and the closing and cooldown
     * flags, so the new session starts without leftovers.
     */
    fun beginListening(listeningText: String): VoiceUiState {
        return copy(
            micState = VoiceMicState.LISTENING,
            statusText = listeningText,
            statusEvent = null,
            transientStatusText = "",
            transientStatusTone = null,
            partialText = "",
            isAsrSessionClosing = false,
            isMicRestartCooldown = false
        )
    }

    /**
     * Only the transient pair changes, so statusText shows again once clearTransientStatus blanks
     * the transient text.
     */
    fun showTransientStatus(
        text: String,
        tone: VoiceStatusCardTone
    ): VoiceUiState {
        return copy(
            transientStatusText = text,
            transientStatusTone = tone
        )
    }

    fun clearTransientStatus(): VoiceUiState {
        return copy(
            transientStatusText = "",
            transientStatusTone = null
        )
    }
}
