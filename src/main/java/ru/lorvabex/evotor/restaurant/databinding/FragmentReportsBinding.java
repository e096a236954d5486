/*
 * Gives typed access to six views of the fragment_reports layout, whose root is a LinearLayout.
 * The inflate methods build the view tree and then call bind, and bind can also be used on a root
 * that is already inflated. bind finds the children by id in declaration order and builds the
 * binding only when all six are present, so every public field is non-null once an instance
 * exists.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentReportsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final CheckBox cbDangerousOnly;

  @NonNull
  public final RecyclerView rvActions;

  @NonNull
  public final TextView tvDateFrom;

  @NonNull
  public final TextView tvDateTo;

  @NonNull
  public final TextView tvOrdersCount;

  /**
   * Reached only from bind, which has already checked each argument against null.
   */
  private FragmentReportsBinding(@NonNull LinearLayout rootView, @NonNull Button btnReset,
      @NonNull CheckBox cbDangerousOnly, @NonNull RecyclerView rvActions,
      @NonNull TextView tvDateFrom, @NonNull TextView tvDateTo, @NonNull TextView tvOrdersCount) {
    this.rootView = rootView;
    this.btnReset = btnReset;
    this.cbDangerousOnly = cbDangerousOnly;
    this.rvActions = rvActions;
    this.tvDateFrom = tvDateFrom;
    this.tvDateTo = tvDateTo;
    this.tvOrdersCount = tvOrdersCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it; parent
   * is still given to the inflater so the root's layout parameters suit that container.
   */
  @NonNull
  public static FragmentReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_reports, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The attach, if any, happens before bind, so a missing view throws only after the root is in
    // the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentReportsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block with id left at that view's id. For example, if
    // btn_reset and cb_dangerous_only are found but rv_actions is not, the error names rv_actions
    // and the three text views are never looked up.
    missingId: {
      id = R.id.btn_reset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.cb_dangerous_only;
      CheckBox cbDangerousOnly = ViewBindings.findChildViewById(rootView, id);
      if (cbDangerousOnly == null) {
        break missingId;
      }

      id = R.id.rv_actions;
      RecyclerView rvActions = ViewBindings.findChildViewById(rootView, id);
      if (rvActions == null) {
        break missingId;
      }

      id = R.id.tv_date_from;
      TextView tvDateFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvDateFrom == null) {
        break missingId;
      }

      id = R.id.tv_date_to;
      TextView tvDateTo = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTo == null) {
        break missingId;
      }

      id = R.id.tv_orders_count;
      TextView tvOrdersCount = ViewBindings.findChildViewById(rootView, id);
      if (tvOrdersCount == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new FragmentReportsBinding((LinearLayout) rootView, btnReset, cbDangerousOnly,
          rvActions, tvDateFrom, tvDateTo, tvOrdersCount);
    }
    // Converts the id of the failed lookup into its resource name so the message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
