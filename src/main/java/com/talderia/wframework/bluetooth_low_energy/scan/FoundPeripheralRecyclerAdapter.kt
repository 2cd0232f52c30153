/*
 * Drives a RecyclerView over the manager's foundPeripherals list, reading the shared list directly
 * for counts and binding. Its init takes over the same three manager callbacks as
 * FoundPeripheralDataAdapter and rebinds every row on any change.
 */
package com.talderia.wframework.bluetooth_low_energy.scan

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

class FoundPeripheralRecyclerAdapter constructor(
    val resource: Int,
    val textViewNameId: Int,
    val textViewMACId: Int,
    val buttonAddId: Int) :
    RecyclerView.Adapter<FoundPeripheralViewHolder>()
{
    /**
     * These assignments overwrite earlier handlers, so whichever adapter was constructed last
     * receives the callbacks.
     */
    init
    {
        PeripheralCentralManager.instance.onPeripheralDiscovered = { notifyDataSetChanged() }
        PeripheralCentralManager.instance.onPeripheralRegistered = { notifyDataSetChanged() }
        PeripheralCentralManager.instance.onPeripheralUnregistered = { notifyDataSetChanged() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FoundPeripheralViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(resource, parent, false)
        return FoundPeripheralViewHolder(view, textViewNameId, textViewMACId, buttonAddId)
    }

    override fun getItemCount(): Int =
        PeripheralCentralManager.instance.foundPeripherals.count()

    override fun onBindViewHolder(holder: FoundPeripheralViewHolder, position: Int)
    {
        val peripheral = PeripheralCentralManager.instance.foundPeripherals[position]
        holder.txtName.text = peripheral.name
        holder.txtMAC.text = peripheral.address
        // Replaced on every bind so a recycled holder registers the peripheral at its current
        // position, using the row view's context.
        holder.btnAdd.setOnClickListener{
            PeripheralCentralManager.instance.registerPeripheral(holder.itemView.context, peripheral)
        }
    }
}
