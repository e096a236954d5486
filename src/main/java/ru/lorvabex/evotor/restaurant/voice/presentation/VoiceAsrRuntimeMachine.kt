/*
 * Tracks one speech-recognition attempt as an immutable state value that moves from Idle to
 * Listening, optionally on to AwaitingReleaseResult, and back to Idle. startListening opens an
 * attempt, and recognition callbacks set flags on Listening through copy. awaitReleaseResult
 * carries the ReleaseState across, and consumeReleaseState hands it out once while returning to
 * Idle. A restart cooldown is kept beside the state: applyAsrError records it and
 * takePendingRestartCooldownMs reads it once. Transitions that do not fit the current state throw
 * IllegalStateException, while flag updates outside Listening leave the state unchanged.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatus

internal class VoiceAsrRuntimeMachine(
    private val defaultRestartCooldownMs: Long
) {
    sealed interface State {
        object Idle : State
        data class Listening(
            val readyForSpeech: Boolean = false,
            val pendingRecoverableError: Boolean = false,
            val hadRecognitionActivity: Boolean = false,
            val release: ReleaseState = ReleaseState()
        ) : State

        data class AwaitingReleaseResult(
            val release: ReleaseState
        ) : State
    }

    /**
     * Collects what a hold produced for use after release; awaitReleaseResult moves it unchanged
     * from Listening into AwaitingReleaseResult.
     */
    data class ReleaseState(
        val holdHadResolvableOutcome: Boolean = false,
        val submitDraftAfterRelease: Boolean = false,
        val deferredReleaseStatus: VoiceStatus? = null
    )

    /**
     * Kept outside State, so a cooldown set by an error survives a reset to Idle until
     * takePendingRestartCooldownMs reads it.
     */
    private var pendingRestartCooldownMs: Long = defaultRestartCooldownMs

    var state: State = State.Idle
        private set

    fun isLiveListening(): Boolean = state is State.Listening

    val hasPendingRecoverableAsrError: Boolean
        get() = (state as? State.Listening)?.pendingRecoverableError == true

    val hadRecognitionActivityInCurrentAttempt: Boolean
        get() = (state as? State.Listening)?.hadRecognitionActivity == true

    val deferredReleaseStatus: VoiceStatus?
        get() = when (val current = state) {
            is State.Listening -> current.release.deferredReleaseStatus
            is State.AwaitingReleaseResult -> current.release.deferredReleaseStatus
            State.Idle -> null
        }

    /**
     * Resets the cooldown and replaces every flag, so a new attempt never inherits release data
     * from an earlier one.
     */
    fun startListening() {
        pendingRestartCooldownMs = defaultRestartCooldownMs
        state = State.Listening()
    }

    fun awaitReleaseResult() {
        // Calling again while already awaiting keeps the same state; calling from Idle throws.
        state = when (val current = state) {
            is State.Listening -> State.AwaitingReleaseResult(current.release)
            is State.AwaitingReleaseResult -> current
            State.Idle -> invalidTransition("await release result", current)
        }
    }

    fun resetToIdle() {
        state = State.Idle
    }

    /**
     * Returns the resulting state so the caller can branch on it without reading state separately.
     */
    fun markRecognitionActivity(): State {
        state = when (val current = state) {
            is State.Listening -> current.copy(hadRecognitionActivity = true)
            State.Idle,
            is State.AwaitingReleaseResult -> current
        }
        return state
    }

    fun markReadyForSpeech(): State {
        state = when (val current = state) {
            is State.Listening -> current.copy(readyForSpeech = true)
            State.Idle,
            is State.AwaitingReleaseResult -> current
        }
        return state
    }

    fun clearRecoverableError() {
        state = when (val current = state) {
            is State.Listening -> current.copy(pendingRecoverableError = false)
            State.Idle,
            is State.AwaitingReleaseResult -> current
        }
    }

    fun suppressSilenceFeedback() {
        state = when (val current = state) {
            is State.Listening -> current.copy(readyForSpeech = false, pendingRecoverableError = false)
            State.Idle,
            is State.AwaitingReleaseResult -> current
        }
    }

    fun applyLiveResult(
        hasResolvableOutcome: Boolean,
        deferredReleaseStatus: VoiceStatus?
    ) {
        // Throws unless the state is Listening.
        val current = requireListening("apply live ASR result")
        state = current.copy(
            release = current.release.copy(
                holdHadResolvableOutcome = current.release.holdHadResolvableOutcome || hasResolvableOutcome,
                deferredReleaseStatus = deferredReleaseStatus
            )
        )
    }

    /**
     * Marks the hold as resolvable and clears any deferred status, so deferredReleaseStatus reads
     * null afterwards; throws unless Listening.
     */
    fun enableAutoSubmitAfterRelease() {
        val current = requireListening("enable auto-submit after release")
        state = current.copy(
            release = current.release.copy(
                holdHadResolvableOutcome = true,
                submitDraftAfterRelease = true,
                deferredReleaseStatus = null
            )
        )
    }

    fun applyAsrError(
        recoverable: Boolean,
        restartCooldownMs: Long
    ): State {
        // Stored on every call, even from Idle where the state itself does not change.
        pendingRestartCooldownMs = restartCooldownMs
        state = when (val current = state) {
            is State.Listening ->
                if (recoverable) {
                    // A recoverable error keeps the attempt Listening but clears readyForSpeech
                    // until the recognizer signals readiness again.
                    current.copy(
                        readyForSpeech = false,
                        pendingRecoverableError = true
                    )
                } else {
                    // A non-recoverable error in Listening still stays Listening and only clears
                    // the pending flag.
                    current.copy(pendingRecoverableError = false)
                }

            is State.AwaitingReleaseResult ->
                if (recoverable) current else State.Idle

            State.Idle -> State.Idle
        }
        return state
    }

    /**
     * Hands the release state out once: the state becomes Idle, so a second call throws.
     */
    fun consumeReleaseState(): ReleaseState {
        val current = state as? State.AwaitingReleaseResult
            ?: invalidTransition("consume release state", state)
        state = State.Idle
        return current.release
    }

    /**
     * Read-and-reset: a cooldown of 3000 set by applyAsrError is returned once, and the next call
     * returns defaultRestartCooldownMs.
     */
    fun takePendingRestartCooldownMs(): Long {
        val cooldown = pendingRestartCooldownMs
        pendingRestartCooldownMs = defaultRestartCooldownMs
        return cooldown
    }

    private fun requireListening(action: String): State.Listening =
        state as? State.Listening ?: invalidTransition(action, state)

    /**
     * The message names the state class, for example "Cannot consume release state from Idle".
     */
    private fun invalidTransition(action: String, currentState: State): Nothing =
        throw IllegalStateException("Cannot $action from ${currentState::class.simpleName}")
}
