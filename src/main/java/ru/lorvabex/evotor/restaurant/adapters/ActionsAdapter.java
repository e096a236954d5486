/*
 * Shows recorded actions in a RecyclerView list, one row per Action, with an icon chosen by action
 * type, the order number, the user name, a date and a value. Rows come either from a filtered
 * query through ActionsDBHelper in load or from a caller's list in setData, and both replace the
 * whole list. Neither path sorts; reordering by timestamp happens only when changeSortDirection
 * flips the shared ascending flag. Tapping a row passes its Action to the optional click callback.
 * Tapping the date of any row switches the date format for every row.
 */
package ru.lorvabex.evotor.restaurant.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.lorvabex.evotor.restaurant.R;
import ru.lorvabex.evotor.restaurant.data.Action;
import ru.lorvabex.evotor.restaurant.data.ActionsDBHelper;
import ru.lorvabex.evotor.restaurant.helpers.DateFormatHelper;
import ru.lorvabex.evotorhelpers.LogHelper;
import ru.lorvabex.helpers.interfaces.OnRecyclerViewItemClicked;

public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.Holder> {

    private Context context;
    private List<Action> data;
    /**
     * True shows DateFormatHelper.formatSmart and false shows DateFormatHelper.format; the flag is
     * shared by all rows and flipped by tapping any date.
     */
    private boolean easyDate = true;
    /**
     * Starts true, so the first changeSortDirection call sorts newest first.
     */
    private boolean ascending = true;
    private OnRecyclerViewItemClicked onItemClickCallback;

    public ActionsAdapter(Context context, OnRecyclerViewItemClicked onItemClickCallback) {
        this.context = context;
        data = new ArrayList<>();
        this.onItemClickCallback = onItemClickCallback;
    }

    /**
     * The list is cleared before the query, so if the query throws, the exception is shown through
     * LogHelper and the adapter ends up with no rows. Rows keep the order returned by
     * selectFilter.
     */
    public void load(Date dateFrom, Date dateTo, boolean dangerousOnly) {
        data.clear();
        ActionsDBHelper helper = ActionsDBHelper.getInstance(context);
        // The try-with-resources closes this database handle once the query returns.
        try (SQLiteDatabase database = helper.getWritableDatabase()) {
            data.addAll(Action.selectFilter(database, dateFrom, dateTo, dangerousOnly));

        } catch (Exception e) {
            LogHelper.INSTANCE.showException(context, e);
        }

        notifyDataSetChanged();
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter.
     */
    public void setData(List<Action> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Flips the direction and then re-sorts. Starting from the initial true, the first call sorts
     * descending and the second sorts ascending again.
     */
    public void changeSortDirection() {
        ascending = !ascending;
        sort();
    }

    /**
     * Returns 0 for two actions with the same timestamp, so the stable sort keeps their
     * relative order.
     */
    private static final Comparator<Action> DATE_ASC_COMP = new Comparator<Action>() {
        @Override
        public int compare(Action o1, Action o2) {
            return Long.compare(o1.getDate().getTime(), o2.getDate().getTime());
        }
    };

    /**
     * Mirrors DATE_ASC_COMP by swapping the arguments instead of negating the result. Equal
     * timestamps still compare as 0.
     */
    private static final Comparator<Action> DATE_DESC_COMP = new Comparator<Action>() {
        @Override
        public int compare(Action o1, Action o2) {
            return Long.compare(o2.getDate().getTime(), o1.getDate().getTime());
        }
    };

    /**
     * Collections.sort is stable, so actions with equal timestamps keep their current relative
     * order. The whole data set is reported changed because any row may have moved.
     */
    private void sort() {
        if (ascending) {
            Collections.sort(data, DATE_ASC_COMP);
        } else {
            Collections.sort(data, DATE_DESC_COMP);
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false);
        final Holder holder = new Holder(view);

        // The listener is attached once per holder and reads the position at click time, so a
        // recycled holder reports the row it currently shows. NO_POSITION, which occurs for
        // example after the item was removed, is ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    itemClicked(position);
                }
            }
        });

        // The date view has its own listener, so a tap on it toggles the date format instead of
        // reaching the row listener.
        holder.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDateView();
            }
        });

        return holder;
    }

    /**
     * With no callback set, clicks are ignored.
     */
    private void itemClicked(int position) {
        Action item = data.get(position);
        if (onItemClickCallback != null) {
            onItemClickCallback.onRecyclerViewItemClicked(item);
        }
    }

    private void switchDateView() {
        easyDate = !easyDate;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Action item = data.get(position);

        // Action types without a case here fall back to the info icon.
        switch (item.getType()) {
            case addPosition:
                holder.ivIcon.setImageResource(R.drawable.position_add);
                break;
            case deletePosition:
                holder.ivIcon.setImageResource(R.drawable.position_remove);
                break;
            case checkPrinted:
                holder.ivIcon.setImageResource(R.drawable.receipt_printed);
                break;
            case paid:
                holder.ivIcon.setImageResource(R.drawable.ic_payment);
                break;
            case cancelCheck:
                holder.ivIcon.setImageResource(R.drawable.cancel_check);
                break;
            case cancelPaid:
                holder.ivIcon.setImageResource(R.drawable.cancel_paid);
                break;
            case cancelOrder:
                holder.ivIcon.setImageResource(R.drawable.cancel);
                break;
            default:
                holder.ivIcon.setImageResource(R.drawable.ic_info);
                break;
        }

        // The order number and the user name are placed into the formatted resource strings rather
        // than shown bare.
        holder.tvOrderNumber.setText(context.getString(R.string.order, item.getOrderNumber()));
        holder.tvUserName.setText(context.getString(R.string.waiter_text, item.getUserName()));

        if (easyDate) {
            holder.tvDate.setText(DateFormatHelper.formatSmart(item.getDate()));
        } else {
            holder.tvDate.setText(DateFormatHelper.format(item.getDate()));
        }

        holder.tvAction.setText(item.toString(context));
        holder.tvValue.setText(item.getValueText(context));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView tvOrderNumber;
        TextView tvUserName;
        TextView tvDate;
        TextView tvAction;
        TextView tvValue;
        ImageView ivIcon;

        /**
         * Each view is looked up once per inflated row and reused every time the holder is
         * rebound.
         */
        public Holder(View itemView) {
            super(itemView);
            tvOrderNumber = itemView.findViewById(ru.lorvabex.evotor.restaurant.android.R.id.tv_order_number);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvAction = itemView.findViewById(R.id.tv_action);
            tvValue = itemView.findViewById(R.id.tv_value);
            ivIcon = itemView.findViewById(R.id.iv_icon);
        }
    }
}
