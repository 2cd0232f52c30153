/*
 * Holds the widgets of one registered-peripheral row in a RecyclerView, looked up once when the
 * holder is built so binding code can set text and listeners without further searches.
 */
package com.talderia.wframework.bluetooth_low_energy.register

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Takes view IDs rather than fixed resource IDs, so any layout that provides all twelve widgets
 * works. An ID missing from itemView, or one naming a widget of another type, makes construction
 * throw, because each property is non-null and typed.
 */
class RegisteredPeripheralViewHolder internal constructor(
    itemView: View,
    textViewNameId: Int,
    textViewMACId: Int,
    buttonConnectId: Int,
    buttonRemoveId: Int,
    buttonLocateId: Int,
    buttonInterfaceId: Int,
    buttonTestId: Int,
    buttonTest2Id: Int,
    buttonChangeNameId: Int,
    editTextId: Int,
    buttonValidateNameId: Int,
    buttonReloadNameId: Int) :
        RecyclerView.ViewHolder(itemView)
{
    /**
     * Properties are var, so a caller may swap a widget reference after construction; nothing here
     * reads the layout again.
     */
    var txtName: TextView = itemView.findViewById(textViewNameId)
    var txtMAC: TextView = itemView.findViewById(textViewMACId)
    var btnConnect: ImageButton = itemView.findViewById(buttonConnectId)
    var btnRemove: ImageButton = itemView.findViewById(buttonRemoveId)
    var btnLocate: ImageButton = itemView.findViewById(buttonLocateId)
    var btnInterface: ImageButton = itemView.findViewById(buttonInterfaceId)
    var btnTest: Button = itemView.findViewById(buttonTestId)
    var btnTest2: Button = itemView.findViewById(buttonTest2Id)
    var buttonChangeName: ImageButton = itemView.findViewById(buttonChangeNameId)
    var editTextName: EditText = itemView.findViewById(editTextId)
    var buttonValidateName: ImageButton = itemView.findViewById(buttonValidateNameId)
    var buttonReloadName: ImageButton = itemView.findViewById(buttonReloadNameId)
}
