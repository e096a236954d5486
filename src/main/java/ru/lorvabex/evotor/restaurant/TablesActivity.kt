/*
 * Lists every table from the database sorted by number and edits one table at a time in a dialog.
 * load() refills the shared tables list from Table.select, and TablesEditAdapter draws rows from
 * that same list by position. A tap on a row or on the add button opens showEditDialog. A valid
 * save changes the Table object, writes it with Table.write and calls load() again, so row order
 * and styling are rebuilt from the database.
 */
package ru.lorvabex.evotor.restaurant

import android.app.AlertDialog
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Table

/**
 * Редактор столов (без синхронизации справочников): добавление, номер и название, скрытие.
 * Столы не удаляются, так как на них ссылаются заказы; ненужный стол скрывается.
 */
class TablesActivity : AppCompatActivity() {

    /**
     * Opened on first use, which is the load() call at the end of onCreate; every read and write
     * in this activity goes through this one handle.
     */
    private val database by lazy { DatabaseHelper.getInstance(this).writableDatabase }
    /**
     * Backing list for the adapter: adapter positions index straight into it, so it must only be
     * replaced as a whole in load().
     */
    private val tables = mutableListOf<Table>()
    private val adapter = TablesEditAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tables)
        title = getString(R.string.tables_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.rv_tables).apply {
            layoutManager = LinearLayoutManager(this@TablesActivity)
            addItemDecoration(DividerItemDecoration(this@TablesActivity, DividerItemDecoration.VERTICAL))
            adapter = this@TablesActivity.adapter
        }
        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            // A new table is proposed with the highest existing number plus one; numbers 1, 2, 5
            // give 6, and an empty list gives 0 + 1 = 1.
            showEditDialog(Table((tables.maxOfOrNull { it.number } ?: 0) + 1))
        }
        load()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun load() {
        tables.clear()
        tables.addAll(Table.select(database).sortedBy { it.number })
        // The whole list may reorder after a number change, so the adapter is told that everything
        // changed rather than one row.
        adapter.notifyDataSetChanged()
    }

    /**
     * Serves both add and edit: the Table fields are only assigned after the number passes
     * validation, so Cancel leaves the object as it was.
     */
    private fun showEditDialog(table: Table) {
        val view = layoutInflater.inflate(R.layout.dialog_table_edit, null)
        val editNumber = view.findViewById<EditText>(R.id.edit_table_number)
        val editName = view.findViewById<EditText>(R.id.edit_table_name)
        val checkHidden = view.findViewById<CheckBox>(R.id.cb_table_hidden)
        editNumber.setText(table.number.toString())
        editName.setText(table.name)
        checkHidden.isChecked = table.state == Table.State.hidden

        // The positive button gets a null listener here; its real handler is set once the dialog
        // is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (table.isNew) R.string.tables_add else R.string.tables_edit)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // getButton returns the button only after the dialog has been shown, so the handler is
        // installed from the show listener; it replaces the default handler, so the dialog is not
        // dismissed unless dismiss() is called.
        dialog.setOnShowListener {
            // Stays open while the number is not a positive integer
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // toIntOrNull returns null for empty text, letters or a value that overflows Int;
                // "0" and "-3" parse but are rejected by the next check.
                val number = editNumber.text.toString().toIntOrNull()
                if (number == null || number <= 0) {
                    editNumber.error = getString(R.string.tables_enter_number)
                    return@setOnClickListener
                }
                table.number = number
                // A blank or whitespace-only name is stored as null, which makes the row fall back
                // to Table.toString().
                table.name = editName.text.toString().trim().ifEmpty { null }
                // Only two states are written: with the box unchecked the table is saved as
                // active, whatever state it had before.
                table.state = if (checkHidden.isChecked) Table.State.hidden else Table.State.active
                table.write(database)
                dialog.dismiss()
                // Reloads from the database so the saved table moves to its place in number order.
                load()
            }
        }
        dialog.show()
    }

    private inner class TablesEditAdapter : RecyclerView.Adapter<TablesEditAdapter.Holder>() {

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tv_table_title)
            val tvState: TextView = itemView.findViewById(R.id.tv_table_state)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_table_edit, parent, false))
            // The listener is attached once per holder and reads adapterPosition at click time, so
            // a recycled holder opens the table it currently shows; NO_POSITION, seen while the
            // list is being updated, is ignored.
            holder.itemView.setOnClickListener {
                if (holder.adapterPosition != RecyclerView.NO_POSITION) showEditDialog(tables[holder.adapterPosition])
            }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val table = tables[position]
            // With a name, the title is the number and name, e.g. 4 and "Terrace" give "4.
            // Terrace".
            holder.tvTitle.text = if (table.name == null) table.toString() else "${table.number}. ${table.name}"
            // Every state other than active is struck through; the flag is also cleared explicitly
            // because a recycled view keeps the paint flags of the row it showed before.
            holder.tvTitle.paintFlags = if (table.state == Table.State.active) {
                holder.tvTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            } else {
                holder.tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            holder.tvState.text = table.getStateText(holder.itemView.context)
        }

        override fun getItemCount(): Int = tables.size
    }
}
