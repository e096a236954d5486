/*
 * Feeds a list of restaurant tables to an AdapterView such as a spinner, using item_table for the
 * selected view and item_table_mini for the drop-down rows. The no-argument load lists all tables.
 * load(String) puts a null entry first, which stands for "no table", and follows it with the
 * tables returned by Table.selectActive. Every view and lookup method accepts that null entry. A
 * table whose state is not active is shown struck through.
 */
package ru.lorvabex.evotor.restaurant.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvabex.evotor.restaurant.R;
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper;
import ru.lorvabex.evotor.restaurant.data.Table;
import ru.lorvabex.evotorhelpers.LogHelper;

public class TablesAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater lInflater;
    /**
     * It may hold null at position 0 after load(String); getView, getDropDownView, getItemUuid and
     * getPositionByUuid all handle it.
     */
    private final List<Table> data;

    public TablesAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = new ArrayList<>();
    }

    /**
     * Unlike load(String), this method does not catch query errors, so an exception reaches the
     * caller with the list already cleared.
     */
    public void load() {
        data.clear();
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        data.addAll(Table.select(database));
        notifyDataSetChanged();
    }

    /**
     * The null placeholder is added before the query, so position 0 means "no table" even when
     * selectActive throws and only the exception is shown.
     */
    public void load(String tableUuid) {
        data.clear();
        data.add(null);
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            data.addAll(Table.selectActive(database, tableUuid));
        } catch (Exception e) {
            LogHelper.INSTANCE.showException(context, e);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    /**
     * Returns null for the placeholder row, for example position 0 after load(String).
     */
    public String getItemUuid(int position) {
        Table table = data.get(position);
        return table == null ? null : table.getUuid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TableHolder holder;
        // A recycled view brings its holder in its tag, so the views are looked up only when a row
        // is first inflated.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.item_table, parent, false);
            holder = new TableHolder();
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_table_number);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (TableHolder) convertView.getTag();
        }

        Table table = data.get(position);
        holder.tvNumber.setText(getTableTitle(table));
        if (table != null) {
            // A table that is not active gets strike-through added to its existing flags. An
            // active table has its flags replaced by anti-aliasing alone, which also clears
            // strike-through left on a recycled view.
            if (table.getState() != Table.State.active) {
                holder.tvNumber.setPaintFlags(holder.tvNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.tvNumber.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            }
        } else {
            // For the placeholder row the name field is hidden and only the "no table" text is
            // shown.
            holder.tvNumber.setText(R.string.no_table);
            holder.tvName.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Uses the table's name when it is non-empty and otherwise the numbered resource string. For
     * example, an empty name with number 5 gives the table string formatted with 5.
     */
    private String getTableTitle(Table table) {

        if (table == null) {
            return context.getString(R.string.no_table);
        }

        if (table.getName() == null || table.getName().isEmpty()) {
            return context.getString(R.string.table, table.getNumber());
        } else {
            return table.getName();
        }
    }

    /**
     * Drop-down rows use the smaller layout, which has only the number field, and follow the same
     * title and strike-through rules as getView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TableHolderMini holder;
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.item_table_mini, parent, false);
            holder = new TableHolderMini();
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_table_number);
            convertView.setTag(holder);
        } else {
            holder = (TableHolderMini) convertView.getTag();
        }

        Table table = data.get(position);
        holder.tvNumber.setText(getTableTitle(table));
        if (table != null) {
            if (table.getState() != Table.State.active) {
                holder.tvNumber.setPaintFlags(holder.tvNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.tvNumber.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            }
        }
        return convertView;
    }

    /**
     * Skips the placeholder and returns the index of the first table whose uuid equals the
     * argument, or -1 when there is no match.
     */
    public int getPositionByUuid(String uuid) {
        for (Table table : data) {
            if (table == null) continue;
            if (table.getUuid().equals(uuid)) {
                return data.indexOf(table);
            }
        }
        return -1;
    }

    class TableHolderMini {
        TextView tvNumber;
    }

    /**
     * Extends the mini holder so that both layouts share the tvNumber field.
     */
    class TableHolder extends TableHolderMini {
        TextView tvName;
    }
}
