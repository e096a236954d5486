/*
 * Runs a push-to-talk voice ordering screen. It starts and stops speech recognition through
 * VoiceSessionOrchestrator, turns recognized command results into a preview cart and suggestion
 * sheet, and saves the non-pending cart lines as a draft order. Session events from the
 * orchestrator go to a SessionEventCollector bound to this view model, which calls the internal
 * handlers. All screen data lives in one VoiceUiState flow that is updated only through copies and
 * the state reducer. VoiceAsrRuntimeMachine tracks the microphone lifecycle, the deferred release
 * status and the restart cooldown. Two timer jobs reset the transient status card and the mic
 * cooldown, and one-shot toasts and dialogs go out through a buffered effect flow.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.math.BigDecimal

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.helpers.hasRecordAudioPermission
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyMenuAdapter
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyMenuAdapterImpl
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyOrderAdapter
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyOrderAdapterImpl
import ru.lorvabex.evotor.restaurant.voice.asr.AndroidAsrEngineImpl
import ru.lorvabex.evotor.restaurant.voice.asr.messageRes
import ru.lorvabex.evotor.restaurant.voice.asr.shouldDisplayAsWaitingState
import ru.lorvabex.evotor.restaurant.voice.asr.shouldSuppressFeedbackForSilence
import ru.lorvabex.evotor.restaurant.voice.asr.shouldUseExtendedMicCooldown
import ru.lorvabex.evotor.restaurant.voice.customer.CustomerDraftOrderUseCase
import ru.lorvabex.evotor.restaurant.voice.customer.DraftCartItem
import ru.lorvabex.evotor.restaurant.voice.filtering.AsrTextSanitizerImpl
import ru.lorvabex.evotor.restaurant.voice.interpreter.CommandInterpreterImpl
import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.model.session.SessionFinishReason
import ru.lorvabex.evotor.restaurant.voice.model.session.VoiceSessionEvent
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PendingClause
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PreviewCartItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceMicState
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatus
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatusCardTone
import ru.lorvabex.evotor.restaurant.voice.presentation.model.toDisplayText
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiEffect
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiState
import ru.lorvabex.evotor.restaurant.voice.repository.MenuRepository
import ru.lorvabex.evotor.restaurant.voice.repository.RealCatalogRepository
import ru.lorvabex.evotor.restaurant.voice.repository.RealMenuRepository
import ru.lorvabex.evotor.restaurant.voice.session.VoiceSessionOrchestrator

/**
 * Every collaborator is built eagerly from these arguments during construction, so the injected
 * adapters and catalog root are fixed for the life of the view model.
 */
class VoiceSessionViewModel(
    application: Application,
    orderAdapter: LegacyOrderAdapter,
    private val menuAdapter: LegacyMenuAdapter,
    private val catalogRoot: String?
) : AndroidViewModel(application) {

    /**
     * Durations in milliseconds. An error card stays for 3 s and other feedback cards for 2 s.
     * After an ASR error the mic unlocks after 300 ms, or after 1 s for error kinds flagged for
     * the extended cooldown.
     */
    private companion object {
        const val TRANSIENT_ERROR_DURATION_MS = 3000L
        const val TRANSIENT_FEEDBACK_DURATION_MS = 2000L
        const val DEFAULT_MIC_RESTART_COOLDOWN_MS = 300L
        const val EXTENDED_MIC_RESTART_COOLDOWN_MS = 1_000L
    }

    private val appContext = application.applicationContext
    private val settingsHelper = SettingsHelper(appContext)
    /**
     * The menu is read once here, and the menu repository, catalog repository, interpreter and
     * preview handler all work on this same snapshot until the view model is cleared.
     */
    private val menuSnapshot = menuAdapter.getMenuSnapshot()
    private val voiceProductSynonyms = settingsHelper.voiceProductSynonyms
    private val menuRepository: MenuRepository = RealMenuRepository(menuSnapshot, voiceProductSynonyms)
    private val catalogRepository = RealCatalogRepository(menuSnapshot)
    internal val previewOrderCommandHandler = PreviewOrderCommandHandler(menuRepository)
    private val commandInterpreter = CommandInterpreterImpl(menuRepository)
    /**
     * Catalog sections are computed once from the snapshot; a null catalogRoot is passed through
     * unchanged.
     */
    private val _catalogItems = MutableStateFlow(catalogRepository.getCatalogSections(catalogRoot))
    val catalogItems: StateFlow<List<VoiceCatalogListItem>> = _catalogItems.asStateFlow()
    private val customerDraftOrderUseCase = CustomerDraftOrderUseCase(orderAdapter)
    /**
     * preferOffline is a lambda, so the setting is read each time the engine invokes it rather
     * than captured at construction.
     */
    private val asrEngine = AndroidAsrEngineImpl(
        context = appContext,
        scope = viewModelScope,
        preferOffline = { settingsHelper.preferOfflineSpeechRecognizer }
    )
    /**
     * Strings are resolved once. finalizeReleaseState compares statusText to the listening,
     * preparing and processing strings by equality to detect progress texts, so status text must
     * come from these same instances' values.
     */
    private val text = VoiceSessionText(
        hint = appContext.getString(R.string.fun_voice_hint),
        preparing = appContext.getString(R.string.fun_voice_preparing),
        listening = appContext.getString(R.string.fun_voice_listening),
        processing = appContext.getString(R.string.fun_voice_processing),
        readyForOrder = appContext.getString(R.string.fun_voice_ready_for_order)
    )
    internal val stateReducer = VoiceSessionStateReducer(text)
    private val orchestrator = VoiceSessionOrchestrator(
        scope = viewModelScope,
        asrEngine = asrEngine,
        sanitizer = AsrTextSanitizerImpl(),
        commandInterpreter = commandInterpreter
    )

    /**
     * The initial state shows the idle hint plus the quick products currently configured in
     * settings.
     */
    internal val _uiState = MutableStateFlow(
        VoiceUiState(
            statusText = text.hint,
            quickProducts = loadCurrentQuickProducts()
        )
    )
    val uiState: StateFlow<VoiceUiState> = _uiState.asStateFlow()

    /**
     * With DROP_OLDEST and 16 extra slots, tryEmit never suspends or fails; a seventeenth
     * unconsumed effect pushes out the oldest. Because there is no replay, effects emitted while
     * nobody collects are not kept.
     */
    private val _effects = MutableSharedFlow<VoiceUiEffect>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val effects: SharedFlow<VoiceUiEffect> = _effects.asSharedFlow()
    /**
     * The machine starts with the short cooldown; handleAsrError passes a longer one for specific
     * error kinds.
     */
    internal val asrRuntimeMachine = VoiceAsrRuntimeMachine(DEFAULT_MIC_RESTART_COOLDOWN_MS)

    /**
     * The two jobs are kept so that starting a new card or cooldown can cancel the previous timer
     * before it fires and overwrites fresher state.
     */
    internal var transientStatusResetJob: Job? = null
    internal var restartCooldownJob: Job? = null

    /**
     * This block must stay below the property initializers, because the collector it launches uses
     * the orchestrator, state flows and runtime machine declared above.
     */
    init {
        collectSessionEvents()
    }

    /**
     * This is the default path: both the order adapter and the catalog root come from
     * AbstractProvider, and catalogRoot becomes null when there is no root folder.
     */
    constructor(application: Application) : this(
        application = application,
        orderAdapter = LegacyOrderAdapterImpl(
            AbstractProvider.getInstance(application.applicationContext)
        ),
        menuAdapter = LegacyMenuAdapterImpl(application.applicationContext),
        catalogRoot = AbstractProvider.getInstance(application.applicationContext).getRootFolder()?.uuid
    )

    fun onMicrophonePressed() {
        // The state's own canStartListening flag gates a press, so presses during cooldown,
        // closing or saving do nothing as far as that flag covers them.
        if (!_uiState.value.canStartListening) return
        requestStartListening()
    }

    fun onMicrophoneReleased() {
        // A release only counts while the mic is LISTENING; in every other state it is ignored.
        if (_uiState.value.micState != VoiceMicState.LISTENING) return
        finishListeningAndAwaitResult()
    }

    /**
     * Outside LISTENING, a cancel only resets the runtime machine, for example dropping an awaited
     * release result. While LISTENING, it marks the session as closing and force-ends it.
     */
    fun onMicrophoneCancelled() {
        if (_uiState.value.micState != VoiceMicState.LISTENING) {
            asrRuntimeMachine.resetToIdle()
            return
        }

        _uiState.update { current ->
            current.copy(isAsrSessionClosing = true)
        }
        cancelListening()
    }

    /**
     * A single tap toggles the mic: IDLE starts listening, and LISTENING behaves like a release.
     * The IDLE branch skips the canStartListening check that onMicrophonePressed applies.
     */
    fun onMicrophoneAccessibilityClick() {
        when (_uiState.value.micState) {
            VoiceMicState.IDLE -> requestStartListening()
            VoiceMicState.LISTENING -> onMicrophoneReleased()
            else -> Unit
        }
    }

    /**
     * A grant needs no action here. A denial shows a toast and writes the same message into the
     * status with the mic idle.
     */
    private fun onAudioPermissionResult(granted: Boolean) {
        if (granted) {
            return
        }

        postEffect(
            VoiceUiEffect.ShowToast(
                appContext.getString(R.string.fun_voice_permission_required)
            )
        )
        updateStatus(
            statusText = appContext.getString(R.string.fun_voice_permission_required),
            micState = VoiceMicState.IDLE
        )
    }

    /**
     * Timers and recognition are stopped before the reset, so no late card reset or session event
     * lands on the new draft; quick products are reloaded from settings.
     */
    fun onNewOrderClicked() {
        clearTransientStatus()
        cancelListening()
        _uiState.update { current ->
            resetForNewDraft(current, loadCurrentQuickProducts())
        }
    }

    /**
     * Clearing goes through the preview handler, so its result event gets the same status, toast
     * and pending-clause handling as any other edit.
     */
    fun onClearCartClicked() {
        applyPreviewResult(
            previewOrderCommandHandler.clear(_uiState.value.cartItems)
        )
    }

    fun onSubmitClicked() {
        submitCurrentDraft()
    }

    fun onIncreaseItemClicked(productId: String) {
        val state = _uiState.value
        // Pending lines still wait for a product choice, so the plus button does nothing for them.
        if (state.cartItems.any { it.productId == productId && it.isPending }) return

        applyPreviewResult(
            previewOrderCommandHandler.increaseQuantity(state.cartItems, productId)
        )
    }

    fun onDecreaseItemClicked(productId: String) {
        val state = _uiState.value
        // Pending lines cannot be decreased either, for the same reason.
        if (state.cartItems.any { it.productId == productId && it.isPending }) return

        applyPreviewResult(
            previewOrderCommandHandler.decreaseQuantity(state.cartItems, productId)
        )
    }

    fun onSuggestedProductClicked(productId: String) {
        val state = _uiState.value
        // While clauses are pending, a tap resolves one through the handler. The result goes
        // through the release path with a freshly constructed ReleaseState, so
        // finalizeReleaseState reopens the sheet for the next clause or closes it.
        if (state.pendingClauses.isNotEmpty()) {
            val preview = previewOrderCommandHandler.resolvePendingClause(
                currentItems = state.cartItems,
                pendingClauses = state.pendingClauses,
                productId = productId
            )
            applyReleaseBulkResult(preview, VoiceAsrRuntimeMachine.ReleaseState())
            return
        }

        // Without pending clauses, the product is added with the quantity last shown on the
        // suggestion sheet.
        applyPreviewResult(
            previewOrderCommandHandler.addSuggestedProduct(
                currentItems = state.cartItems,
                productId = productId,
                quantity = state.suggestedProductQuantity
            )
        )
    }

    fun onCatalogProductClicked(productId: String) {
        // A catalog tap always adds exactly one unit.
        applyPreviewResult(
            previewOrderCommandHandler.addSuggestedProduct(
                currentItems = _uiState.value.cartItems,
                productId = productId,
                quantity = 1
            )
        )
    }

    fun onCatalogClicked() {
        postEffect(VoiceUiEffect.OpenCatalog)
    }

    fun onSkipSuggestionClicked() {
        val state = _uiState.value
        if (state.pendingClauses.isEmpty()) return

        val preview = previewOrderCommandHandler.skipPendingClause(
            currentItems = state.cartItems,
            pendingClauses = state.pendingClauses
        )
        // The skipped clause's result also goes through the release path, so any remaining clauses
        // are presented next.
        applyReleaseBulkResult(preview, VoiceAsrRuntimeMachine.ReleaseState())
    }

    fun onSuggestionSheetVisibilityChanged(isVisible: Boolean) {
        // Hiding the sheet may discard pending lines; see dismissPendingSuggestionsIfNeeded.
        if (!isVisible) {
            dismissPendingSuggestionsIfNeeded()
            return
        }

        // The sheet is visible only when there are both pending clauses and suggestions to show.
        // The same instance is returned when that already holds, so the update makes no copy.
        _uiState.update { current ->
            if (current.isSuggestionSheetVisible == (current.pendingClauses.isNotEmpty() && current.suggestedProducts.isNotEmpty())) {
                current
            } else {
                current.copy(
                    isSuggestionSheetVisible = current.pendingClauses.isNotEmpty() && current.suggestedProducts.isNotEmpty()
                )
            }
        }
    }

    /**
     * Timers are cancelled first, then the machine is reset and the session force-ended with
     * MANUAL, and only then is the engine destroyed.
     */
    override fun onCleared() {
        transientStatusResetJob?.cancel()
        restartCooldownJob?.cancel()
        asrRuntimeMachine.resetToIdle()
        orchestrator.endSession(force = true, reason = SessionFinishReason.MANUAL)
        asrEngine.destroy()
        super.onCleared()
    }

    private fun requestStartListening() {
        // The permission is checked on every start, so revoking it while the screen is open is
        // caught on the next press.
        if (!appContext.hasRecordAudioPermission()) {
            onAudioPermissionResult(granted = false)
            return
        }

        startListening()
    }

    /**
     * The transient card and any running cooldown are cleared first so their timers cannot
     * overwrite the new listening state. The machine is then switched before the UI update and the
     * orchestrator start.
     */
    private fun startListening() {
        clearTransientStatus()
        cancelRestartCooldown()
        asrRuntimeMachine.startListening()
        _uiState.update { current ->
            current.beginListening(text.preparing)
        }
        orchestrator.start()
    }

    private fun finishListeningAndAwaitResult() {
        // The machine enters its awaiting-release state before the soft end (force = false), so
        // the final result of the hold is routed to the release handling.
        asrRuntimeMachine.awaitReleaseResult()
        _uiState.update { current ->
            stateReducer.onListeningFinished(current).copy(isAsrSessionClosing = true)
        }
        orchestrator.endSession(force = false)
    }

    private fun cancelListening() {
        // Force-ending with MANUAL is what handleSessionFinished uses to keep the saving status
        // during a draft save.
        asrRuntimeMachine.resetToIdle()
        orchestrator.endSession(force = true, reason = SessionFinishReason.MANUAL)
    }

    private fun collectSessionEvents() {
        viewModelScope.launch {
            // Collection runs in viewModelScope and therefore stops when the view model is
            // cleared.
            orchestrator.sessionEvents.collect(SessionEventCollector(this@VoiceSessionViewModel))
        }
    }

    /**
     * A preview result can come from a button, not only speech. Pending clauses survive only while
     * the cart still holds a line with the same pendingId, and suggestions from the first
     * surviving clause take priority over the result's own suggestions.
     */
    private fun applyPreviewResult(result: PreviewOrderCommandHandler.Result) {
        val existingState = _uiState.value
        val keptPendingClauses = keepPendingClausesFor(result.cartItems, existingState.pendingClauses)
        val pendingPresentation = toPendingPresentation(
            pendingClauses = keptPendingClauses,
            isVisible = existingState.isSuggestionSheetVisible
        )
        val statusEvent = result.event
        // Every event except DraftSubmissionRequested counts as normal or error feedback. Such
        // feedback is shown as a timed card rather than stored as statusEvent, and the status text
        // falls back to the idle hint. For example, ProductNotFound gives the hint plus a 3 s
        // error card.
        val shouldShowTransientNormal = shouldShowTransientNormalStatus(statusEvent)
        val shouldShowTransientError = shouldShowTransientError(statusEvent)

        applyResultState(
            cartItems = result.cartItems,
            suggestedProducts = if (pendingPresentation.suggestedProducts.isNotEmpty()) {
                pendingPresentation.suggestedProducts
            } else {
                result.suggestedProducts
            },
            suggestedProductQuantity = pendingPresentation.suggestedProductQuantity,
            isSuggestionSheetVisible = pendingPresentation.isSuggestionSheetVisible ||
                result.isSuggestionSheetVisible,
            pendingClauses = keptPendingClauses,
            statusEvent = statusEvent.takeUnless { shouldShowTransientError || shouldShowTransientNormal }
        )
        restoreNeutralStatusIfNeeded(shouldShowTransientError || shouldShowTransientNormal)
        showTransientStatusIfNeeded(statusEvent)
        // The single event is wrapped in a list so submission and empty-cart toasts share
        // handlePreviewEvents with bulk results.
        handlePreviewEvents(listOf(result.event), result.cartItems)
    }

    /**
     * Runs on live partial results while the mic is held. The last non-soft event becomes the
     * status. If there is none, at most one soft error is shown immediately, and the remaining
     * soft errors are remembered for release.
     */
    internal fun applyLiveBulkResult(result: PreviewOrderCommandHandler.BulkResult) {
        val preferredStatus = resolvePreferredStatus(result.events, includeSoftErrors = false)
        // A soft error shown right away during listening is not deferred until release.
        val immediateSoftError = if (preferredStatus == null) {
            resolveImmediateLiveSoftError(result.events)
        } else {
            null
        }
        // For example, events [ProductNotFound, CartItemAmbiguous] give no preferred status,
        // ProductNotFound as the immediate card, and CartItemAmbiguous as the deferred release
        // status.
        val deferredCandidates = if (immediateSoftError != null) {
            result.events.filter { it != immediateSoftError }
        } else {
            result.events
        }

        // The machine records whether this hold already produced something resolvable.
        // finalizeReleaseState shows the deferred soft error only when it did not.
        asrRuntimeMachine.applyLiveResult(
            hasResolvableOutcome = result.hasResolvableOutcome(),
            deferredReleaseStatus = resolveDeferredReleaseStatus(
                events = deferredCandidates,
                currentStatus = asrRuntimeMachine.deferredReleaseStatus
            )
        )

        // The sheet stays hidden while listening, and the listening text is used whenever no
        // strong status was found.
        applyResultState(
            cartItems = result.cartItems,
            suggestedProducts = result.suggestedProducts,
            suggestedProductQuantity = result.suggestedProductQuantity,
            isSuggestionSheetVisible = false,
            pendingClauses = result.pendingClauses,
            statusEvent = preferredStatus,
            statusTextOverride = if (preferredStatus == null) text.listening else null,
            micState = VoiceMicState.LISTENING
        )
        // When a strong status is set, any existing card is left alone; with nothing to show, an
        // old card is cleared.
        if (immediateSoftError != null) {
            showTransientStatusIfNeeded(immediateSoftError)
        } else if (preferredStatus == null) {
            clearTransientStatus()
        }
    }

    private fun resolveImmediateLiveSoftError(events: List<VoiceStatus>): VoiceStatus? {
        // When several events qualify, the last one wins.
        return events.lastOrNull { it.shouldShowImmediatelyDuringLiveListening() }
    }

    /**
     * CartItemAmbiguous and other UnknownCommand reasons are soft errors that are never shown
     * live; they can only surface at release.
     */
    private fun VoiceStatus.shouldShowImmediatelyDuringLiveListening(): Boolean {
        return when (this) {
            is VoiceStatus.ProductNotFound,
            is VoiceStatus.ProductNotInCart,
            is VoiceStatus.TooManyItems -> true
            is VoiceStatus.UnknownCommand -> reason == NotFoundReason.INVALID_QUANTITY
            else -> false
        }
    }

    /**
     * Auto-submit is enabled before the hold is finished, so the flag is already in the machine
     * when the release result is consumed. Pending clauses are emptied here, so
     * finalizeReleaseState does not stop at the sheet branch.
     */
    internal fun beginAutoSubmitAfterRelease(result: PreviewOrderCommandHandler.BulkResult) {
        asrRuntimeMachine.enableAutoSubmitAfterRelease()
        applyResultState(
            cartItems = result.cartItems,
            suggestedProducts = result.suggestedProducts,
            suggestedProductQuantity = result.suggestedProductQuantity,
            isSuggestionSheetVisible = false,
            pendingClauses = emptyList(),
            statusEvent = null,
            statusTextOverride = text.listening,
            micState = VoiceMicState.LISTENING
        )
        clearTransientStatus()
        finishListeningAndAwaitResult()
    }

    /**
     * Runs once a hold ends, or for sheet taps. Unlike live results, soft errors may become the
     * status, and the release state is finalized last.
     */
    internal fun applyReleaseBulkResult(
        result: PreviewOrderCommandHandler.BulkResult,
        releaseState: VoiceAsrRuntimeMachine.ReleaseState
    ) {
        // For example, [ProductNotFound, TooManyItems] has no strong event, so TooManyItems
        // becomes the status, shown as a 3 s error card with the hint restored.
        val preferredStatus = resolvePreferredStatus(result.events, includeSoftErrors = true)
        val shouldShowTransientNormal = preferredStatus?.let(::shouldShowTransientNormalStatus) ?: false
        val shouldShowTransientError = preferredStatus?.let(::shouldShowTransientError) ?: false

        applyResultState(
            cartItems = result.cartItems,
            suggestedProducts = result.suggestedProducts,
            suggestedProductQuantity = result.suggestedProductQuantity,
            isSuggestionSheetVisible = result.isSuggestionSheetVisible,
            pendingClauses = result.pendingClauses,
            statusEvent = preferredStatus.takeUnless {
                shouldShowTransientError || shouldShowTransientNormal
            }
        )
        restoreNeutralStatusIfNeeded(shouldShowTransientError || shouldShowTransientNormal)
        showTransientStatusIfNeeded(preferredStatus)
        // This may already start a save. The auto-submit branch in finalizeReleaseState would call
        // submitDraftOrder again, but the isSavingDraft flag set synchronously there makes the
        // second call return.
        handlePreviewEvents(result.events, result.cartItems)
        finalizeReleaseState(releaseState)
    }

    private fun applyResultState(
        cartItems: List<PreviewCartItem>,
        suggestedProducts: List<VoiceSuggestedProduct>,
        suggestedProductQuantity: Int,
        isSuggestionSheetVisible: Boolean,
        pendingClauses: List<PendingClause>,
        statusEvent: VoiceStatus?,
        statusTextOverride: String? = null,
        micState: VoiceMicState = VoiceMicState.IDLE
    ) {
        // The total is computed outside the update lambda, because MutableStateFlow.update may run
        // the lambda more than once when the value changes concurrently.
        val total = calculateTotal(cartItems)
        _uiState.update { current ->
            stateReducer.onPreviewResult(
                state = current,
                cartItems = cartItems,
                suggestedProducts = suggestedProducts,
                suggestedProductQuantity = suggestedProductQuantity,
                pendingClauses = pendingClauses,
                totalAmount = total,
                statusEvent = statusEvent,
                statusTextOverride = statusTextOverride,
                isSuggestionSheetVisible = isSuggestionSheetVisible,
                micState = micState
            )
        }
    }

    private fun handlePreviewEvents(events: List<VoiceStatus>, cartItems: List<PreviewCartItem>) {
        // The two checks are independent, so a list holding both events saves the draft and also
        // shows the toast.
        if (events.any { it is VoiceStatus.DraftSubmissionRequested }) {
            submitDraftOrder(cartItems)
        }
        if (events.any { it is VoiceStatus.EmptyCart }) {
            postEffect(
                VoiceUiEffect.ShowToast(
                    appContext.getString(R.string.fun_voice_cart_empty_toast)
                )
            )
        }
    }

    private fun submitCurrentDraft() {
        val state = _uiState.value
        // Any confirmed line is saved directly. An empty or all-pending cart goes through a
        // completion intent instead, and the preview handler decides the outcome.
        if (state.cartItems.any { !it.isPending }) {
            submitDraftOrder(state.cartItems)
            return
        }

        val previewResult = previewOrderCommandHandler.applyIntent(
            currentItems = state.cartItems,
            intent = VoiceCommandIntent.CompleteOrder("submit")
        )

        applyPreviewResult(previewResult)
    }

    private fun submitDraftOrder(cartItems: List<PreviewCartItem>) {
        // This re-entry guard holds because isSavingDraft is set synchronously below, before the
        // suspend call starts.
        if (_uiState.value.isSavingDraft) {
            return
        }

        clearTransientStatus()
        // Recognition is force-ended before the save. The resulting MANUAL finish keeps the saving
        // status instead of resetting it.
        cancelListening()
        _uiState.update { current ->
            current.copy(
                statusText = appContext.getString(R.string.fun_voice_status_draft_saving),
                statusEvent = null,
                isSuggestionSheetVisible = false,
                isSavingDraft = true
            )
        }

        // Pending lines are left out of the draft and reported after a successful save. Integer
        // quantities become BigDecimal through Long, so 3 becomes 3.
        val hasPendingItems = cartItems.any { it.isPending }
        val draftItems = cartItems
            .filter { !it.isPending }
            .map { item -> item.toDraftCartItem() }

        // The save runs in viewModelScope and is cancelled with it if the screen is cleared
        // mid-save.
        viewModelScope.launch {
            when (val result = customerDraftOrderUseCase(draftItems)) {
                is CustomerDraftOrderUseCase.Result.Success -> {
                    handleDraftSaved(
                        order = result.order,
                        hadPendingItems = hasPendingItems
                    )
                }

                is CustomerDraftOrderUseCase.Result.ValidationError -> {
                    handleDraftSaveValidationError(result.message)
                }

                is CustomerDraftOrderUseCase.Result.SaveError -> {
                    handleDraftSaveError(result.error)
                }
            }
        }
    }

    /**
     * The reset also sets isSavingDraft back to false. The accepted dialog is posted before the
     * pending-items toast, so collectors receive them in that order.
     */
    private fun handleDraftSaved(order: Order, hadPendingItems: Boolean) {
        clearTransientStatus()
        _uiState.update { current ->
            resetForNewDraft(current, loadCurrentQuickProducts())
        }
        postEffect(VoiceUiEffect.ShowAcceptedDialog(order.queueNumber))
        if (hadPendingItems) {
            postEffect(
                VoiceUiEffect.ShowToast(
                    appContext.getString(R.string.fun_voice_pending_items_not_submitted)
                )
            )
        }
    }

    /**
     * The cart is kept so the user can correct it; the message goes both to the status line and to
     * a toast.
     */
    private fun handleDraftSaveValidationError(message: String) {
        clearTransientStatus()
        _uiState.update { current ->
            current.copy(
                statusText = message,
                statusEvent = null,
                isSavingDraft = false
            )
        }
        postEffect(VoiceUiEffect.ShowToast(message))
    }

    private fun handleDraftSaveError(error: Throwable) {
        // When the error has no localized message, its simple class name is used instead.
        val message = appContext.getString(
            R.string.fun_voice_draft_save_failed,
            error.localizedMessage ?: error.javaClass.simpleName
        )
        clearTransientStatus()
        _uiState.update { current ->
            current.copy(
                statusText = message,
                statusEvent = null,
                isSavingDraft = false
            )
        }
        postEffect(VoiceUiEffect.ShowToast(message))
    }

    /**
     * A MANUAL finish while a release result is awaited completes the hold normally through the
     * consumed release state. A MANUAL finish during a save only clears the mic and partial text,
     * so the draft-saving status stays. Any other finish is left to the reducer.
     */
    internal fun handleSessionFinished(reason: SessionFinishReason) {
        if (asrRuntimeMachine.state is VoiceAsrRuntimeMachine.State.AwaitingReleaseResult &&
            reason == SessionFinishReason.MANUAL
        ) {
            finalizeReleaseState(consumeReleaseState())
            return
        }

        asrRuntimeMachine.resetToIdle()
        _uiState.update { current ->
            if (current.isSavingDraft && reason == SessionFinishReason.MANUAL) {
                current.copy(
                    micState = VoiceMicState.IDLE,
                    partialText = ""
                )
            } else {
                stateReducer.onSessionFinished(current, reason)
            }
        }
    }

    /**
     * A recoverable error that arrives while a release result is awaited is treated as the end of
     * the hold.
     */
    internal fun handleAsrError(event: VoiceSessionEvent.AsrError) {
        val awaitingReleaseResult =
            asrRuntimeMachine.state is VoiceAsrRuntimeMachine.State.AwaitingReleaseResult

        if (awaitingReleaseResult && event.recoverable) {
            finalizeReleaseState(consumeReleaseState())
            return
        }

        // Silence with no recognition activity in this attempt shows no card; the machine only
        // records the suppression and the status falls back to the preparing text.
        if (event.kind.shouldSuppressFeedbackForSilence(
                hadRecognitionActivity = asrRuntimeMachine.hadRecognitionActivityInCurrentAttempt
            )
        ) {
            asrRuntimeMachine.suppressSilenceFeedback()
            _uiState.update { current ->
                stateReducer.onAsrError(
                    state = current,
                    recoverable = event.recoverable && !awaitingReleaseResult,
                    recoverableStatusText = text.preparing
                )
            }
            return
        }

        // Waiting-type errors use the ACTIVE tone, which also gives them the 2 s duration; all
        // others are ERROR cards for 3 s. The chosen cooldown is stored in the machine and applied
        // later by unlockAsrSession.
        val feedbackText = appContext.getString(event.kind.messageRes())
        val displayAsWait = event.kind.shouldDisplayAsWaitingState()
        val tone = if (displayAsWait) {
            VoiceStatusCardTone.ACTIVE
        } else {
            VoiceStatusCardTone.ERROR
        }
        val restartCooldownMs = if (event.kind.shouldUseExtendedMicCooldown()) {
            EXTENDED_MIC_RESTART_COOLDOWN_MS
        } else {
            DEFAULT_MIC_RESTART_COOLDOWN_MS
        }
        val runtimeState = asrRuntimeMachine.applyAsrError(event.recoverable, restartCooldownMs)

        _uiState.update { current ->
            stateReducer.onAsrError(
                state = current,
                recoverable = event.recoverable && !awaitingReleaseResult,
                recoverableStatusText = recoverableStatusText(runtimeState)
            )
        }
        showTransientStatus(feedbackText, tone)
    }

    internal fun handleAsrReadyForSpeech() {
        // Any pending recoverable-error card is cleared even when the machine is no longer
        // Listening.
        val runtimeState = asrRuntimeMachine.markReadyForSpeech()
        clearRecoverableAsrErrorIfNeeded()
        if (runtimeState !is VoiceAsrRuntimeMachine.State.Listening) {
            return
        }

        // The status switches to the listening text only while LISTENING with no partial text yet,
        // so recognized words or a status already on screen are not overwritten.
        _uiState.update { current ->
            if (current.micState == VoiceMicState.LISTENING &&
                current.partialText.isBlank()
            ) {
                current.copy(
                    statusText = text.listening,
                    statusEvent = null
                )
            } else {
                current
            }
        }
    }

    /**
     * Pending lines and lines without a price add nothing. For example, a 150 line, a pending 200
     * line and a null-price line total 150.
     */
    private fun calculateTotal(items: List<PreviewCartItem>): BigDecimal {
        var total = BigDecimal.ZERO
        items.forEach { item ->
            if (item.isPending) {
                return@forEach
            }
            total += item.totalPrice ?: BigDecimal.ZERO
        }
        return total
    }

    /**
     * Besides the status, this drops partial text and the closing flag, and clears any transient
     * card first.
     */
    private fun updateStatus(statusText: String, micState: VoiceMicState) {
        clearTransientStatus()
        _uiState.update { current ->
            current.copy(
                micState = micState,
                statusText = statusText,
                statusEvent = null,
                partialText = "",
                isAsrSessionClosing = false
            )
        }
    }

    private fun postEffect(effect: VoiceUiEffect) {
        // The Boolean from tryEmit is ignored; with the DROP_OLDEST buffer it is always true.
        _effects.tryEmit(effect)
    }

    internal fun consumeReleaseState(): VoiceAsrRuntimeMachine.ReleaseState {
        return asrRuntimeMachine.consumeReleaseState()
    }

    /**
     * The machine's recoverable-error flag is cleared for any non-null event, including
     * DraftSubmissionRequested, which shows no card.
     */
    private fun showTransientStatusIfNeeded(statusEvent: VoiceStatus?) {
        if (statusEvent == null) {
            return
        }

        asrRuntimeMachine.clearRecoverableError()

        val tone = when {
            shouldShowTransientError(statusEvent) -> VoiceStatusCardTone.ERROR
            shouldShowTransientNormalStatus(statusEvent) -> VoiceStatusCardTone.NORMAL
            else -> return
        }
        // ProductChoiceRequired keeps the NORMAL tone but stays for 3 s instead of 2 s.
        val durationMs = when (statusEvent) {
            is VoiceStatus.ProductChoiceRequired -> TRANSIENT_ERROR_DURATION_MS
            else -> null
        }
        showTransientStatus(
            text = statusEvent.toDisplayText(appContext),
            tone = tone,
            durationMs = durationMs
        )
    }

    private fun showTransientStatus(
        text: String,
        tone: VoiceStatusCardTone,
        durationMs: Long? = null
    ) {
        val resolvedDurationMs = durationMs ?: if (tone == VoiceStatusCardTone.ERROR) {
            TRANSIENT_ERROR_DURATION_MS
        } else {
            TRANSIENT_FEEDBACK_DURATION_MS
        }

        // The previous reset job is cancelled before the new card is set; otherwise its delay
        // could clear the new card early.
        transientStatusResetJob?.cancel()
        _uiState.update { current ->
            current.showTransientStatus(text, tone)
        }
        // The card clears itself after the delay unless another card or clearTransientStatus
        // cancels this job first.
        transientStatusResetJob = viewModelScope.launch {
            delay(resolvedDurationMs)
            _uiState.update { current ->
                current.clearTransientStatus()
            }
        }
    }

    private fun clearTransientStatus() {
        transientStatusResetJob?.cancel()
        transientStatusResetJob = null
        _uiState.update { current ->
            current.clearTransientStatus()
        }
    }

    /**
     * Only an error still marked pending in the machine clears the card, so unrelated cards
     * survive a ready-for-speech event.
     */
    internal fun clearRecoverableAsrErrorIfNeeded() {
        if (!asrRuntimeMachine.hasPendingRecoverableAsrError) {
            return
        }

        asrRuntimeMachine.clearRecoverableError()
        clearTransientStatus()
    }

    private fun recoverableStatusText(runtimeState: VoiceAsrRuntimeMachine.State): String {
        // The listening text is used only when the machine is Listening and the recognizer has
        // reported it is ready; every other state shows the preparing text.
        return if (runtimeState is VoiceAsrRuntimeMachine.State.Listening && runtimeState.readyForSpeech) {
            text.listening
        } else {
            text.preparing
        }
    }

    /**
     * These three kinds get the red card. ProductNotInCart and CartItemAmbiguous are soft errors,
     * but they fall under normal feedback here.
     */
    private fun shouldShowTransientError(statusEvent: VoiceStatus): Boolean {
        return statusEvent is VoiceStatus.UnknownCommand ||
            statusEvent is VoiceStatus.ProductNotFound ||
            statusEvent is VoiceStatus.TooManyItems
    }

    private fun shouldShowTransientNormalStatus(statusEvent: VoiceStatus): Boolean {
        // Normal feedback covers every status except draft submission and the error kinds.
        return statusEvent != VoiceStatus.DraftSubmissionRequested &&
            !shouldShowTransientError(statusEvent)
    }

    /**
     * Statuses shown as timed cards are not kept in statusEvent, so the line underneath returns to
     * the idle hint.
     */
    private fun restoreNeutralStatusIfNeeded(shouldRestoreNeutralText: Boolean) {
        if (!shouldRestoreNeutralText) {
            return
        }

        _uiState.update { current ->
            current.copy(
                statusText = defaultIdleStatus(),
                statusEvent = null
            )
        }
    }

    /**
     * The branches run in priority order: pending clauses, then auto-submit, then a deferred soft
     * error if the hold produced nothing resolvable, then the plain idle fallback.
     */
    private fun finalizeReleaseState(releaseState: VoiceAsrRuntimeMachine.ReleaseState) {
        val current = _uiState.value
        val autoSubmitAfterRelease = releaseState.submitDraftAfterRelease
        val deferredReleaseStatus = releaseState.deferredReleaseStatus
        // Unresolved clauses keep the suggestion sheet open instead of submitting.
        if (current.pendingClauses.isNotEmpty()) {
            val pendingPresentation = toPendingPresentation(
                pendingClauses = current.pendingClauses,
                isVisible = true
            )
            _uiState.update { state ->
                state.copy(
                    micState = VoiceMicState.IDLE,
                    statusText = if (state.statusEvent == null) defaultIdleStatus() else state.statusText,
                    partialText = "",
                    suggestedProducts = pendingPresentation.suggestedProducts,
                    suggestedProductQuantity = pendingPresentation.suggestedProductQuantity,
                    isSuggestionSheetVisible = pendingPresentation.isSuggestionSheetVisible
                )
            }
            return
        }

        if (autoSubmitAfterRelease) {
            submitDraftOrder(current.cartItems)
            return
        }

        // For example, a hold whose only event was CartItemAmbiguous had no resolvable outcome.
        // CartItemAmbiguous is then stored as statusEvent with empty status text, because it is
        // not an error-card kind.
        if (!releaseState.holdHadResolvableOutcome && deferredReleaseStatus != null) {
            val shouldShowTransientError = shouldShowTransientError(deferredReleaseStatus)
            _uiState.update { state ->
                state.copy(
                    micState = VoiceMicState.IDLE,
                    partialText = "",
                    statusText = "",
                    statusEvent = deferredReleaseStatus.takeUnless { shouldShowTransientError },
                    isSuggestionSheetVisible = false
                )
            }
            // Error kinds are not stored in statusEvent and appear only as the timed card.
            if (shouldShowTransientError) {
                showTransientStatusIfNeeded(deferredReleaseStatus)
            }
            return
        }

        // Progress texts are replaced by the idle hint; any other status text is kept.
        _uiState.update { state ->
            state.copy(
                micState = VoiceMicState.IDLE,
                partialText = "",
                statusText = if (state.statusText.isNotBlank() &&
                    state.statusText != text.processing &&
                    state.statusText != text.listening &&
                    state.statusText != text.preparing
                ) {
                    state.statusText
                } else {
                    defaultIdleStatus()
                },
                isSuggestionSheetVisible = false
            )
        }
    }

    /**
     * Closing the session does not unlock the mic at once; it starts the cooldown the machine
     * holds for this attempt.
     */
    internal fun unlockAsrSession() {
        scheduleRestartCooldown()
    }

    private fun scheduleRestartCooldown() {
        // The cooldown is taken from the machine, so it is the extended value only after an error
        // that asked for it.
        val cooldownMs = asrRuntimeMachine.takePendingRestartCooldownMs()
        restartCooldownJob?.cancel()
        // Clearing isAsrSessionClosing and setting the cooldown flag happen in one update, so no
        // single emitted state has both flags false.
        _uiState.update { current ->
            current.copy(
                isAsrSessionClosing = false,
                isMicRestartCooldown = true
            )
        }
        restartCooldownJob = viewModelScope.launch {
            delay(cooldownMs)
            _uiState.update { current ->
                current.copy(isMicRestartCooldown = false)
            }
        }
    }

    private fun cancelRestartCooldown() {
        // Clearing the flag returns the same state when no cooldown was active.
        restartCooldownJob?.cancel()
        restartCooldownJob = null
        _uiState.update { current ->
            if (!current.isMicRestartCooldown) {
                current
            } else {
                current.copy(isMicRestartCooldown = false)
            }
        }
    }

    private fun dismissPendingSuggestionsIfNeeded() {
        val current = _uiState.value
        // Hiding the sheet while clauses are pending drops every pending line and clause and
        // restores the hint; confirmed lines stay.
        if (current.isSuggestionSheetVisible && current.pendingClauses.isNotEmpty()) {
            applyResultState(
                cartItems = current.cartItems.filter { !it.isPending },
                suggestedProducts = emptyList(),
                suggestedProductQuantity = 1,
                isSuggestionSheetVisible = false,
                pendingClauses = emptyList(),
                statusEvent = null,
                statusTextOverride = defaultIdleStatus()
            )
            return
        }

        // With no pending clauses, hiding only clears the visibility flag.
        _uiState.update { state ->
            if (!state.isSuggestionSheetVisible) {
                state
            } else {
                state.copy(isSuggestionSheetVisible = false)
            }
        }
    }

    private fun keepPendingClausesFor(
        cartItems: List<PreviewCartItem>,
        pendingClauses: List<PendingClause>
    ): List<PendingClause> {
        // For example, cart pendingIds {a} and clauses for a and b keep only the clause for a; an
        // empty cart keeps none.
        val pendingIds = cartItems.mapNotNull { it.pendingId }.toSet()
        return pendingClauses.filter { it.pendingId in pendingIds }
    }

    private fun toPendingPresentation(
        pendingClauses: List<PendingClause>,
        isVisible: Boolean
    ): PendingPresentation {
        // Only the first clause drives the sheet; its candidates become the suggestions and its
        // quantity defaults to 1.
        val activePending = pendingClauses.firstOrNull()
        return PendingPresentation(
            suggestedProducts = activePending?.candidates
                ?.map { toSuggestedProduct(it) }
                .orEmpty(),
            suggestedProductQuantity = activePending?.quantity ?: 1,
            isSuggestionSheetVisible = isVisible && activePending != null
        )
    }

    private fun loadCurrentQuickProducts(): List<VoiceSuggestedProduct> {
        // Quick product ids come from settings and are resolved against the catalog snapshot.
        return catalogRepository.resolveProductsByIds(settingsHelper.voiceQuickProductIds)
    }

    private fun resolvePreferredStatus(
        events: List<VoiceStatus>,
        includeSoftErrors: Boolean
    ): VoiceStatus? {
        // The last non-soft event wins. For example, [ProductNotFound, DraftSubmissionRequested,
        // TooManyItems] gives DraftSubmissionRequested. With only soft errors, the last one is
        // returned when includeSoftErrors is set, otherwise null.
        val strong = events.lastOrNull { !it.isSoftErrorEvent() }
        return when {
            strong != null -> strong
            includeSoftErrors -> events.lastOrNull()
            else -> null
        }
    }

    private fun resolveDeferredReleaseStatus(
        events: List<VoiceStatus>,
        currentStatus: VoiceStatus?
    ): VoiceStatus? {
        // When a live result holds no soft error, the earlier deferred status is kept, so a soft
        // error from one partial result survives until release.
        return events.lastOrNull { it.isSoftErrorEvent() } ?: currentStatus
    }

    // Pending clauses or any non-soft-error event count as a resolvable outcome.
    private fun PreviewOrderCommandHandler.BulkResult.hasResolvableOutcome(): Boolean {
        return pendingClauses.isNotEmpty() || events.any { !it.isSoftErrorEvent() }
    }

    internal fun PreviewOrderCommandHandler.BulkResult.shouldAutoSubmitAfterSessionClose(): Boolean {
        // Auto-submit needs a submission request and no clause still waiting for a product choice.
        return pendingClauses.isEmpty() && events.any { it is VoiceStatus.DraftSubmissionRequested }
    }

    /**
     * Five statuses count as soft errors: UnknownCommand, ProductNotFound, ProductNotInCart,
     * CartItemAmbiguous and TooManyItems.
     */
    private fun VoiceStatus.isSoftErrorEvent(): Boolean {
        return this is VoiceStatus.UnknownCommand ||
            this is VoiceStatus.ProductNotFound ||
            this is VoiceStatus.ProductNotInCart ||
            this is VoiceStatus.CartItemAmbiguous ||
            this is VoiceStatus.TooManyItems
    }

    private fun defaultIdleStatus(): String {
        return text.hint
    }

    private fun toSuggestedProduct(menuItem: MenuItem): VoiceSuggestedProduct {
        return VoiceSuggestedProduct(
            productId = menuItem.id,
            name = menuItem.name,
            measure = menuItem.measure,
            price = menuItem.price,
            imageUrl = menuItem.imageUrl
        )
    }

    private fun PreviewCartItem.toDraftCartItem(): DraftCartItem {
        return DraftCartItem(
            productId = productId,
            name = name,
            quantity = BigDecimal.valueOf(quantity.toLong())
        )
    }

    private fun resetForNewDraft(
        current: VoiceUiState,
        quickProducts: List<VoiceSuggestedProduct>
    ): VoiceUiState {
        // The arguments are positional, so they must follow VoiceUiState's parameter order; adding
        // or reordering its properties changes which field each value lands in.
        return current.copy(
            VoiceMicState.IDLE,
            text.hint,
            null,
            "",
            null,
            "",
            emptyList(),
            quickProducts,
            emptyList(),
            1,
            false,
            emptyList(),
            BigDecimal.ZERO,
            false,
            false,
            false
        )
    }

    /**
     * Holds what the sheet shows for the first pending clause, as derived by
     * toPendingPresentation.
     */
    private data class PendingPresentation(
        val suggestedProducts: List<VoiceSuggestedProduct>,
        val suggestedProductQuantity: Int,
        val isSuggestionSheetVisible: Boolean
    )
}
