/*
 * Caches the name and MAC text views and the add button of one found-peripheral row for
 * FoundPeripheralRecyclerAdapter, looked up once from the supplied IDs.
 */
package com.talderia.wframework.bluetooth_low_energy.scan

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class FoundPeripheralViewHolder internal constructor(
    itemView: View,
    textViewNameId: Int,
    textViewMACId: Int,
    buttonAddId: Int) :
    RecyclerView.ViewHolder(itemView)
{
    var txtName: TextView = itemView.findViewById(textViewNameId)
    var txtMAC: TextView = itemView.findViewById(textViewMACId)
    var btnAdd: Button = itemView.findViewById(buttonAddId)
}
