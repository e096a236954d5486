/*
 * Maps recognition and session events onto a new VoiceUiState through copy, so the input state is
 * never changed. Every handler sets the mic state, the status text and event, and usually the live
 * transcript. Only onPreviewResult replaces the cart, suggestion, pending clause and total fields,
 * so the other handlers keep them. Status strings come from the injected VoiceSessionText.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

import java.math.BigDecimal
import ru.lorvabex.evotor.restaurant.voice.model.session.SessionFinishReason
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PendingClause
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PreviewCartItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceMicState
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatus
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiState

internal class VoiceSessionStateReducer(
    private val text: VoiceSessionText
) {

    /**
     * A partial result clears any status text and event, so only the live transcript shows while
     * the mic is LISTENING.
     */
    fun onPartialRecognition(
        state: VoiceUiState,
        partialText: String
    ): VoiceUiState =
        state.copy(
            micState = VoiceMicState.LISTENING,
            statusText = "",
            statusEvent = null,
            partialText = partialText
        )

    /**
     * The final text stays in partialText during processing until a preview result or an error
     * clears it.
     */
    fun onFinalRecognition(
        state: VoiceUiState,
        finalText: String
    ): VoiceUiState =
        state.copy(
            micState = VoiceMicState.PROCESSING,
            statusText = text.processing,
            statusEvent = null,
            partialText = finalText
        )

    /**
     * Unlike onFinalRecognition, partialText is left as it was, so the last partial transcript
     * stays visible during processing.
     */
    fun onListeningFinished(state: VoiceUiState): VoiceUiState =
        state.copy(
            micState = VoiceMicState.PROCESSING,
            statusText = text.processing,
            statusEvent = null,
        )

    /**
     * Status text defaults to empty unless overridden. The recognized text is cleared, so the
     * preview replaces the transcript entirely.
     */
    fun onPreviewResult(
        state: VoiceUiState,
        cartItems: List<PreviewCartItem>,
        suggestedProducts: List<VoiceSuggestedProduct>,
        suggestedProductQuantity: Int,
        isSuggestionSheetVisible: Boolean,
        pendingClauses: List<PendingClause>,
        totalAmount: BigDecimal,
        statusEvent: VoiceStatus?,
        statusTextOverride: String? = null,
        micState: VoiceMicState = VoiceMicState.IDLE
    ): VoiceUiState =
        state.copy(
            micState = micState,
            statusText = statusTextOverride.orEmpty(),
            statusEvent = statusEvent,
            partialText = "",
            cartItems = cartItems,
            suggestedProducts = suggestedProducts,
            suggestedProductQuantity = suggestedProductQuantity,
            isSuggestionSheetVisible = isSuggestionSheetVisible,
            pendingClauses = pendingClauses,
            totalAmount = totalAmount
        )

    /**
     * A recoverable error keeps the mic LISTENING with recoverableStatusText, which defaults to
     * text.listening. Any other error drops the mic to IDLE with text.hint. Both cases clear the
     * transcript and the status event.
     */
    fun onAsrError(
        state: VoiceUiState,
        recoverable: Boolean,
        recoverableStatusText: String = text.listening
    ): VoiceUiState =
        state.copy(
            micState = if (recoverable) VoiceMicState.LISTENING else VoiceMicState.IDLE,
            statusText = if (recoverable) recoverableStatusText else text.hint,
            statusEvent = null,
            partialText = ""
        )

    /**
     * reason is not used. Cart and suggestions are kept, and only the mic,
     * status and live transcript reset.
     */
    fun onSessionFinished(
        state: VoiceUiState,
        reason: SessionFinishReason
    ): VoiceUiState =
        state.copy(
            micState = VoiceMicState.IDLE,
            statusText = text.hint,
            statusEvent = null,
            partialText = ""
        )
}
