/*
 * Gives typed, non-null access to thirteen child views of the fragment_printing_settings layout,
 * whose root is a ScrollView. A caller can start from one of the two inflate methods, which build
 * the view tree and then call bind, or can pass an already inflated root straight to bind. bind
 * looks up each child by id in a fixed order and builds the instance only when every lookup
 * succeeds, so a constructed binding never holds a null field. All fields are final and are set
 * once in the private constructor, and getRoot hands back the root for the caller to place on
 * screen.
 */
package ru.lorvabex.evotor.restaurant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotor.restaurant.R;

public final class FragmentPrintingSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is typed as ScrollView because bind casts
   * the root to that class before constructing the binding.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is the child view that bind found under the matching id; being final,
   * it points at the same view object for the whole life of the binding.
   */
  @NonNull
  public final Button btnOpenDriver;

  @NonNull
  public final Button btnServicePrintSettings;

  @NonNull
  public final Spinner spinnerPrinterCheck;

  @NonNull
  public final Spinner spinnerPrinterPayment;

  @NonNull
  public final Spinner spinnerPrinterService;

  @NonNull
  public final Spinner spinnerServicePrintTemplate;

  @NonNull
  public final SwitchCompat switchAutoServicePrint;

  @NonNull
  public final SwitchCompat switchBigPositions;

  @NonNull
  public final SwitchCompat switchEnableReceiptReprint;

  @NonNull
  public final SwitchCompat switchPrintComment;

  @NonNull
  public final TextView tvBigPositionMessage;

  @NonNull
  public final TextView tvDriverMessage;

  @NonNull
  public final TextView tvServicePrintMessage;

  /**
   * Reachable only from bind, which passes a value here only after it has checked that value
   * against null; the arguments follow the order of the field declarations.
   */
  private FragmentPrintingSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnOpenDriver, @NonNull Button btnServicePrintSettings,
      @NonNull Spinner spinnerPrinterCheck, @NonNull Spinner spinnerPrinterPayment,
      @NonNull Spinner spinnerPrinterService, @NonNull Spinner spinnerServicePrintTemplate,
      @NonNull SwitchCompat switchAutoServicePrint, @NonNull SwitchCompat switchBigPositions,
      @NonNull SwitchCompat switchEnableReceiptReprint, @NonNull SwitchCompat switchPrintComment,
      @NonNull TextView tvBigPositionMessage, @NonNull TextView tvDriverMessage,
      @NonNull TextView tvServicePrintMessage) {
    this.rootView = rootView;
    this.btnOpenDriver = btnOpenDriver;
    this.btnServicePrintSettings = btnServicePrintSettings;
    this.spinnerPrinterCheck = spinnerPrinterCheck;
    this.spinnerPrinterPayment = spinnerPrinterPayment;
    this.spinnerPrinterService = spinnerPrinterService;
    this.spinnerServicePrintTemplate = spinnerServicePrintTemplate;
    this.switchAutoServicePrint = switchAutoServicePrint;
    this.switchBigPositions = switchBigPositions;
    this.switchEnableReceiptReprint = switchEnableReceiptReprint;
    this.switchPrintComment = switchPrintComment;
    this.tvBigPositionMessage = tvBigPositionMessage;
    this.tvDriverMessage = tvDriverMessage;
    this.tvServicePrintMessage = tvServicePrintMessage;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers can use the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the root gets no layout parameters from a container and is left
   * detached.
   */
  @NonNull
  public static FragmentPrintingSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrintingSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters suited to that container, while the
    // false keeps it from attaching; attaching is done by hand below so it follows the caller's
    // flag.
    View root = inflater.inflate(R.layout.fragment_printing_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception comes when the root has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id, and ClassCastException if rootView is
   * not a ScrollView.
   */
  @NonNull
  public static FragmentPrintingSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code after it, with id
    // still holding the id of the lookup that failed. For example, if btn_open_driver is found but
    // btn_service_print_settings is not, the break leaves id at btn_service_print_settings and the
    // message names that resource; later views are not checked.
    missingId: {
      id = ru.lorvabex.evotor.restaurant.android.R.id.btn_open_driver;
      // findChildViewById searches the descendants of rootView for the id and returns null when
      // none matches; the result is typed by the local it is assigned to.
      Button btnOpenDriver = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDriver == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.btn_service_print_settings;
      Button btnServicePrintSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnServicePrintSettings == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.spinner_printer_check;
      Spinner spinnerPrinterCheck = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPrinterCheck == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.spinner_printer_payment;
      Spinner spinnerPrinterPayment = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPrinterPayment == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.spinner_printer_service;
      Spinner spinnerPrinterService = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPrinterService == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.spinner_service_print_template;
      Spinner spinnerServicePrintTemplate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerServicePrintTemplate == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_auto_service_print;
      SwitchCompat switchAutoServicePrint = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoServicePrint == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_big_positions;
      SwitchCompat switchBigPositions = ViewBindings.findChildViewById(rootView, id);
      if (switchBigPositions == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_enable_receipt_reprint;
      SwitchCompat switchEnableReceiptReprint = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableReceiptReprint == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.switch_print_comment;
      SwitchCompat switchPrintComment = ViewBindings.findChildViewById(rootView, id);
      if (switchPrintComment == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.tv_big_position_message;
      TextView tvBigPositionMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvBigPositionMessage == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.tv_driver_message;
      TextView tvDriverMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverMessage == null) {
        break missingId;
      }

      id = ru.lorvabex.evotor.restaurant.android.R.id.tv_service_print_message;
      TextView tvServicePrintMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvServicePrintMessage == null) {
        break missingId;
      }

      // Reached only once all thirteen lookups have succeeded.
      return new FragmentPrintingSettingsBinding((ScrollView) rootView, btnOpenDriver,
          btnServicePrintSettings, spinnerPrinterCheck, spinnerPrinterPayment, spinnerPrinterService,
          spinnerServicePrintTemplate, switchAutoServicePrint, switchBigPositions,
          switchEnableReceiptReprint, switchPrintComment, tvBigPositionMessage, tvDriverMessage,
          tvServicePrintMessage);
    }
    // Turns the numeric id into its resource name, in the "package:type/entry" form, so the
    // message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
