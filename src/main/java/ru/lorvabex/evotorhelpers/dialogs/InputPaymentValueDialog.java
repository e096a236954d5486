/*
 * Dialog that asks for a payment amount no greater than a maximum passed in through fragment
 * arguments. It reports the chosen amount to an optional DialogCallback. The positive button and
 * the keyboard's Done action both validate the input before reporting it. The neutral button,
 * labelled with the remaining amount, reports the maximum unchanged. Button listeners are
 * installed in onStart, so a failed validation leaves the dialog open with an error on the field.
 */
package ru.lorvabex.evotorhelpers.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import ru.lorvabex.evotorhelpers.R;
import ru.lorvabex.helpers.FormatHelper;
import ru.lorvabex.helpers.UIHelperKt;
import ru.lorvabex.helpers.dialogs.BaseDialogFragment;

public class InputPaymentValueDialog extends BaseDialogFragment {

    /**
     * Argument key under which newInstance stores the maximum as a string.
     */
    public static final String ARG_VALUE_MAX = "ARG_VALUE_MAX";
    private BigDecimal valueMax;
    private EditText etValue;
    private DialogCallback callbackListener;

    /**
     * toPlainString avoids exponent notation, and onCreate rebuilds the exact BigDecimal from it.
     * A null valueMax throws NullPointerException here.
     */
    public static InputPaymentValueDialog newInstance(BigDecimal valueMax) {
        InputPaymentValueDialog dialog = new InputPaymentValueDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_VALUE_MAX, valueMax.toPlainString());
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // onCreate runs before onCreateDialog, so valueMax is already set when the neutral button
        // label is built from it.
        this.valueMax = new BigDecimal(bundle.getString(ARG_VALUE_MAX));
    }

    /**
     * The builder was given null listeners. Replacing the click handlers on the created buttons
     * means a press no longer dismisses the dialog automatically: it closes only when a handler
     * calls dismiss.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((AlertDialog)getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        positiveResult();
                    }
                });

        ((AlertDialog)getDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new View.OnClickListener() {
                    // Neutral button reports the full maximum without reading or validating the
                    // text field.
                    @Override
                    public void onClick(View view) {
                        if (callbackListener != null) {
                            callbackListener.callback(valueMax);
                        }
                        hideKeyboard(view);
                        getDialog().dismiss();
                    }
                });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * Hides the keyboard whenever the dialog stops, including after a Cancel press, which has no
     * handler of its own.
     */
    @Override
    public void onStop() {
        UIHelperKt.hideKeyboard(getActivity());
        super.onStop();
    }

    private void positiveResult() {
        // Invalid input leaves the dialog open, with an error already shown on the field.
        if (!inputCheck()) return;

        BigDecimal value = new BigDecimal(etValue.getText().toString());
        if (callbackListener != null) {
            callbackListener.callback(value);
        }

        hideKeyboard(etValue);
        getDialog().dismiss();
    }

    /**
     * Accepts values from 0.01 to valueMax inclusive. With valueMax 150.00, "150" passes because
     * compareTo ignores scale, "150.01" is rejected, and "0.001" is rejected. The emptiness check
     * trims the text but the parse does not, so " 5" reaches the parser and fails there.
     */
    private boolean inputCheck() {
        if (etValue.getText().toString().trim().equals("")) {
            etValue.setError("Поле не может быть пустым");
            etValue.requestFocus();
            return false;
        }

        try {
            BigDecimal value = new BigDecimal(etValue.getText().toString());
            if (value.compareTo(new BigDecimal("0.01")) < 0) {
                etValue.setError("Значение должно быть больше 0");
                etValue.requestFocus();
                return false;
            }
            if (value.compareTo(valueMax) > 0) {
                etValue.setError(String.format("Значение должно быть меньше %s", valueMax.toPlainString()));
                etValue.requestFocus();
                return false;
            }
        } catch (Exception e) {
            etValue.setError(e.getMessage());
            etValue.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_input_value, null);

        etValue = view.findViewById(R.id.et_value);
        etValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action takes the same validated path as the positive button.
                // Other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    positiveResult();
                    return true;
                }
                return false;
            }
        });

        builder.setTitle("Введите сумму платежа");
        builder.setView(view);
        builder.setNegativeButton("Отмена", null);
        // A null listener here only creates the button; onStart attaches the real handler.
        builder.setPositiveButton("К оплате", null);
        builder.setNeutralButton("Остаток: " + FormatHelper.FORMAT_PRICE.format(valueMax) + " ₽", null);

        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown when the dialog window opens, so the amount can
        // be typed immediately.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Optional: without a listener, both buttons still validate and dismiss but report nothing.
     */
    public void setCallbackListener(DialogCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    public interface DialogCallback {
        void callback(BigDecimal value);
    }

}
