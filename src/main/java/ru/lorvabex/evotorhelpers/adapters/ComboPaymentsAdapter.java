/*
 * Shows payments in a RecyclerView and tracks how much of a receipt is still unpaid. A
 * receipt-total entry, built by makeReceiptTotal with the same app UUID the adapter was created
 * with, sits in one list with the real payments. isReceiptTotal recognises such an entry by that
 * UUID together with the UNKNOWN payment type. getRemainder, isPaid and getPayments all read this
 * one shared list, so a total entry must be added through setData or addPayment before the
 * remainder means anything.
 */
package ru.lorvabex.evotorhelpers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.evotor.framework.component.PaymentPerformer;
import ru.evotor.framework.payment.PaymentSystem;
import ru.evotor.framework.payment.PaymentType;
import ru.evotor.framework.receipt.Payment;
import ru.lorvabex.evotorhelpers.R;
import ru.lorvabex.helpers.FormatHelper;

public class ComboPaymentsAdapter extends RecyclerView.Adapter<ComboPaymentsAdapter.Holder> {

    /**
     * Holds receipt-total entries and real payments together in insertion order; rows are bound in
     * this same order.
     */
    private final ArrayList<Payment> payments = new ArrayList<>();

    /**
     * Marks receipt-total entries; it must match the UUID passed to makeReceiptTotal, otherwise
     * those entries count as ordinary payments and are subtracted.
     */
    private final String appUuid;

    public ComboPaymentsAdapter(String appUuid) {
        this.appUuid = appUuid;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        var v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_combo_payment, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.setData(payments.get(position));
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show up; every row is then redrawn.
     */
    public void setData(List<Payment> payments) {
        this.payments.clear();
        this.payments.addAll(payments);
        notifyDataSetChanged();
    }

    public void addPayment(Payment payment) {
        payments.add(payment);
        // The new item is last, so its position is size minus one.
        notifyItemInserted(payments.size() - 1);
    }

    /**
     * Adds every receipt-total entry and subtracts every other payment. Example: a total of 1000
     * with payments of 600 and 300 gives 100. A further 200 payment gives -100, so overpayment
     * shows as a negative value. An empty list gives zero.
     */
    public BigDecimal getRemainder() {
        var remainder = BigDecimal.ZERO;
        for (Payment payment : payments) {
            if (isReceiptTotal(payment)) {
                remainder = remainder.add(payment.getValue());
            }
            else {
                remainder = remainder.subtract(payment.getValue());
            }
        }

        return remainder;
    }

    public boolean isPaid() {
        // Uses compareTo rather than equals because BigDecimal.equals also compares scale, so 0.00
        // would not equal ZERO.
        return BigDecimal.ZERO.compareTo(getRemainder()) == 0;
    }

    /**
     * Returns a new list of only the real payments, in their original order, with receipt-total
     * entries skipped.
     */
    public ArrayList<Payment> getPayments() {
        var paymentsArray = new ArrayList<Payment>();
        for (Payment payment : payments) {
            if (isReceiptTotal(payment)) {
                continue;
            }
            paymentsArray.add(payment);
        }

        return paymentsArray;
    }

    /**
     * The performer carries the given app UUID and the UNKNOWN payment type, which is exactly what
     * isReceiptTotal checks. The fixed description is the text the row shows, and the random UUID
     * gives each entry its own id.
     */
    public static Payment makeReceiptTotal(String appUuid, BigDecimal total) {
        return new Payment(
                UUID.randomUUID().toString(),
                total,
                null,
                new PaymentPerformer(
                        new PaymentSystem(
                                PaymentType.UNKNOWN,
                                "Итого по чеку",
                                ""
                        ),
                        null,
                        null,
                        appUuid,
                        null
                ),
                null,
                null,
                null
        );
    }

    private boolean isReceiptTotal(Payment payment) {
        // appUuid is the receiver of equals, so a performer with a null app UUID simply yields
        // false.
        return appUuid.equals(payment.getPaymentPerformer().getAppUuid())
                && payment.getPaymentPerformer().getPaymentSystem().getPaymentType() == PaymentType.UNKNOWN;
    }

    public static class Holder extends RecyclerView.ViewHolder {

        private final TextView textPaymentType;
        private final TextView textPaymentValue;

        public Holder(@NonNull View itemView) {
            super(itemView);
            textPaymentType = itemView.findViewById(R.id.textPaymentType);
            textPaymentValue = itemView.findViewById(R.id.textPaymentValue);
        }

        public void setData(Payment payment) {
            // Shows the payment system's user description and the value formatted with the
            // currency symbol.
            textPaymentType.setText(payment.getPaymentPerformer().getPaymentSystem().getUserDescription());
            textPaymentValue.setText(FormatHelper.FORMAT_CURRENCY_SYMBOL.format(payment.getValue()));
        }
    }
}
