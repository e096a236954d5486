/*
 * Shows a fixed list of users, one row per user with the full name in the text1 view of
 * simple_list_item_1. A row tap calls the callback with the user at the holder's current position.
 */
package ru.lorvabex.evotor.restaurant.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.R
import ru.lorvabex.evotorhelpers.fullName

class UsersAdapter(val users: List<User>, private val callback: (User) -> Unit) : RecyclerView.Adapter<UsersAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(user: User) {
            itemView.findViewById<TextView>(android.R.id.text1).text = user.fullName
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UsersAdapter.Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(inflater.inflate(R.layout.simple_list_item_1, parent, false)).apply {
            itemView.setOnClickListener {
                // Skips taps on holders that are no longer bound to a row, so users is never
                // indexed with NO_POSITION.
                if (adapterPosition != RecyclerView.NO_POSITION) callback(users[adapterPosition])
            }
        }
    }

    override fun onBindViewHolder(holder: UsersAdapter.Holder, position: Int) {
        holder.bind(users[position])
    }

    override fun getItemCount(): Int = users.size

}
