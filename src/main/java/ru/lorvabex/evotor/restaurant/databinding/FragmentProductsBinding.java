/*
 * Gives typed access to five views of the fragment_products layout, whose root is a LinearLayout.
 * The inflate methods build the view tree and pass it to bind, which finds each child by id and
 * constructs the binding only when all five exist. Otherwise bind throws a NullPointerException
 * naming the first missing id.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentProductsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final EditText etFilter;

  @NonNull
  public final ImageView ivHome;

  @NonNull
  public final RecyclerView rvProducts;

  @NonNull
  public final LinearLayout toolbar;

  /**
   * Called only by bind, after every lookup has returned a non-null view.
   */
  private FragmentProductsBinding(@NonNull LinearLayout rootView, @NonNull Button btnNext,
      @NonNull EditText etFilter, @NonNull ImageView ivHome, @NonNull RecyclerView rvProducts,
      @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.etFilter = etFilter;
    this.ivHome = ivHome;
    this.rvProducts = rvProducts;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProductsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it; parent is
   * still passed to the inflater so the root gets layout parameters for that container.
   */
  @NonNull
  public static FragmentProductsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_products, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still set to that view's id, so the error names it.
    // Lookups run in field order: with both et_filter and rv_products missing, only et_filter is
    // reported.
    missingId: {
      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.et_filter;
      EditText etFilter = ViewBindings.findChildViewById(rootView, id);
      if (etFilter == null) {
        break missingId;
      }

      id = R.id.iv_home;
      ImageView ivHome = ViewBindings.findChildViewById(rootView, id);
      if (ivHome == null) {
        break missingId;
      }

      id = R.id.rv_products;
      RecyclerView rvProducts = ViewBindings.findChildViewById(rootView, id);
      if (rvProducts == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new FragmentProductsBinding((LinearLayout) rootView, btnNext, etFilter, ivHome,
          rvProducts, toolbar);
    }
    // Looks up the resource name for the id of the failed lookup, so the message names the missing
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
