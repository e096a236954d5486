/*
 * Turns the layout R.layout.fragment_fixed_layout_settings into an object holding a typed, final
 * reference to each of its named controls, so callers can reach them without their own
 * findViewById calls. Both inflate overloads build the view tree from that layout and pass its
 * root to bind. bind looks up all 29 child views by id in a fixed order, then creates the instance
 * through the private constructor. An instance exists only when every lookup succeeded; the first
 * id that is not found stops the process with a NullPointerException naming it. Apart from these
 * references the object holds no state and does no work.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

/**
 * Holds one reference per required view plus the root. All fields are final, so the references
 * stay fixed to the view tree given to bind for the life of the object.
 */
public final class FragmentFixedLayoutSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed LinearLayout because bind casts the
   * root to that type before building the object.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field and every other public view field below is non-null by construction, because bind
   * calls the constructor only after each lookup has returned a view. Callers can use them without
   * null checks.
   */
  @NonNull
  public final CheckBox checkBarcodeAllow2D;

  @NonNull
  public final CheckBox checkBarcodeWidthAuto;

  @NonNull
  public final CheckBox checkBoxBarcodeReadable;

  @NonNull
  public final CheckBox checkBoxNameSizeAuto;

  @NonNull
  public final CheckBox checkBoxNoPrintPenny;

  @NonNull
  public final CheckBox checkBoxPriceSizeAuto;

  @NonNull
  public final CheckBox checkBoxPrintBarcode;

  @NonNull
  public final CheckBox checkBoxPrintCode;

  @NonNull
  public final CheckBox checkBoxPrintDate;

  @NonNull
  public final CheckBox checkBoxPrintFooter;

  @NonNull
  public final CheckBox checkBoxPrintPrice;

  @NonNull
  public final CheckBox checkBoxPrintRubSymbol;

  @NonNull
  public final CheckBox checkBoxPrintStore;

  @NonNull
  public final CheckBox checkPrintDescription;

  @NonNull
  public final CheckBox checkPrintMeasureName;

  @NonNull
  public final EditText editBarcodeWidth;

  @NonNull
  public final EditText editTextBarcodeHeight;

  @NonNull
  public final EditText editTextFooter;

  @NonNull
  public final EditText editTextNameSize;

  @NonNull
  public final EditText editTextPriceSize;

  @NonNull
  public final EditText editTextStoreName;

  @NonNull
  public final ImageView imageSample;

  @NonNull
  public final LinearLayout layoutBarcode;

  @NonNull
  public final LinearLayout layoutFields;

  @NonNull
  public final LinearLayout layoutFonts;

  /**
   * The radio group and the two radio buttons after it are separate references, each found by its
   * own id. Holding the group does not give access to the buttons.
   */
  @NonNull
  public final RadioGroup radioGroupType;

  @NonNull
  public final RadioButton radioLabel;

  @NonNull
  public final RadioButton radioPrice;

  @NonNull
  public final Spinner spinnerBarcodePreferable2D;

  /**
   * Private, so bind is the only way to get an instance. That keeps the rule that every argument
   * was found in the tree. The parameters are stored in the same order they are declared.
   */
  private FragmentFixedLayoutSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkBarcodeAllow2D, @NonNull CheckBox checkBarcodeWidthAuto,
      @NonNull CheckBox checkBoxBarcodeReadable, @NonNull CheckBox checkBoxNameSizeAuto,
      @NonNull CheckBox checkBoxNoPrintPenny, @NonNull CheckBox checkBoxPriceSizeAuto,
      @NonNull CheckBox checkBoxPrintBarcode, @NonNull CheckBox checkBoxPrintCode,
      @NonNull CheckBox checkBoxPrintDate, @NonNull CheckBox checkBoxPrintFooter,
      @NonNull CheckBox checkBoxPrintPrice, @NonNull CheckBox checkBoxPrintRubSymbol,
      @NonNull CheckBox checkBoxPrintStore, @NonNull CheckBox checkPrintDescription,
      @NonNull CheckBox checkPrintMeasureName, @NonNull EditText editBarcodeWidth,
      @NonNull EditText editTextBarcodeHeight, @NonNull EditText editTextFooter,
      @NonNull EditText editTextNameSize, @NonNull EditText editTextPriceSize,
      @NonNull EditText editTextStoreName, @NonNull ImageView imageSample,
      @NonNull LinearLayout layoutBarcode, @NonNull LinearLayout layoutFields,
      @NonNull LinearLayout layoutFonts, @NonNull RadioGroup radioGroupType,
      @NonNull RadioButton radioLabel, @NonNull RadioButton radioPrice,
      @NonNull Spinner spinnerBarcodePreferable2D) {
    this.rootView = rootView;
    this.checkBarcodeAllow2D = checkBarcodeAllow2D;
    this.checkBarcodeWidthAuto = checkBarcodeWidthAuto;
    this.checkBoxBarcodeReadable = checkBoxBarcodeReadable;
    this.checkBoxNameSizeAuto = checkBoxNameSizeAuto;
    this.checkBoxNoPrintPenny = checkBoxNoPrintPenny;
    this.checkBoxPriceSizeAuto = checkBoxPriceSizeAuto;
    this.checkBoxPrintBarcode = checkBoxPrintBarcode;
    this.checkBoxPrintCode = checkBoxPrintCode;
    this.checkBoxPrintDate = checkBoxPrintDate;
    this.checkBoxPrintFooter = checkBoxPrintFooter;
    this.checkBoxPrintPrice = checkBoxPrintPrice;
    this.checkBoxPrintRubSymbol = checkBoxPrintRubSymbol;
    this.checkBoxPrintStore = checkBoxPrintStore;
    this.checkPrintDescription = checkPrintDescription;
    this.checkPrintMeasureName = checkPrintMeasureName;
    this.editBarcodeWidth = editBarcodeWidth;
    this.editTextBarcodeHeight = editTextBarcodeHeight;
    this.editTextFooter = editTextFooter;
    this.editTextNameSize = editTextNameSize;
    this.editTextPriceSize = editTextPriceSize;
    this.editTextStoreName = editTextStoreName;
    this.imageSample = imageSample;
    this.layoutBarcode = layoutBarcode;
    this.layoutFields = layoutFields;
    this.layoutFonts = layoutFonts;
    this.radioGroupType = radioGroupType;
    this.radioLabel = radioLabel;
    this.radioPrice = radioPrice;
    this.spinnerBarcodePreferable2D = spinnerBarcodePreferable2D;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view given to bind, with no copy and no new lookup.
    return rootView;
  }

  @NonNull
  public static FragmentFixedLayoutSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the tree comes back detached. Because the inflater has no
    // parent, the layout attributes of the top-level element are not turned into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFixedLayoutSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, even when the caller asks to attach. With attach true the
    // inflater returns the parent instead of the new root, and bind would then search the wrong
    // view.
    View root = inflater.inflate(R.layout.fragment_fixed_layout_settings, parent, false);
    // When attachToParent is true, parent must be non-null, or the addView call below throws.
    // Passing a parent with attach false only lets the inflater create matching LayoutParams for
    // the root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts an already inflated tree, which must be rooted at a LinearLayout that contains all 29
   * ids. Nothing is cached, so each call repeats every lookup and returns a new object.
   */
  @NonNull
  public static FragmentFixedLayoutSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this labeled block, which skips the return at its end and
    // falls through to the throw below. Reaching the return means every view was found.
    missingId: {
      // id is declared outside the block and set before each lookup. After a break it still holds
      // the id that failed, so the message names that view and not a later one.
      id = R.id.checkBarcodeAllow2D;
      // ViewBindings.findChildViewById returns null when the id is not found, and the check below
      // turns that null into a break. The lookup is generic, so the declared local type decides
      // the cast.
      CheckBox checkBarcodeAllow2D = ViewBindings.findChildViewById(rootView, id);
      if (checkBarcodeAllow2D == null) {
        break missingId;
      }

      id = R.id.checkBarcodeWidthAuto;
      CheckBox checkBarcodeWidthAuto = ViewBindings.findChildViewById(rootView, id);
      if (checkBarcodeWidthAuto == null) {
        break missingId;
      }

      id = R.id.checkBoxBarcodeReadable;
      CheckBox checkBoxBarcodeReadable = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxBarcodeReadable == null) {
        break missingId;
      }

      id = R.id.checkBoxNameSizeAuto;
      CheckBox checkBoxNameSizeAuto = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxNameSizeAuto == null) {
        break missingId;
      }

      id = R.id.checkBoxNoPrintPenny;
      CheckBox checkBoxNoPrintPenny = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxNoPrintPenny == null) {
        break missingId;
      }

      id = R.id.checkBoxPriceSizeAuto;
      CheckBox checkBoxPriceSizeAuto = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPriceSizeAuto == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintBarcode;
      CheckBox checkBoxPrintBarcode = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintBarcode == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintCode;
      CheckBox checkBoxPrintCode = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintCode == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintDate;
      CheckBox checkBoxPrintDate = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintDate == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintFooter;
      CheckBox checkBoxPrintFooter = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintFooter == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintPrice;
      CheckBox checkBoxPrintPrice = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintPrice == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintRubSymbol;
      CheckBox checkBoxPrintRubSymbol = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintRubSymbol == null) {
        break missingId;
      }

      id = R.id.checkBoxPrintStore;
      CheckBox checkBoxPrintStore = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxPrintStore == null) {
        break missingId;
      }

      id = R.id.checkPrintDescription;
      CheckBox checkPrintDescription = ViewBindings.findChildViewById(rootView, id);
      if (checkPrintDescription == null) {
        break missingId;
      }

      id = R.id.checkPrintMeasureName;
      CheckBox checkPrintMeasureName = ViewBindings.findChildViewById(rootView, id);
      if (checkPrintMeasureName == null) {
        break missingId;
      }

      id = R.id.editBarcodeWidth;
      EditText editBarcodeWidth = ViewBindings.findChildViewById(rootView, id);
      if (editBarcodeWidth == null) {
        break missingId;
      }

      id = R.id.editTextBarcodeHeight;
      EditText editTextBarcodeHeight = ViewBindings.findChildViewById(rootView, id);
      if (editTextBarcodeHeight == null) {
        break missingId;
      }

      id = R.id.editTextFooter;
      EditText editTextFooter = ViewBindings.findChildViewById(rootView, id);
      if (editTextFooter == null) {
        break missingId;
      }

      id = R.id.editTextNameSize;
      EditText editTextNameSize = ViewBindings.findChildViewById(rootView, id);
      if (editTextNameSize == null) {
        break missingId;
      }

      id = R.id.editTextPriceSize;
      EditText editTextPriceSize = ViewBindings.findChildViewById(rootView, id);
      if (editTextPriceSize == null) {
        break missingId;
      }

      id = R.id.editTextStoreName;
      EditText editTextStoreName = ViewBindings.findChildViewById(rootView, id);
      if (editTextStoreName == null) {
        break missingId;
      }

      id = R.id.imageSample;
      ImageView imageSample = ViewBindings.findChildViewById(rootView, id);
      if (imageSample == null) {
        break missingId;
      }

      id = R.id.layoutBarcode;
      LinearLayout layoutBarcode = ViewBindings.findChildViewById(rootView, id);
      if (layoutBarcode == null) {
        break missingId;
      }

      id = R.id.layoutFields;
      LinearLayout layoutFields = ViewBindings.findChildViewById(rootView, id);
      if (layoutFields == null) {
        break missingId;
      }

      id = R.id.layoutFonts;
      LinearLayout layoutFonts = ViewBindings.findChildViewById(rootView, id);
      if (layoutFonts == null) {
        break missingId;
      }

      id = R.id.radioGroupType;
      RadioGroup radioGroupType = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupType == null) {
        break missingId;
      }

      id = R.id.radioLabel;
      RadioButton radioLabel = ViewBindings.findChildViewById(rootView, id);
      if (radioLabel == null) {
        break missingId;
      }

      id = R.id.radioPrice;
      RadioButton radioPrice = ViewBindings.findChildViewById(rootView, id);
      if (radioPrice == null) {
        break missingId;
      }

      id = R.id.spinnerBarcodePreferable2D;
      Spinner spinnerBarcodePreferable2D = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBarcodePreferable2D == null) {
        break missingId;
      }

      // The root is cast without a check. If the root is any type other than LinearLayout, this
      // throws ClassCastException even after every child was found.
      return new FragmentFixedLayoutSettingsBinding((LinearLayout) rootView, checkBarcodeAllow2D,
          checkBarcodeWidthAuto, checkBoxBarcodeReadable, checkBoxNameSizeAuto,
          checkBoxNoPrintPenny, checkBoxPriceSizeAuto, checkBoxPrintBarcode, checkBoxPrintCode,
          checkBoxPrintDate, checkBoxPrintFooter, checkBoxPrintPrice, checkBoxPrintRubSymbol,
          checkBoxPrintStore, checkPrintDescription, checkPrintMeasureName, editBarcodeWidth,
          editTextBarcodeHeight, editTextFooter, editTextNameSize, editTextPriceSize,
          editTextStoreName, imageSample, layoutBarcode, layoutFields, layoutFonts,
          radioGroupType, radioLabel, radioPrice, spinnerBarcodePreferable2D);
    }
    // getResourceName gives the full package:type/entry form. For example, if imageSample is
    // missing, the message ends with ru.lorvabex.evotorhelpers:id/imageSample.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so no caller has to declare it. It appears where inflate or bind is
    // called and reports only the first missing id in lookup order, even if others are also
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
