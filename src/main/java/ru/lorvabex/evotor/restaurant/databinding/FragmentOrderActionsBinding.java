/*
 * Wraps the inflated order-actions layout and keeps typed references to its buttons, icons and
 * labels, so callers need no lookups of their own. Both inflate overloads end in bind. bind looks
 * up each required child by id in a fixed order, then either builds the instance through the
 * private constructor or throws, naming the first id it could not find. Every field is final and
 * set once, so an instance reflects the view tree as it was at bind time. getRoot hands back the
 * outer LinearLayout.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentOrderActionsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the passed root to that class, and getRoot returns it
   * with this narrower type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBackToEdit;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button buttonDelivery;

  @NonNull
  public final Button buttonDivide;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivConfirm;

  @NonNull
  public final ImageView ivPayment;

  @NonNull
  public final ImageView ivPreCheck;

  @NonNull
  public final ImageView ivPreCheckRefund;

  /**
   * The only icon here without a matching label field; it is still required, so bind fails if its
   * id is absent.
   */
  @NonNull
  public final ImageView ivServicePrint;

  @NonNull
  public final Button reprintCheck;

  @NonNull
  public final TextView tvCheck;

  @NonNull
  public final TextView tvConfirm;

  @NonNull
  public final TextView tvDone;

  @NonNull
  public final TextView tvPayment;

  @NonNull
  public final TextView tvPreCheck;

  @NonNull
  public final TextView tvPreCheckRefund;

  /**
   * Private so that instances come only from bind, which has already checked every view argument
   * for null; the constructor does no checks of its own.
   */
  private FragmentOrderActionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnBackToEdit, @NonNull Button btnNext, @NonNull Button buttonDelivery,
      @NonNull Button buttonDivide, @NonNull ImageView ivCheck, @NonNull ImageView ivConfirm,
      @NonNull ImageView ivPayment, @NonNull ImageView ivPreCheck,
      @NonNull ImageView ivPreCheckRefund, @NonNull ImageView ivServicePrint,
      @NonNull Button reprintCheck, @NonNull TextView tvCheck, @NonNull TextView tvConfirm,
      @NonNull TextView tvDone, @NonNull TextView tvPayment, @NonNull TextView tvPreCheck,
      @NonNull TextView tvPreCheckRefund) {
    this.rootView = rootView;
    this.btnBackToEdit = btnBackToEdit;
    this.btnNext = btnNext;
    this.buttonDelivery = buttonDelivery;
    this.buttonDivide = buttonDivide;
    this.ivCheck = ivCheck;
    this.ivConfirm = ivConfirm;
    this.ivPayment = ivPayment;
    this.ivPreCheck = ivPreCheck;
    this.ivPreCheckRefund = ivPreCheckRefund;
    this.ivServicePrint = ivServicePrint;
    this.reprintCheck = reprintCheck;
    this.tvCheck = tvCheck;
    this.tvConfirm = tvConfirm;
    this.tvDone = tvDone;
    this.tvPayment = tvPayment;
    this.tvPreCheck = tvPreCheck;
    this.tvPreCheckRefund = tvPreCheckRefund;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params are not resolved against any container
   * until the caller adds getRoot() to one.
   */
  @NonNull
  public static FragmentOrderActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrderActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; passing parent still lets it give the root layout
    // params suited to that parent.
    View root = inflater.inflate(R.layout.fragment_order_actions, parent, false);
    // Attaching is done by hand instead, so parent must be non-null whenever attachToParent is
    // true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any inflated view, not just one made by inflate; the view must be a LinearLayout and
   * must contain every id below among its children.
   */
  @NonNull
  public static FragmentOrderActionsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below, naming its id.
    int id;
    // id is overwritten before each lookup, so when a break leaves the block it still holds the id
    // that failed. For example, if btn_back_to_edit is found but btn_next is not, the block stops
    // at btn_next and the remaining lookups never run.
    missingId: {
      id = R.id.btn_back_to_edit;
      Button btnBackToEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToEdit == null) {
        break missingId;
      }

      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.buttonDelivery;
      Button buttonDelivery = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelivery == null) {
        break missingId;
      }

      id = R.id.buttonDivide;
      Button buttonDivide = ViewBindings.findChildViewById(rootView, id);
      if (buttonDivide == null) {
        break missingId;
      }

      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.iv_confirm;
      ImageView ivConfirm = ViewBindings.findChildViewById(rootView, id);
      if (ivConfirm == null) {
        break missingId;
      }

      id = R.id.iv_payment;
      ImageView ivPayment = ViewBindings.findChildViewById(rootView, id);
      if (ivPayment == null) {
        break missingId;
      }

      id = R.id.iv_pre_check;
      ImageView ivPreCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivPreCheck == null) {
        break missingId;
      }

      id = R.id.iv_pre_check_refund;
      ImageView ivPreCheckRefund = ViewBindings.findChildViewById(rootView, id);
      if (ivPreCheckRefund == null) {
        break missingId;
      }

      id = R.id.iv_service_print;
      ImageView ivServicePrint = ViewBindings.findChildViewById(rootView, id);
      if (ivServicePrint == null) {
        break missingId;
      }

      id = R.id.reprintCheck;
      Button reprintCheck = ViewBindings.findChildViewById(rootView, id);
      if (reprintCheck == null) {
        break missingId;
      }

      id = R.id.tv_check;
      TextView tvCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvCheck == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tv_done;
      TextView tvDone = ViewBindings.findChildViewById(rootView, id);
      if (tvDone == null) {
        break missingId;
      }

      id = R.id.tv_payment;
      TextView tvPayment = ViewBindings.findChildViewById(rootView, id);
      if (tvPayment == null) {
        break missingId;
      }

      id = R.id.tv_pre_check;
      TextView tvPreCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvPreCheck == null) {
        break missingId;
      }

      id = R.id.tv_pre_check_refund;
      TextView tvPreCheckRefund = ViewBindings.findChildViewById(rootView, id);
      if (tvPreCheckRefund == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast throws ClassCastException, not
      // the missing-view exception, if the root is another view type.
      return new FragmentOrderActionsBinding((LinearLayout) rootView, btnBackToEdit, btnNext,
          buttonDelivery, buttonDivide, ivCheck, ivConfirm, ivPayment, ivPreCheck,
          ivPreCheckRefund, ivServicePrint, reprintCheck, tvCheck, tvConfirm, tvDone, tvPayment,
          tvPreCheck, tvPreCheckRefund);
    }
    // getResourceName turns the numeric id into its full resource name in package:type/entry form,
    // so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
