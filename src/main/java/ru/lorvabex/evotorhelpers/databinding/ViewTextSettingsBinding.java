/*
 * Wraps the view_text_settings layout so callers reach its 18 child widgets through typed final
 * fields instead of repeated findViewById calls. Both inflate overloads inflate the layout and
 * pass its root to bind. bind looks up each child by id in a fixed order and builds the binding
 * only when every lookup succeeds. Otherwise it throws, naming the first id that was not found, so
 * a returned binding never holds a null field.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;
import ru.lorvabex.evotorhelpers.labelhelpers.views.GravitySettingsView;
import ru.lorvabex.evotorhelpers.labelhelpers.views.RadioGroupTextViewTypeface;

public final class ViewTextSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the view it is given to
   * LinearLayout, so a layout whose root is another type fails with ClassCastException before
   * construction.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnRub;

  @NonNull
  public final FrameLayout btnSymbol;

  @NonNull
  public final EditText editCustomFieldTitle;

  @NonNull
  public final EditText editTextFontSize;

  @NonNull
  public final EditText editTextTextValue;

  @NonNull
  public final GravitySettingsView gravitySettings;

  @NonNull
  public final LinearLayout layoutCustomField;

  @NonNull
  public final LinearLayout layoutFastInput;

  @NonNull
  public final LinearLayout layoutTextValue;

  @NonNull
  public final RadioGroup radioGroupCustomFieldType;

  @NonNull
  public final RadioGroupTextViewTypeface radioGroupTextViewTypeFace;

  @NonNull
  public final RadioButton radioTypeDate;

  @NonNull
  public final RadioButton radioTypeText;

  @NonNull
  public final RadioButton radioTypeTime;

  @NonNull
  public final SwitchCompat switchRemoveCents;

  @NonNull
  public final SwitchCompat switchStrikethru;

  @NonNull
  public final TextView textFieldSettings;

  @NonNull
  public final LinearLayout typeCustomField;

  /**
   * Private, so bind is the only way to create an instance, and bind passes views only after each
   * has been checked for null.
   */
  private ViewTextSettingsBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout btnRub,
      @NonNull FrameLayout btnSymbol, @NonNull EditText editCustomFieldTitle,
      @NonNull EditText editTextFontSize, @NonNull EditText editTextTextValue,
      @NonNull GravitySettingsView gravitySettings, @NonNull LinearLayout layoutCustomField,
      @NonNull LinearLayout layoutFastInput, @NonNull LinearLayout layoutTextValue,
      @NonNull RadioGroup radioGroupCustomFieldType,
      @NonNull RadioGroupTextViewTypeface radioGroupTextViewTypeFace,
      @NonNull RadioButton radioTypeDate, @NonNull RadioButton radioTypeText,
      @NonNull RadioButton radioTypeTime, @NonNull SwitchCompat switchRemoveCents,
      @NonNull SwitchCompat switchStrikethru, @NonNull TextView textFieldSettings,
      @NonNull LinearLayout typeCustomField) {
    this.rootView = rootView;
    this.btnRub = btnRub;
    this.btnSymbol = btnSymbol;
    this.editCustomFieldTitle = editCustomFieldTitle;
    this.editTextFontSize = editTextFontSize;
    this.editTextTextValue = editTextTextValue;
    this.gravitySettings = gravitySettings;
    this.layoutCustomField = layoutCustomField;
    this.layoutFastInput = layoutFastInput;
    this.layoutTextValue = layoutTextValue;
    this.radioGroupCustomFieldType = radioGroupCustomFieldType;
    this.radioGroupTextViewTypeFace = radioGroupTextViewTypeFace;
    this.radioTypeDate = radioTypeDate;
    this.radioTypeText = radioTypeText;
    this.radioTypeTime = radioTypeTime;
    this.switchRemoveCents = switchRemoveCents;
    this.switchStrikethru = switchStrikethru;
    this.textFieldSettings = textFieldSettings;
    this.typeCustomField = typeCustomField;
  }

  /**
   * Returns the same LinearLayout that bind received, for the caller to attach to a hierarchy or
   * set as content.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot resolve the root's layout_ attributes against a container,
   * so they are dropped.
   */
  @NonNull
  public static ViewTextSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets attachToParent false, so the layout params are still built from
   * parent; adding the view is then done by hand. If attachToParent is true and parent is null,
   * addView throws NullPointerException.
   */
  @NonNull
  public static ViewTextSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_text_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTextSettingsBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it still holds the id of the view that was not
    // found.
    int id;
    // Any missing child breaks out of this labeled block, skipping the constructor and falling
    // through to the throw. If several views are missing, only the one looked up first is
    // reported.
    missingId: {
      id = R.id.btnRub;
      // Yields null when no view with this id exists under rootView; the result is typed by the
      // variable it is assigned to.
      FrameLayout btnRub = ViewBindings.findChildViewById(rootView, id);
      if (btnRub == null) {
        break missingId;
      }

      id = R.id.btnSymbol;
      FrameLayout btnSymbol = ViewBindings.findChildViewById(rootView, id);
      if (btnSymbol == null) {
        break missingId;
      }

      id = R.id.editCustomFieldTitle;
      EditText editCustomFieldTitle = ViewBindings.findChildViewById(rootView, id);
      if (editCustomFieldTitle == null) {
        break missingId;
      }

      id = R.id.editTextFontSize;
      EditText editTextFontSize = ViewBindings.findChildViewById(rootView, id);
      if (editTextFontSize == null) {
        break missingId;
      }

      id = R.id.editTextTextValue;
      EditText editTextTextValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextTextValue == null) {
        break missingId;
      }

      id = R.id.gravitySettings;
      GravitySettingsView gravitySettings = ViewBindings.findChildViewById(rootView, id);
      if (gravitySettings == null) {
        break missingId;
      }

      id = R.id.layoutCustomField;
      LinearLayout layoutCustomField = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomField == null) {
        break missingId;
      }

      id = R.id.layoutFastInput;
      LinearLayout layoutFastInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutFastInput == null) {
        break missingId;
      }

      id = R.id.layoutTextValue;
      LinearLayout layoutTextValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextValue == null) {
        break missingId;
      }

      id = R.id.radioGroupCustomFieldType;
      RadioGroup radioGroupCustomFieldType = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupCustomFieldType == null) {
        break missingId;
      }

      id = R.id.radioGroupTextViewTypeFace;
      RadioGroupTextViewTypeface radioGroupTextViewTypeFace = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupTextViewTypeFace == null) {
        break missingId;
      }

      id = R.id.radioTypeDate;
      RadioButton radioTypeDate = ViewBindings.findChildViewById(rootView, id);
      if (radioTypeDate == null) {
        break missingId;
      }

      id = R.id.radioTypeText;
      RadioButton radioTypeText = ViewBindings.findChildViewById(rootView, id);
      if (radioTypeText == null) {
        break missingId;
      }

      id = R.id.radioTypeTime;
      RadioButton radioTypeTime = ViewBindings.findChildViewById(rootView, id);
      if (radioTypeTime == null) {
        break missingId;
      }

      // Three ids are snake_case resource names while their fields are camelCase, so searching the
      // layout for the field name will not find them.
      id = R.id.switch_remove_cents;
      SwitchCompat switchRemoveCents = ViewBindings.findChildViewById(rootView, id);
      if (switchRemoveCents == null) {
        break missingId;
      }

      id = R.id.switch_strikethru;
      SwitchCompat switchStrikethru = ViewBindings.findChildViewById(rootView, id);
      if (switchStrikethru == null) {
        break missingId;
      }

      id = R.id.text_field_settings;
      TextView textFieldSettings = ViewBindings.findChildViewById(rootView, id);
      if (textFieldSettings == null) {
        break missingId;
      }

      id = R.id.typeCustomField;
      LinearLayout typeCustomField = ViewBindings.findChildViewById(rootView, id);
      if (typeCustomField == null) {
        break missingId;
      }

      // Reached only when all 18 lookups returned non-null views.
      return new ViewTextSettingsBinding((LinearLayout) rootView, btnRub, btnSymbol,
          editCustomFieldTitle, editTextFontSize, editTextTextValue, gravitySettings,
          layoutCustomField, layoutFastInput, layoutTextValue, radioGroupCustomFieldType,
          radioGroupTextViewTypeFace, radioTypeDate, radioTypeText, radioTypeTime,
          switchRemoveCents, switchStrikethru, textFieldSettings, typeCustomField);
    }
    // getResourceName gives the full resource name, so a missing switch_strikethru yields a
    // message ending in ":id/switch_strikethru". Throwing here, instead of returning null, keeps
    // the @NonNull contract of bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
