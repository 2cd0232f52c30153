/*
 * Shows a connected Bluetooth Low Energy peripheral's indicator lights and sends it two button
 * commands. Each resume installs a data handler on the shared PeripheralCentralManager and sends
 * an "@M;0000;" request, and the first matching reply starts a once-per-second "@O;" poll. Each
 * "@O;" reply carries a bit set: bits 0 to 2 fill the red, orange and green lights, bits 4 to 6
 * start or stop a 500 ms blink timer per colour, and bits 8 and 9 tick two checkboxes. Button
 * presses send "@I;" commands and raise flags that pause polling until an "@I;" reply clears them.
 * onPause cancels every timer and the next onResume creates fresh ones.
 */
package com.cyleto.kapsam

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import com.cyleto.kapsam.workflow.DiagnosticFragment
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand
import java.util.Timer
import java.util.TimerTask

class InterfaceCommandsFragment : DiagnosticFragment() {
    var attenteForceEntreeOnOff3S = false
    var attenteForceEntreeTest3S = false
    var attenteModeBooster = false

    /**
     * Running flags make a blink start or stop happen once per change of its bit, although the
     * poll repeats the same state every second.
     */
    var timerRougeRunning: Boolean = false
    var timerOrangeRunning: Boolean = false
    var timerVertRunning: Boolean = false

    /**
     * Current blink phase per colour: true means the overlay was just made visible, so the next
     * tick hides it.
     */
    var triggerRouge: Boolean = false
    var triggerOrange: Boolean = false
    var triggerVert: Boolean = false

    /**
     * One timer per blinking colour plus one for polling; each is cancelled and replaced rather
     * than rescheduled.
     */
    var timerRouge: Timer = Timer()
    var timerOrange: Timer = Timer()
    var timerVert: Timer = Timer()
    var timerCmdVoyants = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return  inflater.inflate(R.layout.fragment_interface_commands, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Looked up on every resume and captured by the data handler and click listeners below, so
        // they refer to the current view.
        val voyantRouge = view?.findViewById<ImageView>(R.id.voyantRouge)
        val voyantRougeBlink = view?.findViewById<ImageView>(R.id.voyantRougeBlink)
        val voyantOrange = view?.findViewById<ImageView>(R.id.voyantOrange)
        val voyantOrangeBlink = view?.findViewById<ImageView>(R.id.voyantOrangeBlink)
        val voyantVert = view?.findViewById<ImageView>(R.id.voyantVert)
        val voyantVertBlink = view?.findViewById<ImageView>(R.id.voyantVertBlink)
        val voyantInversionPolarite = view?.findViewById<AppCompatCheckBox>(R.id.voyantInversionPolarite)
        val voyantModeBooster = view?.findViewById<AppCompatCheckBox>(R.id.voyantModeBooster)
        val btnTestPower = view?.findViewById<ImageButton>(R.id.btnTestPower)
        val btnOnOff = view?.findViewById<ImageButton>(R.id.btnOnOff)

        // onPause cancels all four timers, so each resume needs new instances before anything is
        // scheduled; the ones made with the fragment are cancelled first, which ends their threads.
        timerRouge.cancel(); timerRouge = Timer()
        timerOrange.cancel(); timerOrange = Timer()
        timerVert.cancel(); timerVert = Timer()
        timerCmdVoyants.cancel(); timerCmdVoyants = Timer()

        // Assigning here replaces whatever handler the shared manager held before. Each reply is
        // tried against "@M;0000;", then "@O;", then "@I;", and only the first successful decode
        // is acted on.
        PeripheralCentralManager.instance.onPeripheralGotData = { peripheral: Peripheral, data: ByteArray ->

            //@M;... -> Mode Booster
            val etat = PeripheralCentralManager.instance.decodeResponse("@M;0000;", data)
            if (etat.success) {
                // Only the first booster reply after a resume schedules the poll, because the flag
                // is cleared right away; later "@M" replies do nothing.
                if (attenteModeBooster) {
                    attenteModeBooster = false
                    Log.d("MODE BOOSTER", data.toString())
                    // First tick after 5 ms, then every 1000 ms, so requests go out at about 5 ms,
                    // 1005 ms, 2005 ms and so on until onPause cancels the timer.
                    timerCmdVoyants.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            // The timer keeps firing while the fragment has no activity; such
                            // ticks simply send nothing.
                            if (activity != null) {
                                activity!!.runOnUiThread {
                                    // A tick is skipped while a button command or the booster
                                    // reply is still pending, so requests are not sent in between.
                                    if (!attenteForceEntreeOnOff3S && !attenteForceEntreeTest3S && !attenteModeBooster) {
                                        // The reply to this request comes back into the "@O;"
                                        // branch of the handler above.
                                        PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!,"@O;")
                                    }
                                }
                            }
                        }
                    }, 5, 1000)
                }
            }
            else {
                //@O;... -> Etats
                val etat = PeripheralCentralManager.instance.decodeResponse("@O;", data)
                if (etat.success) {
                    Log.d("VOYANTS", etat.values.first().valueAsBitSet.toString())
                    // Bits 0, 1 and 2 pick filled or empty images for red, orange and green; for
                    // example a bit set of {0, 2} fills red and green and leaves orange empty.
                    activity!!.runOnUiThread {
                        if (etat.values.first().valueAsBitSet!![0]) {
                            voyantRouge!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.checkbox_red
                                )
                            )
                        }
                        else {
                            voyantRouge!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.circle_checkbox_notselected
                                )
                            )
                        }
                        if (etat.values.first().valueAsBitSet!![1]) {
                            voyantOrange!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.checkbox_orange
                                )
                            )
                        }
                        else {
                            voyantOrange!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.circle_checkbox_notselected
                                )
                            )
                        }
                        if (etat.values.first().valueAsBitSet!![2]) {
                            voyantVert!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.checkbox_green
                                )
                            )
                        }
                        else {
                            voyantVert!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.circle_checkbox_notselected
                                )
                            )
                        }
                    }
                    // Bit 4 blinks red, bit 5 orange and bit 6 green; each block starts its timer
                    // only when not already running and stops it only when running.
                    if (etat.values.first().valueAsBitSet!![4])
                    {

                        if (!timerRougeRunning) {
                            Log.d("LED", "START")
                            timerRougeRunning = true
                            // A new Timer is needed because a previous stop cancelled the old one; the
                            // one replaced is cancelled so that its thread ends.
                            timerRouge.cancel(); timerRouge = Timer()
                            triggerRouge = false
                            // The steady image is emptied so only the blink overlay shows the
                            // light while it blinks.
                            voyantRouge!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.circle_checkbox_notselected
                                )
                            )
                            // Each 500 ms tick flips the overlay: visible at 5 ms, hidden at 505
                            // ms, visible again at 1005 ms, giving a one-second blink cycle.
                            timerRouge.scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    activity!!.runOnUiThread {
                                        if (!triggerRouge) {
                                                triggerRouge = true
                                            voyantRougeBlink!!.visibility = View.VISIBLE
                                            } else {
                                                if (triggerRouge) {
                                                    triggerRouge = false
                                                    voyantRougeBlink!!.visibility = View.INVISIBLE
                                                }
                                            }
                                        }
                                }
                            }, 5, 500)
                        }
                    }
                    else {
                        // Hiding the overlay here keeps it from staying lit when the stop comes
                        // during a visible phase.
                        if (timerRougeRunning) {
                            Log.d("LED", "STOP")
                            timerRougeRunning = false
                            timerRouge.cancel()
                            voyantRougeBlink!!.visibility = View.INVISIBLE
                        }
                    }
                    if (etat.values.first().valueAsBitSet!![5])
                    {

                        // Same start logic as red, driven by bit 5.
                        if (!timerOrangeRunning) {
                            timerOrangeRunning = true
                            timerOrange.cancel(); timerOrange = Timer()
                            triggerOrange = false
                            voyantOrange!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.circle_checkbox_notselected
                                )
                            )
                            timerOrange.scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    activity!!.runOnUiThread {
                                        if (!triggerOrange) {
                                            triggerOrange = true
                                            voyantOrangeBlink!!.visibility = View.VISIBLE
                                        } else {
                                            if (triggerOrange) {
                                                triggerOrange = false
                                                voyantOrangeBlink!!.visibility = View.INVISIBLE
                                            }
                                        }
                                    }
                                }
                            }, 5, 500)
                        }
                    }
                    else {
                        // Same stop logic as red: cancel once and hide the orange overlay.
                        if (timerOrangeRunning) {
                            timerOrangeRunning = false
                            timerOrange.cancel()
                            voyantOrangeBlink!!.visibility = View.INVISIBLE
                        }
                    }
                    if (etat.values.first().valueAsBitSet!![6])
                    {

                        // Same start logic as red, driven by bit 6.
                        if (!timerVertRunning) {
                            timerVertRunning = true
                            timerVert.cancel(); timerVert = Timer()
                            triggerVert = false
                            voyantVert!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context!!,
                                    R.drawable.circle_checkbox_notselected
                                )
                            )
                            timerVert.scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    activity!!.runOnUiThread {
                                        if (!triggerVert) {
                                            triggerVert = true
                                            voyantVertBlink!!.visibility = View.VISIBLE
                                        } else {
                                            if (triggerVert) {
                                                triggerVert = false
                                                voyantVertBlink!!.visibility = View.INVISIBLE
                                            }
                                        }
                                    }
                                }
                            }, 5, 500)
                        }
                    }
                    else {
                        // Same stop logic as red: cancel once and hide the green overlay.
                        if (timerVertRunning) {
                            timerVertRunning = false
                            timerVert.cancel()
                            voyantVertBlink!!.visibility = View.INVISIBLE
                        }
                    }
                    // Bit 9 ticks the polarity box and bit 8 the booster box; the booster box is
                    // later read by the on/off button to pick its command.
                    activity!!.runOnUiThread {
                        voyantInversionPolarite!!.isChecked = etat.values.first().valueAsBitSet!![9]
                        voyantModeBooster!!.isChecked = etat.values.first().valueAsBitSet!![8]
                    }
                }
                else {
                    //@I;... -> Commandes
                    val commande = PeripheralCentralManager.instance.decodeResponse("@I;", data)
                    // Any successful "@I;" reply clears both pending flags, whichever button was
                    // pressed, so polling resumes on the next tick.
                    if (commande.success) {
                        attenteForceEntreeTest3S = false
                        attenteForceEntreeOnOff3S = false
                    }
                }
            }
        }
        // The flag is raised before sending so that no poll request goes out until the command's
        // reply arrives.
        if (btnTestPower != null) {
            btnTestPower.setOnClickListener {
                attenteForceEntreeTest3S = true
                PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!,"@I;0001;001E;")
            }
        }
        if (btnOnOff != null) {
            btnOnOff.setOnClickListener {
                attenteForceEntreeOnOff3S = true
                // The booster checkbox reflects bit 8 of the last "@O;" reply, so the payload sent
                // follows the peripheral's last reported booster state.
                if (voyantModeBooster!!.isChecked) {
                    PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!,"@I;0002;0000;")
                }
                else {
                    PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!,"@I;0002;003C;")
                }
            }
        }
        // Set before sending so the reply, which may arrive at any time after the send, is
        // recognised as the one that starts polling.
        attenteModeBooster = true
        PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!,"@M;0000;")
    }

    /**
     * Stops polling and all blinking while the fragment is not resumed; onResume builds new
     * timers, and the next reply with a blink bit set starts its blink again.
     */
    override fun onPause() {
        super.onPause()
        timerRougeRunning = false; timerOrangeRunning = false; timerVertRunning = false
        // Cancelling a timer does not reset what it last drew, so overlays left visible mid-cycle
        // are hidden here.
        for (blink in listOf(R.id.voyantRougeBlink, R.id.voyantOrangeBlink, R.id.voyantVertBlink)) view?.findViewById<View>(blink)?.visibility = View.INVISIBLE
        // Each cancel is guarded so one failure does not keep the remaining timers running.
        try { timerCmdVoyants.cancel() } catch (e: Exception) {}
        try { timerRouge.cancel() } catch (e: Exception) {}
        try { timerOrange.cancel() } catch (e: Exception) {}
        try { timerVert.cancel() } catch (e: Exception) {}
    }
}
