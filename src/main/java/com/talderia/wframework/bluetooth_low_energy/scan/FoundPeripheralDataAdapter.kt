/*
 * Feeds a ListView from PeripheralCentralManager.instance.foundPeripherals rather than from the
 * ArrayAdapter's own storage, which getItem and getCount bypass. Construction hooks the manager's
 * discovery, registration and unregistration callbacks so that each one invalidates the list, and
 * each row's add button registers that row's peripheral.
 */
package com.talderia.wframework.bluetooth_low_energy.scan

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

class FoundPeripheralDataAdapter internal constructor(
    context: Context,
    val resource: Int,
    val textViewNameId: Int,
    val textViewMACId: Int,
    val buttonAddId: Int) :
    ArrayAdapter<Peripheral>(context, resource)
{
    /**
     * Plain assignment replaces any handler set earlier, including one from
     * FoundPeripheralRecyclerAdapter, so only the most recently built adapter gets refreshed.
     */
    init
    {
        PeripheralCentralManager.instance.onPeripheralDiscovered = { notifyDataSetInvalidated() }
        PeripheralCentralManager.instance.onPeripheralRegistered = { notifyDataSetInvalidated() }
        PeripheralCentralManager.instance.onPeripheralUnregistered = { notifyDataSetInvalidated() }
    }

    override fun getItem(position: Int): Peripheral =
        PeripheralCentralManager.instance.foundPeripherals[position]

    override fun getCount(): Int =
        PeripheralCentralManager.instance.foundPeripherals.count()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val newItem = getItem(position)
        // Reuses a recycled row when one is offered; inflating with attachToRoot false leaves the
        // attaching to the ListView.
        val newView: View = convertView ?:
                LayoutInflater.from(this.context).inflate(this.resource, parent, false)
        val tvName: TextView = newView.findViewById(this.textViewNameId)
        val tvMAC: TextView = newView.findViewById(this.textViewMACId)
        val btnAdd: Button = newView.findViewById(buttonAddId)

        tvName.text = newItem.name
        tvMAC.text = newItem.address
        // Set on every call so a reused row registers its current item, not the one it showed
        // before.
        btnAdd.setOnClickListener {
            PeripheralCentralManager.instance.registerPeripheral(context, newItem)
        }

        return newView
    }
}
