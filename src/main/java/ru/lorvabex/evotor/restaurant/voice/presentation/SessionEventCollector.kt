/*
 * Routes each voice session event to the view model. Recognition text updates UI state through the
 * state reducer. Final results also send their clauses to the preview order command handler, and
 * the resulting bulk result is applied as a release result or a live result, depending on the
 * recognizer state before the event.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.lorvabex.evotor.restaurant.voice.model.session.VoiceSessionEvent

internal class SessionEventCollector(
    private val viewModel: VoiceSessionViewModel,
) : FlowCollector<VoiceSessionEvent> {
    override suspend fun emit(value: VoiceSessionEvent) {
        when (value) {
            VoiceSessionEvent.ReadyForSpeech -> viewModel.handleAsrReadyForSpeech()
            is VoiceSessionEvent.PartialRecognitionReceived -> {
                // Partial text is ignored unless the runtime machine reports live listening.
                if (viewModel.asrRuntimeMachine.isLiveListening()) {
                    viewModel.asrRuntimeMachine.markRecognitionActivity()
                    viewModel.clearRecoverableAsrErrorIfNeeded()
                    viewModel._uiState.update { current ->
                        viewModel.stateReducer.onPartialRecognition(current, value.segment.text)
                    }
                }
            }

            is VoiceSessionEvent.FinalRecognitionProcessed -> {
                // markRecognitionActivity returns the state from before this event, and both the
                // text update and the clause handling below branch on it.
                val previousState = viewModel.asrRuntimeMachine.markRecognitionActivity()
                viewModel.clearRecoverableAsrErrorIfNeeded()
                // Set inside the update lambda so the clause handling can reuse it. A retried
                // update recomputes the same value, so retries are harmless.
                var wasAwaitingRelease = false
                viewModel._uiState.update { current ->
                    wasAwaitingRelease =
                        previousState is VoiceAsrRuntimeMachine.State.AwaitingReleaseResult
                    // In any other previous state, the UI state is returned unchanged.
                    when {
                        wasAwaitingRelease -> viewModel.stateReducer.onFinalRecognition(current, value.text)
                        previousState is VoiceAsrRuntimeMachine.State.Listening ->
                            viewModel.stateReducer.onPartialRecognition(current, value.text)
                        else -> current
                    }
                }

                // Without clauses, only the text update above takes effect.
                val clauses = value.clauses ?: return
                val current = viewModel._uiState.value
                val bulkResult = viewModel.previewOrderCommandHandler.applyIntents(
                    currentItems = current.cartItems,
                    existingPendingClauses = current.pendingClauses,
                    intents = clauses.map { it.intent },
                    showSuggestionSheet = false,
                )
                // If the previous state was neither awaiting release nor listening, the bulk
                // result is computed but never applied.
                when {
                    wasAwaitingRelease -> viewModel.applyReleaseBulkResult(
                        result = bulkResult,
                        releaseState = viewModel.consumeReleaseState(),
                    )
                    previousState is VoiceAsrRuntimeMachine.State.Listening -> {
                        // While listening, a result that qualifies for auto submit starts the
                        // submit flow instead of being applied live.
                        if (with(viewModel) { bulkResult.shouldAutoSubmitAfterSessionClose() }) {
                            viewModel.beginAutoSubmitAfterRelease(bulkResult)
                        } else {
                            viewModel.applyLiveBulkResult(bulkResult)
                        }
                    }
                }
            }

            is VoiceSessionEvent.AsrError -> viewModel.handleAsrError(value)
            is VoiceSessionEvent.SessionFinished -> viewModel.handleSessionFinished(value.reason)
            VoiceSessionEvent.AsrSessionClosed -> viewModel.unlockAsrSession()
        }
    }
}
