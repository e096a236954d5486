/*
 * Keeps direct references to the views of the item_printer_element layout: a LinearLayout root
 * holding two ImageButtons and a TextView. Both inflate overloads build the layout and pass its
 * root to bind. bind looks up each child by id and either returns a filled binding or throws,
 * naming the first id it could not find. The constructor is private, so a binding is only obtained
 * through inflate or bind, and every field is fixed from then on.
 */
package ru.lorvabex.evotorhelpers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorvabex.evotorhelpers.R;

public final class ItemPrinterElementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton imageButtonDelete;

  @NonNull
  public final ImageButton imageButtonEdit;

  @NonNull
  public final TextView textViewElementName;

  private ItemPrinterElementBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton imageButtonDelete, @NonNull ImageButton imageButtonEdit,
      @NonNull TextView textViewElementName) {
    this.rootView = rootView;
    this.imageButtonDelete = imageButtonDelete;
    this.imageButtonEdit = imageButtonEdit;
    this.textViewElementName = textViewElementName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrinterElementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrinterElementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout params from parent without
    // attaching the view; attaching happens below only when asked, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.item_printer_element, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrinterElementBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so breaking out of this labeled block leaves id naming
    // the first view that was not found; the order is delete button, edit button, then name text.
    missingId: {
      id = R.id.imageButtonDelete;
      ImageButton imageButtonDelete = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDelete == null) {
        break missingId;
      }

      id = R.id.imageButtonEdit;
      ImageButton imageButtonEdit = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonEdit == null) {
        break missingId;
      }

      id = R.id.textViewElementName;
      TextView textViewElementName = ViewBindings.findChildViewById(rootView, id);
      if (textViewElementName == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type throws
      // ClassCastException here, not the NullPointerException below.
      return new ItemPrinterElementBinding((LinearLayout) rootView, imageButtonDelete,
          imageButtonEdit, textViewElementName);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
