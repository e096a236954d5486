/*
 * Binds the views of the fragment_voice_order layout to typed fields, so callers reach them
 * without repeated lookups. Either inflate overload inflates the layout and hands its root to
 * bind. bind looks up each required id in a fixed order and passes the two included button layouts
 * to their own binding classes. Any id that is not found ends binding with a NullPointerException
 * naming that id, so a returned instance has every field set. The root itself must be a
 * CoordinatorLayout, because bind casts it to that type.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ru.lorvabex.evotor.restaurant.R;

/**
 * Holds references only and creates no views itself. Its fields are set once in the private
 * constructor, so an instance can be obtained only through inflate or bind.
 */
public final class FragmentVoiceOrderBinding implements ViewBinding {

    /**
     * Kept private and exposed through getRoot, which narrows the return type to CoordinatorLayout
     * so callers need no cast.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final LinearLayout actionBar;

    @NonNull
    public final MaterialButton buttonNewOrder;

    @NonNull
    public final MaterialButton buttonSkipSuggestion;

    @NonNull
    public final MaterialButton buttonVoiceToggle;

    @NonNull
    public final LinearLayout emptyStateContainer;

    /**
     * Wraps the included catalog-button layout in its own binding. The button is reached as
     * includeCatalogButton.buttonCatalog, which is the included root view itself.
     */
    @NonNull
    public final IncludeVoiceOrderCatalogButtonBinding includeCatalogButton;

    /**
     * Same arrangement as includeCatalogButton; the button is includeSubmitButton.buttonSubmit.
     */
    @NonNull
    public final IncludeVoiceOrderSubmitButtonBinding includeSubmitButton;

    @NonNull
    public final LinearLayout layoutProductSheet;

    @NonNull
    public final LinearLayout layoutStatusContent;

    @NonNull
    public final LinearLayout layoutSummary;

    @NonNull
    public final MaterialCardView orderSheetCard;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final LinearLayout quickProductsContainer;

    @NonNull
    public final RecyclerView rvPositions;

    @NonNull
    public final RecyclerView rvProducts;

    @NonNull
    public final RecyclerView rvQuickProducts;

    @NonNull
    public final LinearLayout sharedBottomArea;

    @NonNull
    public final MaterialCardView statusCard;

    /**
     * Declared as plain View, so the layout may use any view class under this id without breaking
     * the binding; the same holds for viewHiddenSettingsHotspot and viewMicHalo.
     */
    @NonNull
    public final View summaryDivider;

    @NonNull
    public final TextView textEmptyComplete;

    @NonNull
    public final TextView textEmptyExample;

    @NonNull
    public final TextView textPartial;

    @NonNull
    public final TextView textPositionsCount;

    @NonNull
    public final TextView textProductSheetSubtitle;

    @NonNull
    public final TextView textProductSheetTitle;

    @NonNull
    public final TextView textScreenTitle;

    @NonNull
    public final TextView textStatus;

    @NonNull
    public final TextView textTotal;

    @NonNull
    public final View viewHiddenSettingsHotspot;

    @NonNull
    public final View viewMicHalo;

    /**
     * Private, so only bind constructs instances, and only after every lookup has succeeded. The
     * argument list at the end of bind must follow this parameter order: many parameters share a
     * type, so a swap would still compile but bind a field to the wrong view.
     */
    private FragmentVoiceOrderBinding(
            @NonNull CoordinatorLayout rootView,
            @NonNull LinearLayout actionBar,
            @NonNull MaterialButton buttonNewOrder,
            @NonNull MaterialButton buttonSkipSuggestion,
            @NonNull MaterialButton buttonVoiceToggle,
            @NonNull LinearLayout emptyStateContainer,
            @NonNull IncludeVoiceOrderCatalogButtonBinding includeCatalogButton,
            @NonNull IncludeVoiceOrderSubmitButtonBinding includeSubmitButton,
            @NonNull LinearLayout layoutProductSheet,
            @NonNull LinearLayout layoutStatusContent,
            @NonNull LinearLayout layoutSummary,
            @NonNull MaterialCardView orderSheetCard,
            @NonNull ProgressBar progressBar,
            @NonNull LinearLayout quickProductsContainer,
            @NonNull RecyclerView rvPositions,
            @NonNull RecyclerView rvProducts,
            @NonNull RecyclerView rvQuickProducts,
            @NonNull LinearLayout sharedBottomArea,
            @NonNull MaterialCardView statusCard,
            @NonNull View summaryDivider,
            @NonNull TextView textEmptyComplete,
            @NonNull TextView textEmptyExample,
            @NonNull TextView textPartial,
            @NonNull TextView textPositionsCount,
            @NonNull TextView textProductSheetSubtitle,
            @NonNull TextView textProductSheetTitle,
            @NonNull TextView textScreenTitle,
            @NonNull TextView textStatus,
            @NonNull TextView textTotal,
            @NonNull View viewHiddenSettingsHotspot,
            @NonNull View viewMicHalo) {
        this.rootView = rootView;
        this.actionBar = actionBar;
        this.buttonNewOrder = buttonNewOrder;
        this.buttonSkipSuggestion = buttonSkipSuggestion;
        this.buttonVoiceToggle = buttonVoiceToggle;
        this.emptyStateContainer = emptyStateContainer;
        this.includeCatalogButton = includeCatalogButton;
        this.includeSubmitButton = includeSubmitButton;
        this.layoutProductSheet = layoutProductSheet;
        this.layoutStatusContent = layoutStatusContent;
        this.layoutSummary = layoutSummary;
        this.orderSheetCard = orderSheetCard;
        this.progressBar = progressBar;
        this.quickProductsContainer = quickProductsContainer;
        this.rvPositions = rvPositions;
        this.rvProducts = rvProducts;
        this.rvQuickProducts = rvQuickProducts;
        this.sharedBottomArea = sharedBottomArea;
        this.statusCard = statusCard;
        this.summaryDivider = summaryDivider;
        this.textEmptyComplete = textEmptyComplete;
        this.textEmptyExample = textEmptyExample;
        this.textPartial = textPartial;
        this.textPositionsCount = textPositionsCount;
        this.textProductSheetSubtitle = textProductSheetSubtitle;
        this.textProductSheetTitle = textProductSheetTitle;
        this.textScreenTitle = textScreenTitle;
        this.textStatus = textStatus;
        this.textTotal = textTotal;
        this.viewHiddenSettingsHotspot = viewHiddenSettingsHotspot;
        this.viewMicHalo = viewMicHalo;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        // Returns the exact view that was passed to bind, narrowed to CoordinatorLayout.
        return rootView;
    }

    @NonNull
    public static FragmentVoiceOrderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout_ attributes produce no layout params. Use
        // the three-argument form when the view will sit in a known container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVoiceOrderBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the root's layout_ attributes yield matching layout params.
        // Attaching is deferred to the explicit addView below, and bind receives the inflated
        // root, not the parent.
        View root = inflater.inflate(R.layout.fragment_voice_order, parent, false);
        // With attachToParent true the parent must be non-null; otherwise addView throws a
        // NullPointerException before any binding happens.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVoiceOrderBinding bind(@NonNull View rootView) {
        // Reassigned before every lookup, so after a failed check it still holds the id that was
        // not found, which the code after the block turns into a name.
        int id;
        // Every failed check breaks out of this labeled block, and the only normal exit is the
        // return at its end, so reaching the code after the block means a view was missing. Checks
        // run in field order, so only the first missing id is reported even when several are
        // absent.
        missingId:
        {
            id = R.id.actionBar;
            LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
            if (actionBar == null) break missingId;

            id = R.id.buttonNewOrder;
            MaterialButton buttonNewOrder = ViewBindings.findChildViewById(rootView, id);
            if (buttonNewOrder == null) break missingId;

            id = R.id.buttonSkipSuggestion;
            MaterialButton buttonSkipSuggestion = ViewBindings.findChildViewById(rootView, id);
            if (buttonSkipSuggestion == null) break missingId;

            id = R.id.buttonVoiceToggle;
            MaterialButton buttonVoiceToggle = ViewBindings.findChildViewById(rootView, id);
            if (buttonVoiceToggle == null) break missingId;

            id = R.id.emptyStateContainer;
            LinearLayout emptyStateContainer = ViewBindings.findChildViewById(rootView, id);
            if (emptyStateContainer == null) break missingId;

            // The included layout is found by its id like any other view, then given to
            // IncludeVoiceOrderCatalogButtonBinding.bind. That method casts the view to
            // MaterialButton, so a view of another class here raises ClassCastException rather
            // than the missing-id error.
            id = R.id.includeCatalogButton;
            View includeCatalogButton = ViewBindings.findChildViewById(rootView, id);
            if (includeCatalogButton == null) break missingId;
            IncludeVoiceOrderCatalogButtonBinding bindingCatalogButton =
                    IncludeVoiceOrderCatalogButtonBinding.bind(includeCatalogButton);

            // Same pattern as the catalog button: found by id, then bound through
            // IncludeVoiceOrderSubmitButtonBinding.bind, which also requires a MaterialButton.
            id = R.id.includeSubmitButton;
            View includeSubmitButton = ViewBindings.findChildViewById(rootView, id);
            if (includeSubmitButton == null) break missingId;
            IncludeVoiceOrderSubmitButtonBinding bindingSubmitButton =
                    IncludeVoiceOrderSubmitButtonBinding.bind(includeSubmitButton);

            id = R.id.layoutProductSheet;
            LinearLayout layoutProductSheet = ViewBindings.findChildViewById(rootView, id);
            if (layoutProductSheet == null) break missingId;

            id = R.id.layoutStatusContent;
            LinearLayout layoutStatusContent = ViewBindings.findChildViewById(rootView, id);
            if (layoutStatusContent == null) break missingId;

            id = R.id.layoutSummary;
            LinearLayout layoutSummary = ViewBindings.findChildViewById(rootView, id);
            if (layoutSummary == null) break missingId;

            id = R.id.orderSheetCard;
            MaterialCardView orderSheetCard = ViewBindings.findChildViewById(rootView, id);
            if (orderSheetCard == null) break missingId;

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId;

            id = R.id.quickProductsContainer;
            LinearLayout quickProductsContainer = ViewBindings.findChildViewById(rootView, id);
            if (quickProductsContainer == null) break missingId;

            id = R.id.rvPositions;
            RecyclerView rvPositions = ViewBindings.findChildViewById(rootView, id);
            if (rvPositions == null) break missingId;

            id = R.id.rvProducts;
            RecyclerView rvProducts = ViewBindings.findChildViewById(rootView, id);
            if (rvProducts == null) break missingId;

            id = R.id.rvQuickProducts;
            RecyclerView rvQuickProducts = ViewBindings.findChildViewById(rootView, id);
            if (rvQuickProducts == null) break missingId;

            id = R.id.sharedBottomArea;
            LinearLayout sharedBottomArea = ViewBindings.findChildViewById(rootView, id);
            if (sharedBottomArea == null) break missingId;

            id = R.id.statusCard;
            MaterialCardView statusCard = ViewBindings.findChildViewById(rootView, id);
            if (statusCard == null) break missingId;

            id = R.id.summaryDivider;
            View summaryDivider = ViewBindings.findChildViewById(rootView, id);
            if (summaryDivider == null) break missingId;

            id = R.id.textEmptyComplete;
            TextView textEmptyComplete = ViewBindings.findChildViewById(rootView, id);
            if (textEmptyComplete == null) break missingId;

            id = R.id.textEmptyExample;
            TextView textEmptyExample = ViewBindings.findChildViewById(rootView, id);
            if (textEmptyExample == null) break missingId;

            id = R.id.textPartial;
            TextView textPartial = ViewBindings.findChildViewById(rootView, id);
            if (textPartial == null) break missingId;

            id = R.id.textPositionsCount;
            TextView textPositionsCount = ViewBindings.findChildViewById(rootView, id);
            if (textPositionsCount == null) break missingId;

            id = R.id.textProductSheetSubtitle;
            TextView textProductSheetSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (textProductSheetSubtitle == null) break missingId;

            id = R.id.textProductSheetTitle;
            TextView textProductSheetTitle = ViewBindings.findChildViewById(rootView, id);
            if (textProductSheetTitle == null) break missingId;

            id = R.id.textScreenTitle;
            TextView textScreenTitle = ViewBindings.findChildViewById(rootView, id);
            if (textScreenTitle == null) break missingId;

            id = R.id.textStatus;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) break missingId;

            id = R.id.textTotal;
            TextView textTotal = ViewBindings.findChildViewById(rootView, id);
            if (textTotal == null) break missingId;

            id = R.id.viewHiddenSettingsHotspot;
            View viewHiddenSettingsHotspot = ViewBindings.findChildViewById(rootView, id);
            if (viewHiddenSettingsHotspot == null) break missingId;

            id = R.id.viewMicHalo;
            View viewMicHalo = ViewBindings.findChildViewById(rootView, id);
            if (viewMicHalo == null) break missingId;

            // The cast throws ClassCastException if the inflated root is not a CoordinatorLayout,
            // even when all child views were found.
            return new FragmentVoiceOrderBinding(
                    (CoordinatorLayout) rootView, actionBar, buttonNewOrder,
                    buttonSkipSuggestion, buttonVoiceToggle, emptyStateContainer,
                    bindingCatalogButton, bindingSubmitButton,
                    layoutProductSheet, layoutStatusContent, layoutSummary,
                    orderSheetCard, progressBar, quickProductsContainer,
                    rvPositions, rvProducts, rvQuickProducts,
                    sharedBottomArea, statusCard, summaryDivider,
                    textEmptyComplete, textEmptyExample, textPartial,
                    textPositionsCount, textProductSheetSubtitle,
                    textProductSheetTitle, textScreenTitle, textStatus,
                    textTotal, viewHiddenSettingsHotspot, viewMicHalo);
        }
        // Example: if every view up to textPartial is found but textPartial is not, id holds
        // R.id.textPartial here. getResourceName then yields a name of the form
        // package:id/textPartial for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here instead of returning null means callers never receive a partly bound
        // object.
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
