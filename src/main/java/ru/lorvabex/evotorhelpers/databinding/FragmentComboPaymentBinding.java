/*
 * Binds the combo payment screen: inflate builds the tree from fragment_combo_payment. bind then
 * collects a button container, a RecyclerView for the payment list and three text views under a
 * ConstraintLayout root. All five children must exist. The holder is created only after every
 * lookup succeeds, and its fields never change afterwards.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class FragmentComboPaymentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final RecyclerView listPayments;

  @NonNull
  public final TextView textToPay;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  private FragmentComboPaymentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull RecyclerView listPayments,
      @NonNull TextView textToPay, @NonNull TextView textView, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.listPayments = listPayments;
    this.textToPay = textToPay;
    this.textView = textView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentComboPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentComboPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Setting attach to false keeps the returned view as the inflated root instead of parent, so
    // bind receives the right view. Attaching is done afterwards, and attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_combo_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentComboPaymentBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // Lookups run in field order, so only the first absent view is reported. If both textView and
    // textView2 are missing, the message names textView.
    missingId: {
      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.listPayments;
      RecyclerView listPayments = ViewBindings.findChildViewById(rootView, id);
      if (listPayments == null) {
        break missingId;
      }

      id = R.id.textToPay;
      TextView textToPay = ViewBindings.findChildViewById(rootView, id);
      if (textToPay == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The root cast is reached only when all five views were found. A root that is not a
      // ConstraintLayout then throws ClassCastException instead of the missing-id error.
      return new FragmentComboPaymentBinding((ConstraintLayout) rootView, buttonContainer,
          listPayments, textToPay, textView, textView2);
    }
    // getResourceName turns the numeric id into its readable resource name for the message. A
    // missing listPayments therefore shows a name ending in id/listPayments rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
