/*
 * Binds the voice settings layout, exposing thirteen named views under a ConstraintLayout root as
 * public final fields: five MaterialButtons, a NestedScrollView, a MaterialCardView, a
 * SwitchMaterial and five TextViews. inflate builds the tree from R.layout.activity_voice_settings
 * and passes the root to bind. bind resolves each id in declaration order and either builds the
 * binding or throws an error naming the first missing id. Because lookups reach any depth below
 * the root, containers and the views inside them are bound side by side from the same root.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.lorvabex.evotor.restaurant.R;

public final class ActivityVoiceSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonChangeServer;

  @NonNull
  public final MaterialButton buttonChangeUser;

  @NonNull
  public final MaterialButton buttonClose;

  @NonNull
  public final MaterialButton buttonConfigureMicrophone;

  @NonNull
  public final MaterialButton buttonConfigureProductSynonyms;

  @NonNull
  public final NestedScrollView scrollContent;

  @NonNull
  public final MaterialCardView settingsCard;

  @NonNull
  public final SwitchMaterial switchPreferOfflineRecognition;

  @NonNull
  public final TextView textAdminBadge;

  @NonNull
  public final TextView textCurrentUserValue;

  @NonNull
  public final TextView textMicrophoneDescription;

  @NonNull
  public final TextView textMicrophoneStatus;

  @NonNull
  public final TextView textTitle;

  /**
   * Only stores references; every argument has passed bind's null check, and the root has passed
   * its cast.
   */
  private ActivityVoiceSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonChangeServer, @NonNull MaterialButton buttonChangeUser,
      @NonNull MaterialButton buttonClose, @NonNull MaterialButton buttonConfigureMicrophone,
      @NonNull MaterialButton buttonConfigureProductSynonyms,
      @NonNull NestedScrollView scrollContent, @NonNull MaterialCardView settingsCard,
      @NonNull SwitchMaterial switchPreferOfflineRecognition, @NonNull TextView textAdminBadge,
      @NonNull TextView textCurrentUserValue, @NonNull TextView textMicrophoneDescription,
      @NonNull TextView textMicrophoneStatus, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonChangeServer = buttonChangeServer;
    this.buttonChangeUser = buttonChangeUser;
    this.buttonClose = buttonClose;
    this.buttonConfigureMicrophone = buttonConfigureMicrophone;
    this.buttonConfigureProductSynonyms = buttonConfigureProductSynonyms;
    this.scrollContent = scrollContent;
    this.settingsCard = settingsCard;
    this.switchPreferOfflineRecognition = switchPreferOfflineRecognition;
    this.textAdminBadge = textAdminBadge;
    this.textCurrentUserValue = textCurrentUserValue;
    this.textMicrophoneDescription = textMicrophoneDescription;
    this.textMicrophoneStatus = textMicrophoneStatus;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached even when attachToParent is true, so parent only supplies
    // layout params; addView below then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_voice_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceSettingsBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      // findChildViewById skips the root itself and casts the match to the variable's type; a view
      // with this id but another class throws ClassCastException here, not the missing-view error.
      id = R.id.buttonChangeServer;
      MaterialButton buttonChangeServer = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangeServer == null) {
        break missingId;
      }

      id = R.id.buttonChangeUser;
      MaterialButton buttonChangeUser = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangeUser == null) {
        break missingId;
      }

      id = R.id.buttonClose;
      MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.buttonConfigureMicrophone;
      MaterialButton buttonConfigureMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfigureMicrophone == null) {
        break missingId;
      }

      id = R.id.buttonConfigureProductSynonyms;
      MaterialButton buttonConfigureProductSynonyms = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfigureProductSynonyms == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      // Lookups reach any depth, so this order need not follow nesting; a view inside
      // scrollContent or settingsCard is found from the root the same way as a direct child.
      NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.settingsCard;
      MaterialCardView settingsCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsCard == null) {
        break missingId;
      }

      id = R.id.switchPreferOfflineRecognition;
      // The switch must be a SwitchMaterial; a plain SwitchCompat or Switch with this id fails the
      // cast on assignment.
      SwitchMaterial switchPreferOfflineRecognition = ViewBindings.findChildViewById(rootView, id);
      if (switchPreferOfflineRecognition == null) {
        break missingId;
      }

      id = R.id.textAdminBadge;
      TextView textAdminBadge = ViewBindings.findChildViewById(rootView, id);
      if (textAdminBadge == null) {
        break missingId;
      }

      id = R.id.textCurrentUserValue;
      TextView textCurrentUserValue = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentUserValue == null) {
        break missingId;
      }

      id = R.id.textMicrophoneDescription;
      TextView textMicrophoneDescription = ViewBindings.findChildViewById(rootView, id);
      if (textMicrophoneDescription == null) {
        break missingId;
      }

      id = R.id.textMicrophoneStatus;
      TextView textMicrophoneStatus = ViewBindings.findChildViewById(rootView, id);
      if (textMicrophoneStatus == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast throws ClassCastException if bind was given a root of another
      // type, even after all thirteen lookups succeed.
      return new ActivityVoiceSettingsBinding((ConstraintLayout) rootView, buttonChangeServer,
          buttonChangeUser, buttonClose, buttonConfigureMicrophone, buttonConfigureProductSynonyms,
          scrollContent, settingsCard, switchPreferOfflineRecognition, textAdminBadge,
          textCurrentUserValue, textMicrophoneDescription, textMicrophoneStatus, textTitle);
    }
    // The checks run in declaration order and stop at the first null, so only one id is reported;
    // for example, with both buttonClose and textTitle missing, id still holds R.id.buttonClose,
    // and the message gives its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
