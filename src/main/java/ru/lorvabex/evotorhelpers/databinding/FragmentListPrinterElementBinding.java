/*
 * Turns the layout R.layout.fragment_list_printer_element into typed, final references to its
 * FrameLayout root and six named child views. One of them is this app's own PositionSettingsView.
 * Both inflate overloads build the tree and pass its root to bind. bind looks up the six ids in
 * order and calls the private constructor only when every one is found. Each instance therefore
 * holds only non-null views. The first id that is not found stops the process with a
 * NullPointerException naming it.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;
import ru.lorvabex.evotorhelpers.labelhelpers.views.PositionSettingsView;

/**
 * All fields are final and are set once by the constructor, which only bind can call.
 */
public final class FragmentListPrinterElementBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageViewSample;

  @NonNull
  public final LinearLayout layoutLabelBody;

  @NonNull
  public final LinearLayout layoutMain;

  /**
   * Found by id like the platform views. The lookup's generic return is cast to
   * PositionSettingsView, so a view with this id of a different class would fail that cast.
   */
  @NonNull
  public final PositionSettingsView newPositionSettingsView;

  @NonNull
  public final RecyclerView recyclerViewPrinterElements;

  @NonNull
  public final TextView textHelp;

  private FragmentListPrinterElementBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView imageViewSample, @NonNull LinearLayout layoutLabelBody,
      @NonNull LinearLayout layoutMain, @NonNull PositionSettingsView newPositionSettingsView,
      @NonNull RecyclerView recyclerViewPrinterElements, @NonNull TextView textHelp) {
    this.rootView = rootView;
    this.imageViewSample = imageViewSample;
    this.layoutLabelBody = layoutLabelBody;
    this.layoutMain = layoutMain;
    this.newPositionSettingsView = newPositionSettingsView;
    this.recyclerViewPrinterElements = recyclerViewPrinterElements;
    this.textHelp = textHelp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListPrinterElementBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root is returned detached, without
    // LayoutParams from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListPrinterElementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns the new root rather than the parent.
    // When attachToParent is true, parent must be non-null or the addView call throws.
    View root = inflater.inflate(R.layout.fragment_list_printer_element, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListPrinterElementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this labeled block and falls through to the throw. id still
    // holds the id that failed, so the first missing view in lookup order is the one reported.
    missingId: {
      id = R.id.imageViewSample;
      ImageView imageViewSample = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSample == null) {
        break missingId;
      }

      id = R.id.layoutLabelBody;
      LinearLayout layoutLabelBody = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelBody == null) {
        break missingId;
      }

      id = R.id.layoutMain;
      LinearLayout layoutMain = ViewBindings.findChildViewById(rootView, id);
      if (layoutMain == null) {
        break missingId;
      }

      id = R.id.newPositionSettingsView;
      PositionSettingsView newPositionSettingsView = ViewBindings.findChildViewById(rootView, id);
      if (newPositionSettingsView == null) {
        break missingId;
      }

      id = R.id.recyclerViewPrinterElements;
      RecyclerView recyclerViewPrinterElements = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewPrinterElements == null) {
        break missingId;
      }

      id = R.id.textHelp;
      TextView textHelp = ViewBindings.findChildViewById(rootView, id);
      if (textHelp == null) {
        break missingId;
      }

      // The root is cast to FrameLayout without a check. A root of any other type throws
      // ClassCastException here, after all six children were found.
      return new FragmentListPrinterElementBinding((FrameLayout) rootView, imageViewSample,
          layoutLabelBody, layoutMain, newPositionSettingsView, recyclerViewPrinterElements,
          textHelp);
    }
    // For example, if textHelp is missing, the message ends with
    // ru.lorvabex.evotorhelpers:id/textHelp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
