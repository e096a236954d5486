/*
 * Renders the voice order screen from a shared session state and forwards cart, suggestion,
 * catalog, submit and microphone actions to the view model. collectUi feeds uiState into render
 * and one-off effects into renderEffect while the view is at least STARTED; render redraws the
 * screen from each state through the status card, checkout button, empty state and suggestion
 * sheet helpers. The microphone button is push-to-talk through a touch listener, with a separate
 * click path for accessibility, and two flags keep the paths from reporting twice. A hidden tap
 * hotspot opens a settings screen, and a successful result restarts the host activity.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatusCardTone
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiState
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotor.restaurant.databinding.FragmentVoiceOrderBinding
import ru.lorvabex.evotor.restaurant.voice.presentation.VoiceSessionViewModel
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PendingClause
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceUiEffect
import ru.lorvabex.evotor.restaurant.voice.presentation.model.toDisplayText
import ru.lorvabex.evotor.restaurant.voice.setup.HiddenSettingsTapDetector
import ru.lorvabex.helpers.LogHelper

/**
 * A normal-tone card showing a status event with no transient text and no saving or closing in
 * progress; with the two predicates below it decides whether renderVoiceStatusCard drops the
 * card's fill and stroke.
 */
private fun VoiceUiState.shouldRenderQuietStatusEvent(
    tone: VoiceStatusCardTone
): Boolean = tone == VoiceStatusCardTone.NORMAL &&
    statusEvent != null &&
    transientStatusText.isBlank() &&
    !isSavingDraft &&
    !isAsrSessionClosing

/**
 * Transient text alone is enough here, whatever statusEvent holds, so when both exist this
 * predicate is true and the event one is false.
 */
private fun VoiceUiState.shouldRenderQuietTransientStatus(
    tone: VoiceStatusCardTone
): Boolean = tone == VoiceStatusCardTone.NORMAL &&
    transientStatusText.isNotBlank() &&
    !isSavingDraft &&
    !isAsrSessionClosing

/**
 * True only when nothing else is shown and statusText equals the idle hint string exactly; any
 * partial text or event blocks it.
 */
private fun VoiceUiState.shouldRenderCenteredIdleHint(
    idleHintText: String,
    tone: VoiceStatusCardTone
): Boolean = tone == VoiceStatusCardTone.NORMAL &&
    statusEvent == null &&
    transientStatusText.isBlank() &&
    partialText.isBlank() &&
    !isSavingDraft &&
    !isAsrSessionClosing &&
    statusText == idleHintText

/**
 * Fragment голосового оформления заказа: отображает состояние ViewModel и передает ей действия
 * пользователя.
 */
class VoiceOrderFragment : Fragment(), VoicePreviewPositionsAdapter.Listener {

    private var _binding: FragmentVoiceOrderBinding? = null
    private val binding get() = checkNotNull(_binding)

    private lateinit var positionsAdapter: VoicePreviewPositionsAdapter
    private lateinit var quickProductsAdapter: VoiceQuickProductsAdapter
    private lateinit var suggestedProductsAdapter: VoiceSuggestedProductsAdapter
    private val viewModel: VoiceSessionViewModel by activityViewModels()
    // Общий ViewModel размещён в Activity.

    private var micGestureActive = false

    /**
     * Set when ACTION_UP calls performClick itself, so the click listener skips that one click
     * instead of also reporting an accessibility click.
     */
    private var suppressNextMicClick = false

    /**
     * Pending id that last forced the sheet open; each new clause expands it once, and hiding the
     * sheet resets this to null.
     */
    private var lastAutoExpandedPendingId: String? = null
    private lateinit var suggestionSheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Reset in onStop and onDestroyView, so a tap sequence cannot span leaving the screen.
     */
    private val hiddenSettingsTapDetector = HiddenSettingsTapDetector()
    /**
     * Registered as a field because result launchers must be registered before the fragment is
     * created; only RESULT_OK restarts the activity.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                restartVoiceOrderActivity()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Layout раздувается здесь, подписки на view выполняются в onViewCreated.
        _binding = FragmentVoiceOrderBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * render uses the lateinit adapters and suggestionSheetBehavior, so they are set up here
     * before collectUi starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHiddenSettingsHotspot()
        setupRecyclerViews()
        setupBottomSheet()
        setupButtons()
        collectUi()
    }

    /**
     * An unfinished press is reported as cancelled first, so the view model never sees a press
     * without a release or cancel.
     */
    override fun onDestroyView() {
        cancelActiveMicGesture()
        hiddenSettingsTapDetector.reset()
        _binding = null
        super.onDestroyView()
    }

    /**
     * Also runs when VoiceOrderActivity caps this fragment at CREATED to show the catalog, so
     * switching screens mid-press cancels the press.
     */
    override fun onStop() {
        cancelActiveMicGesture()
        hiddenSettingsTapDetector.reset()
        super.onStop()
    }

    override fun onIncreaseClicked(productId: String) {
        viewModel.onIncreaseItemClicked(productId)
    }

    override fun onDecreaseClicked(productId: String) {
        viewModel.onDecreaseItemClicked(productId)
    }

    private fun setupRecyclerViews() {
        positionsAdapter = VoicePreviewPositionsAdapter(this)
        binding.rvPositions.layoutManager = LinearLayoutManager(requireContext())
        binding.rvPositions.adapter = positionsAdapter

        quickProductsAdapter = VoiceQuickProductsAdapter { item ->
            viewModel.onSuggestedProductClicked(item.productId)
        }
        binding.rvQuickProducts.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false,
        )
        binding.rvQuickProducts.adapter = quickProductsAdapter

        suggestedProductsAdapter = VoiceSuggestedProductsAdapter { item ->
            viewModel.onSuggestedProductClicked(item.productId)
        }
        binding.rvProducts.layoutManager = LinearLayoutManager(requireContext())
        binding.rvProducts.adapter = suggestedProductsAdapter
    }

    private fun setupBottomSheet() {
        val sheetBehavior = BottomSheetBehavior.from(binding.layoutProductSheet)
        sheetBehavior.peekHeight = resources.getDimensionPixelSize(
            R.dimen.fun_voice_bottom_sheet_peek,
        )
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        suggestionSheetBehavior = sheetBehavior
        // Fires both for a user swipe and for renderSuggestionSheet setting STATE_HIDDEN, so the
        // view model hears false either way; collapsing or expanding is not reported.
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    viewModel.onSuggestionSheetVisibilityChanged(false)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })
    }

    private fun setupButtons() {
        binding.buttonNewOrder.setOnClickListener { viewModel.onNewOrderClicked() }
        binding.includeCatalogButton.root.setOnClickListener { viewModel.onCatalogClicked() }
        binding.includeSubmitButton.root.setOnClickListener { viewModel.onSubmitClicked() }
        binding.buttonSkipSuggestion.setOnClickListener { viewModel.onSkipSuggestionClicked() }

        // Вторичное управление доступности должно работать через обычный TalkBack/клавиатуру, но click от
        // accessibility нельзя смешивать с touch-down push-to-talk состоянием.
        binding.buttonVoiceToggle.setOnClickListener {
            // The flag is consumed by exactly one click, the performClick issued in
            // handleMicrophoneTouch; any other click, such as from TalkBack or a keyboard, reaches
            // the view model.
            if (suppressNextMicClick) {
                suppressNextMicClick = false
            } else {
                viewModel.onMicrophoneAccessibilityClick()
            }
        }
        // Returning true from ACTION_DOWN claims the gesture, so the view's own touch-to-click
        // handling does not run; clicks then come only from performClick or accessibility.
        binding.buttonVoiceToggle.setOnTouchListener { view, event ->
            handleMicrophoneTouch(view, event)
        }
    }

    private fun setupHiddenSettingsHotspot() {
        // Each tap is timestamped, and the detector alone decides from those times whether
        // settings open.
        binding.viewHiddenSettingsHotspot.setOnClickListener {
            observeHiddenSettingsGesture()
        }
    }

    private fun collectUi() {
        // UI рендерится только пока Fragment вошел в STARTED, поэтому StateFlow можно собирать через
        // lifecycle-aware scope и автоматически отписывать при backgrounding.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Two child jobs, so neither endless collector blocks the other; both restart on
                // every return to STARTED, and the state flow then redelivers its current value.
                launch {
                    viewModel.uiState.collect(::render)
                }
                launch {
                    viewModel.effects.collect(::renderEffect)
                }
            }
        }
    }

    /**
     * Runs for every emitted state and writes through binding, which collectUi only reaches while
     * the view is STARTED.
     */
    internal fun render(state: VoiceUiState) {
        // The status event becomes text, empty when there is none, and resolvePrimaryStatusText
        // builds the main line from it and the state.
        binding.textStatus.text = state.resolvePrimaryStatusText(
            state.statusEvent?.toDisplayText(requireContext()).orEmpty(),
        )
        val secondaryText = state.resolveSecondaryText()
        binding.textPartial.text = secondaryText
        binding.textPartial.visibility = if (secondaryText.isBlank()) View.GONE else View.VISIBLE
        binding.progressBar.visibility = if (state.isProgressVisible) View.VISIBLE else View.GONE
        binding.buttonVoiceToggle.isEnabled = state.isMicInteractionEnabled
        binding.includeCatalogButton.root.isEnabled = !state.isSavingDraft
        binding.buttonNewOrder.isEnabled = !state.isSavingDraft
        binding.includeSubmitButton.root.isEnabled = state.canSubmitOrder
        renderCheckoutButton(state.canSubmitOrder)
        positionsAdapter.submitList(state.cartItems)

        // Cart presence drives four containers: with items the new-order button and order sheet
        // show while the empty state and quick products hide, and an empty cart flips all four.
        // Each is written only when its visibility disagrees.
        val hasItems = state.cartItems.isNotEmpty()
        if ((binding.buttonNewOrder.visibility == View.VISIBLE) != hasItems) {
            binding.buttonNewOrder.visibility = if (hasItems) View.VISIBLE else View.GONE
        }
        if ((binding.emptyStateContainer.visibility == View.VISIBLE) == hasItems) {
            binding.emptyStateContainer.visibility = if (hasItems) View.GONE else View.VISIBLE
        }
        if ((binding.quickProductsContainer.visibility == View.VISIBLE) == hasItems) {
            binding.quickProductsContainer.visibility = if (hasItems) View.GONE else View.VISIBLE
        }
        if ((binding.orderSheetCard.visibility == View.VISIBLE) != hasItems) {
            binding.orderSheetCard.visibility = if (hasItems) View.VISIBLE else View.GONE
        }

        binding.textPositionsCount.text = getString(R.string.fun_voice_total_label)
        binding.textTotal.text = state.totalAmount.formatVoicePrice()

        renderVoiceStatusCard(state)
        renderEmptyState(!hasItems, state.quickProducts)
        renderSuggestionSheet(state)
    }

    private fun renderVoiceStatusCard(state: VoiceUiState) {
        val centeredIdleHint = getString(R.string.fun_voice_hint)
        val statusCardTone = state.resolveStatusCardTone()
        val shouldRenderCenteredIdleHint = state.shouldRenderCenteredIdleHint(
            idleHintText = centeredIdleHint,
            tone = statusCardTone,
        )
        val shouldRenderQuietStatusEvent = state.shouldRenderQuietStatusEvent(
            tone = statusCardTone,
        )
        val shouldRenderQuietTransientStatus = state.shouldRenderQuietTransientStatus(
            tone = statusCardTone,
        )
        // Any of the three quiet cases flattens the card: transparent fill and stroke, zero stroke
        // width, no content background and centered text.
        val shouldRenderQuietStatus =
            shouldRenderCenteredIdleHint || shouldRenderQuietStatusEvent || shouldRenderQuietTransientStatus
        val statusAccentColor = ContextCompat.getColor(
            requireContext(),
            when (statusCardTone) {
                VoiceStatusCardTone.NORMAL -> R.color.voice_order_outline
                VoiceStatusCardTone.ACTIVE -> R.color.voice_order_primary_light
                VoiceStatusCardTone.ERROR -> R.color.voice_order_error_stroke
            },
        )
        // NORMAL has no drawable, so a non-quiet normal card shows only the surface color with the
        // outline stroke.
        val statusCardBackground = when (statusCardTone) {
            VoiceStatusCardTone.NORMAL -> null
            VoiceStatusCardTone.ACTIVE -> {
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bg_voice_status_active,
                )
            }
            VoiceStatusCardTone.ERROR -> {
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bg_voice_status_error,
                )
            }
        }
        val statusCardColor = ContextCompat.getColor(
            requireContext(),
            if (shouldRenderQuietStatus) {
                android.R.color.transparent
            } else {
                R.color.voice_order_surface
            },
        )
        val transparentStrokeColor = ContextCompat.getColor(
            requireContext(),
            android.R.color.transparent,
        )

        binding.statusCard.setCardBackgroundColor(statusCardColor)
        binding.statusCard.strokeColor = if (shouldRenderQuietStatus) {
            transparentStrokeColor
        } else {
            statusAccentColor
        }
        binding.statusCard.strokeWidth = if (shouldRenderQuietStatus) {
            0
        } else {
            resources.getDimensionPixelSize(R.dimen.voice_order_status_card_stroke_width)
        }
        binding.layoutStatusContent.background = if (shouldRenderQuietStatus) {
            null
        } else {
            statusCardBackground
        }
        binding.textStatus.gravity =
            if (shouldRenderQuietStatus) Gravity.CENTER_HORIZONTAL else Gravity.START
        // The idle hint has its own style, the other two quiet cases share one, and everything
        // else uses the section title style.
        TextViewCompat.setTextAppearance(
            binding.textStatus,
            if (shouldRenderCenteredIdleHint) {
                R.style.TextAppearance_VoiceOrder_IdleHint
            } else if (shouldRenderQuietStatusEvent || shouldRenderQuietTransientStatus) {
                R.style.TextAppearance_VoiceOrder_QuietStatus
            } else {
                R.style.TextAppearance_VoiceOrder_SectionTitle
            },
        )

        binding.viewMicHalo.alpha = if (statusCardTone == VoiceStatusCardTone.ACTIVE) {
            1f
        } else {
            0.55f
        }
        binding.buttonVoiceToggle.alpha = if (state.isMicInteractionEnabled) 1f else 0.72f
    }

    /**
     * Enabled and disabled looks are painted by hand: tint, text and icon follow canSubmitOrder,
     * which render also uses for isEnabled.
     */
    private fun renderCheckoutButton(canSubmitOrder: Boolean) {
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (canSubmitOrder) R.color.colorWhite else R.color.voice_order_text_disabled,
        )
        val backgroundColor = ContextCompat.getColor(
            requireContext(),
            if (canSubmitOrder) R.color.voice_order_primary else R.color.voice_order_surface_disabled,
        )
        binding.includeSubmitButton.root.backgroundTintList =
            ColorStateList.valueOf(backgroundColor)
        binding.includeSubmitButton.root.setTextColor(textColor)
        binding.includeSubmitButton.root.iconTint = ColorStateList.valueOf(textColor)
    }

    private fun renderSuggestionSheet(state: VoiceUiState) {
        val currentClause = state.pendingClauses.firstOrNull()
        val hasDialog = currentClause != null
        val currentPendingId = currentClause?.pendingId
        // Quantities below 1 count as 1, so the label is the plain add text for 0 or 1 and carries
        // the number from 2 up; quantity 3 gives the quantity label with 3.
        val sheetQuantity = state.suggestedProductQuantity.coerceAtLeast(1)
        val actionText = if (sheetQuantity > 1) {
            getString(R.string.fun_voice_product_sheet_action_add_quantity, sheetQuantity)
        } else {
            getString(R.string.fun_voice_product_sheet_action_add)
        }

        binding.textProductSheetTitle.text = getString(
            if (hasDialog) {
                R.string.fun_voice_product_sheet_clarify_title
            } else {
                R.string.fun_voice_product_sheet_title
            },
        )
        binding.textProductSheetSubtitle.text = buildSubtitle(
            state = state,
            currentClause = currentClause,
        )
        binding.buttonSkipSuggestion.visibility = if (hasDialog) View.VISIBLE else View.GONE

        suggestedProductsAdapter.submit(
            products = state.suggestedProducts,
            label = actionText,
        )

        // Needs both the view model's visibility flag and at least one suggested product; an empty
        // list hides the sheet even when the flag is set.
        val shouldShowSuggestionSheet = state.isSuggestionSheetVisible && state.suggestedProducts.isNotEmpty()
        binding.layoutProductSheet.visibility = if (shouldShowSuggestionSheet) View.VISIBLE else View.GONE

        if (shouldShowSuggestionSheet) {
            // A new clause expands the sheet once; later renders with the same id leave the user's
            // choice alone and only lift a hidden sheet to collapsed. Example: clause A expands,
            // the user collapses, the next render with A changes nothing, and clause B expands
            // again.
            if (hasDialog && currentPendingId != null && currentPendingId != lastAutoExpandedPendingId) {
                suggestionSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                lastAutoExpandedPendingId = currentPendingId
            } else if (suggestionSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                suggestionSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        } else {
            // Clearing the id lets the same clause expand again if it comes back later.
            suggestionSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            lastAutoExpandedPendingId = null
        }
    }

    private fun buildSubtitle(
        state: VoiceUiState,
        currentClause: PendingClause?,
    ): String {
        if (currentClause == null) {
            return getString(R.string.fun_voice_product_sheet_default_subtitle)
        }
        val base = getString(R.string.fun_voice_product_sheet_clarify_subtitle, currentClause.clauseText)
        // With three pending clauses a second line carries the count 3; with one the clarify line
        // stands alone.
        return if (state.pendingClauses.size > 1) {
            base + "\n" + getString(R.string.fun_voice_product_sheet_pending_count, state.pendingClauses.size)
        } else {
            base
        }
    }

    private fun renderEmptyState(
        showIdleEmptyState: Boolean,
        quickProducts: List<VoiceSuggestedProduct>,
    ) {
        // With items in the cart render hides the empty state, so its contents are not refreshed.
        if (!showIdleEmptyState) {
            return
        }

        val firstProduct = quickProducts.getOrNull(0)?.name
        val secondProduct = quickProducts.getOrNull(1)?.name
        // The example sentence needs the names of the first two quick products; with fewer it is
        // hidden.
        binding.textEmptyExample.visibility = if (firstProduct != null && secondProduct != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (firstProduct != null && secondProduct != null) {
            binding.textEmptyExample.text = getString(
                R.string.fun_voice_empty_example_pattern,
                firstProduct,
                secondProduct,
            )
        }

        binding.rvQuickProducts.visibility = if (quickProducts.isNotEmpty()) View.VISIBLE else View.GONE
        quickProductsAdapter.submit(quickProducts)
    }

    internal fun renderEffect(effect: VoiceUiEffect) {
        when (effect) {
            VoiceUiEffect.OpenCatalog -> {
                (activity as? VoiceOrderActivity)?.showCatalog()
            }
            is VoiceUiEffect.ShowAcceptedDialog -> showAcceptedDialog(effect.queueNumber)
            is VoiceUiEffect.ShowToast -> LogHelper.postToastMessage(requireContext(), effect.message)
        }
    }

    private fun showAcceptedDialog(queueNumber: Int?) {
        // Skips while state is saved, where show would throw, and when a dialog with this tag
        // already exists, so repeated effects do not stack dialogs; the tag equals
        // VoiceOrderAcceptedDialogFragment.TAG.
        if (childFragmentManager.isStateSaved ||
            childFragmentManager.findFragmentByTag("VoiceOrderAcceptedDialog") != null
        ) {
            return
        }
        VoiceOrderAcceptedDialogFragment
            .newInstance(queueNumber)
            .show(childFragmentManager, "VoiceOrderAcceptedDialog")
    }

    /**
     * Push-to-talk: DOWN presses, dragging out or CANCEL cancels, UP inside releases.
     * micGestureActive ties MOVE, UP and CANCEL to a DOWN this listener accepted; otherwise they
     * return false.
     */
    private fun handleMicrophoneTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Refusing a DOWN on a disabled button or during an active gesture keeps
                // onMicrophonePressed from being sent twice without a release or cancel between.
                if (!view.isEnabled || micGestureActive) {
                    return false
                }
                micGestureActive = true
                view.isPressed = true
                viewModel.onMicrophonePressed()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!micGestureActive) {
                    return false
                }
                val isInside = isInside(event, view)
                view.isPressed = isInside
                // Leaving the bounds ends the gesture at once; later MOVE and UP return false, and
                // moving back inside does not restart it.
                if (!isInside) {
                    micGestureActive = false
                    viewModel.onMicrophoneCancelled()
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (!micGestureActive) {
                    return false
                }
                micGestureActive = false
                val isInside = isInside(event, view)
                view.isPressed = false
                if (isInside) {
                    // performClick runs the click listener and its accessibility event, and the
                    // flag set first makes the listener skip it, so only onMicrophoneReleased is
                    // reported.
                    suppressNextMicClick = true
                    view.performClick()
                    viewModel.onMicrophoneReleased()
                } else {
                    viewModel.onMicrophoneCancelled()
                }
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                if (micGestureActive) {
                    micGestureActive = false
                    view.isPressed = false
                    viewModel.onMicrophoneCancelled()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reports a cancel only if a press is open, so calls from both onStop and onDestroyView send
     * it at most once.
     */
    private fun cancelActiveMicGesture() {
        if (!micGestureActive) return
        micGestureActive = false
        viewModel.onMicrophoneCancelled()
    }

    private fun observeHiddenSettingsGesture() {
        val shouldOpenSettings = hiddenSettingsTapDetector.registerTap(SystemClock.elapsedRealtime())

        if (shouldOpenSettings) {
            settingsLauncher.launch(Intent(requireContext(), VoiceSettingsActivity::class.java))
        }
    }

    /**
     * Does nothing when the fragment is already detached from its activity.
     */
    private fun restartVoiceOrderActivity() {
        val host = activity ?: return
        VoiceOrderActivity.start(host)
        host.finish()
    }

    private fun isInside(event: MotionEvent, view: View): Boolean {
        // Coordinates are relative to the view and both bounds are inclusive: on a 100 px wide
        // button x = 100 is inside and x = 101 outside.
        return event.x >= 0 && event.y >= 0 && event.x <= view.width && event.y <= view.height
    }
}
