/*
 * Shows a fixed list of labelled device commands and sends a row's command to the connected
 * peripheral when its button is tapped. The click stores that command as pending, and the data
 * handler set up in init takes it, decodes the reply against it, and writes the result into one
 * shared response TextView. For some commands the handler also scales the first value through
 * Diagnostic. The handler needs context, which is set in onCreateViewHolder, so a row must be
 * created before any reply can be shown.
 */
package com.cyleto.kapsam.test

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand

/**
 * resource is the row layout and the two ids are looked up inside it; textViewResponse lives
 * outside the list and all rows share it.
 */
class TestCommandsRecyclerAdapter(
    resource: Int,
    val textViewNameId: Int,
    val textViewResponse: TextView,
    val buttonSendCommandId: Int) : RecyclerView.Adapter<TestCommandsViewHolder>() {

    /**
     * Safe to use in the data handler because a command can only be pending after a click on a
     * row, and a row exists only after this is set.
     */
    lateinit var context: Activity

    var onLocateClicked: ((connectablePeripheral: Peripheral) -> Unit) = {}
    /**
     * List order is row order: position 0 is the first command added in init.
     */
    val commands: MutableList<TestCommand> = emptyList<TestCommand>().toMutableList()
    /**
     * Only the latest click is kept, so a second tap before the reply arrives replaces the first
     * command and the reply is decoded against the second.
     */
    var expectedCommand: String? = null

    val diagnostic = Diagnostic()

    init {
        commands.add(TestCommand("DEMANDE TENSION MAX BATTERIE" ,"@A;"))
        commands.add(TestCommand("DEMANDE TENSION BATTERIE" ,"@B;"))
        commands.add(TestCommand("DEMANDE TENSION CAPA" ,"@C;"))
        commands.add(TestCommand("DEMANDE ETAT" ,"@E;"))
        commands.add(TestCommand("DEMANDE COURANT FORT" ,"@H;"))
        commands.add(TestCommand("DEMANDE ETAT DES ENTREES" ,"@I;"))
        commands.add(TestCommand("DEMANDE TENSION COURANT FORT" ,"@J;"))
        commands.add(TestCommand("DEMANDE TENSION COURANT FAIBLE" ,"@K;"))
        commands.add(TestCommand("DEMANDE COURANT FAIBLE" ,"@L;"))
        commands.add(TestCommand("DEMANDE MODE TESTEUR" ,"@M;"))
        commands.add(TestCommand("FORCE ENTREE ON/OFF" ,"@I;0003;003C;"))
        commands.add(TestCommand("FORCE MODE TESTEUR BOOSTER" ,"@M;0000;"))
        commands.add(TestCommand("FORCE MODE TESTEUR BATTERIE_SOC" ,"@M;0001;"))
        commands.add(TestCommand("FORCE MODE TESTEUR BATTERIE_SOH" ,"@M;0002;"))
        commands.add(TestCommand("FORCE MODE TESTEUR ALTERNATEUR_1" ,"@M;0003;"))
        commands.add(TestCommand("FORCE MODE TESTEUR ALTERNATEUR_2" ,"@M;0004;"))
        commands.add(TestCommand("DEMANDE ETATS VOYANTS" ,"@O;"))
        commands.add(TestCommand("DEMANDE TEMPERATURE BATTERIE" ,"@T;"))
        commands.add(TestCommand("DEMANDE VERSION FIRMWARE" ,"@V;"))
        commands.add(TestCommand("DEMANDE COMMUTATION" ,"@Y;"))
        commands.add(TestCommand("RAZ COMMUTATION" ,"@Z;"))

        // This is a plain assignment, so it replaces any handler already on the manager, and data
        // that arrives with no pending command is dropped.
        PeripheralCentralManager.instance.onPeripheralGotData = { peripheral, value ->
            if (expectedCommand != null) {
                // Consume the pending command before handing the response to the UI thread
                val sentCommand = expectedCommand
                // Cleared on the callback thread before posting, so a second notification for the
                // same request is ignored.
                expectedCommand = null
                context.runOnUiThread {
                    val response = PeripheralCentralManager.instance.decodeResponse(sentCommand!!, value)

                    // Matching is on the full string, so commands with arguments such as
                    // "@M;0001;" or "@I;0003;003C;" fall to else and show 0.
                    val pondere = when(sentCommand){
                        "@A;" -> diagnostic.getVolts(response)
                        "@B;" -> diagnostic.getVolts(response)
                        "@C;" -> diagnostic.getVolts(response)
                        "@H;" -> diagnostic.getAmperesForts(response)
                        "@J;" -> diagnostic.getVolts(response)
                        "@K;" -> diagnostic.getVolts(response)
                        "@L;" -> diagnostic.getAmperesFaibles(response)
                        "@T;" -> diagnostic.getTemperature(response)
                        else -> 0f
                    }

                    // With three or more values only the first and last are shown.
                    if (response.values.size > 1) {
                        textViewResponse.text = "${sentCommand} -> text ou hexa:${response.values.first().valueAsText} decimal:${response.values.first().valueAsLong} pondere:${pondere} / text ou hexa:${response.values.last().valueAsText} decimal:${response.values.last().valueAsLong}"
                    } else {
                        if (response.values.size > 0) {
                            textViewResponse.text = "${sentCommand} -> text ou hexa:${response.values.first().valueAsText} decimal:${response.values.first().valueAsLong} pondere:${pondere}"
                        } else {
                            textViewResponse.text = "${sentCommand} -> >!< Pas de réponse"
                        }
                    }

                    // The colour depends only on success, whatever the text shows.
                    if(response.success) {
                        textViewResponse.setBackgroundColor(Color.GREEN)
                    } else {
                        textViewResponse.setBackgroundColor(Color.YELLOW)
                    }
                }
            }
        }
    }

    val resource = resource

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TestCommandsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)
        // Set again on each row creation; the row's view context must be an Activity or the cast
        // throws.
        context = view.context as Activity
        return TestCommandsViewHolder(view, textViewNameId, buttonSendCommandId)
    }

    override fun getItemCount(): Int {
        return commands.size
    }

    override fun onBindViewHolder(holder: TestCommandsViewHolder, position: Int) {
        val command = commands[position]
        holder.txtName.text = command.name
        // Set on every bind, so a recycled holder sends the command of the row it now shows.
        holder.btnSend.setOnClickListener {
            textViewResponse.text = "Commande envoyée..."
            textViewResponse.setBackgroundColor(Color.TRANSPARENT)
            // Set before sending so that a reply arriving at once still finds its command.
            expectedCommand = command.command
            // Throws NullPointerException when no peripheral is connected.
            PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!, command.command)
        }
    }
}
