/*
 * Binds activity_self_layout, whose DrawerLayout root holds an included app bar layout and a
 * NavigationView. bind finds the app bar and binds it through AppBarSelfLayoutBinding.bind. It
 * then takes the root itself as drawerLayout and finds nav_view. A NullPointerException naming the
 * first missing id is thrown if a lookup fails.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import ru.lorvabex.evotorhelpers.R;

public final class ActivitySelfLayoutBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarSelfLayoutBinding appBarSelfLayout;

  /**
   * Same object as the root, exposed under its own field name.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navView;

  private ActivitySelfLayoutBinding(@NonNull DrawerLayout rootView,
      @NonNull AppBarSelfLayoutBinding appBarSelfLayout, @NonNull DrawerLayout drawerLayout,
      @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.appBarSelfLayout = appBarSelfLayout;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelfLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelfLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and attached below only when requested, so bind gets the drawer root.
    View root = inflater.inflate(R.layout.activity_self_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelfLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from this block jumps to the error at the end, with id holding the missing view's
    // id.
    missingId: {
      id = R.id.appBarSelfLayout;
      View appBarSelfLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarSelfLayout == null) {
        break missingId;
      }
      // Exceptions thrown by the nested bind propagate out of this method.
      AppBarSelfLayoutBinding binding_appBarSelfLayout = AppBarSelfLayoutBinding.bind(appBarSelfLayout);

      // No lookup here: the root is reused as the drawer, so it must be a DrawerLayout or the cast
      // fails.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new ActivitySelfLayoutBinding((DrawerLayout) rootView, binding_appBarSelfLayout,
          drawerLayout, navView);
    }
    // Reached only after a failed lookup; the id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
