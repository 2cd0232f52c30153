/*
 * Looks up the row's name TextView and send Button once, using the ids the adapter passes, so that
 * binding only sets the text and the listener.
 */
package com.cyleto.kapsam.test

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TestCommandsViewHolder(itemView: View, textViewNameId: Int, buttonSendCommandId: Int) : RecyclerView.ViewHolder(itemView){
    var txtName: TextView
    var btnSend: Button

    init {
        txtName = itemView.findViewById(textViewNameId)
        btnSend = itemView.findViewById(buttonSendCommandId)
    }
}
