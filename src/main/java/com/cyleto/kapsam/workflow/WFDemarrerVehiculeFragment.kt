/*
 * Runs the vehicle-start step of an alternator diagnostic by reading a voltage over Bluetooth Low
 * Energy at three points: before starting, repeatedly during a 60-second wait, and once after it.
 * onResume installs a data callback on the shared PeripheralCentralManager and sends the "@B;"
 * command. sousEtapeAttendu records which reading the next reply answers, so each reply goes to
 * exactly one branch, and it returns to aucune once that reply decodes. A Timer ticks each second,
 * updates the progress UI and requests a new reading whenever none is pending. The final reading
 * decides which Etape the activity shows next.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.SousEtape
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand
import java.util.Timer
import java.util.TimerTask

class WFDemarrerVehiculeFragment : DiagnosticFragment()
{
    /**
     * Reading taken before the start; copied into diagnostic.testAlternateur and compared with the
     * final reading.
     */
    var tensionAvantDemarrage = 0.0F
    var tensionApresAttente = 0.0F
    /**
     * Written by the during-start branch of the data callback and read by the timer thread; true
     * makes the next tick end the countdown.
     */
    var vehiculeDemarre = false
    /**
     * Which reading the next BLE reply answers; aucune means no request is pending, which lets a
     * timer tick send another.
     */
    var sousEtapeAttendu = SousEtape.aucune
    /** The countdown under way. onPause cancels it, and onResume starts the wait again. */
    var timerEnCours: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workflow_demarrer_vehicule,
            container, false)
    }

    /**
     * Only the countdown stops here; the data callback set in onResume is not cleared.
     */
    override fun onPause()
    {
        super.onPause()
        timerEnCours?.cancel()
    }

    override fun onResume()
    {
        super.onResume()

        val bar = requireView().findViewById<ProgressBar>(R.id.circularProgressBar)
        val tempsRestant =
            requireView().findViewById<TextView>(R.id.tempsRestant)

        // A reply that arrives while sousEtapeAttendu is aucune, or that fails to decode outside
        // test mode, changes nothing, so the same sub-step stays pending.
        PeripheralCentralManager.instance.onPeripheralGotData = { peripheral, data ->
            Log.d("GOTDATA", String(data))
            if(sousEtapeAttendu == SousEtape.tensionAvantDemarrageAttendu)
            {
                var reponse = PeripheralCentralManager.instance.decodeResponse(
                    "@B;",
                    data
                )
                // In test mode, fixed voltages replace decoded ones, so the whole flow runs even
                // when decoding fails.
                if(reponse.success || diagnostic.testMode)
                {
                    sousEtapeAttendu = SousEtape.aucune
                    if(diagnostic.testMode)
                        tensionAvantDemarrage = 12.832F
                    else
                        tensionAvantDemarrage =
                            diagnostic.getVolts(reponse)
                    diagnostic.testAlternateur.tensionAvantDemarrage =
                        tensionAvantDemarrage
                    vehiculeDemarre = false
                    //Attente du demarrage
                    var i = 60
                    // The Timer is kept in timerEnCours so onPause can cancel it.
                    val timer = Timer().also { timerEnCours = it }
                    val tacheAttente = object : TimerTask()
                    {
                        override fun run()
                        {
                            // i starts at 60 and drops before each check, so the first tick shows
                            // 59 and the 61st tick, about 60 s later, reaches -1 and ends the
                            // wait.
                            i--
                            synchronized(vehiculeDemarre)
                            {
                                if(i < 0 || vehiculeDemarre)
                                {
                                    timer.cancel()
                                    // Once the fragment has no activity or is destroyed, no view
                                    // is touched; the other branch also cancels the timer in that
                                    // case.
                                    if(activity != null && !destroyed)
                                    {
                                        activity!!.runOnUiThread{
                                            bar.visibility = View.INVISIBLE
                                            // The state is set before the command is sent, so the
                                            // reply is routed to the after-wait branch.
                                            sousEtapeAttendu = SousEtape.tensionApresAttenteAttendu
                                            Log.d("DEMARRER_VEHICULE",
                                                "APRES DEMARRAGE")
                                            PeripheralCentralManager.instance.
                                                sendCharacterCommand(
                                                    PeripheralCentralManager.
                                                        instance.connectedPeripheral!!,
                                                        "@B;")
                                        }
                                    }
                                }
                                else
                                {
                                    if(activity != null &&
                                        !destroyed) {
                                        activity!!.runOnUiThread{
                                            bar.visibility = View.VISIBLE
                                            bar.incrementProgressBy(1)
                                            tempsRestant.text =
                                                i.toString() + this@WFDemarrerVehiculeFragment.getString(R.string.s_pour_seconde)
                                            // At most one reading is in flight: a new request goes
                                            // out only after the previous reply has reset the
                                            // state to aucune.
                                            if(sousEtapeAttendu == SousEtape.aucune)
                                            {
                                                sousEtapeAttendu =
                                                    SousEtape.tensionPendantDemarrage
                                                PeripheralCentralManager.instance.
                                                    sendCharacterCommand(
                                                    PeripheralCentralManager.
                                                        instance.connectedPeripheral!!,
                                                        "@B;")
                                            }
                                        }
                                    }
                                    else
                                    {
                                        timer.cancel()
                                    }
                                }
                            }
                        }
                    }
                    // The first tick runs after 5 ms, then every 1000 ms.
                    timer.scheduleAtFixedRate(tacheAttente,5, 1000)
                }
            }
            else if(sousEtapeAttendu == SousEtape.tensionPendantDemarrage)
            {
                val reponse = PeripheralCentralManager.instance.
                    decodeResponse(
                        "@B;",
                        data
                    )
                if(reponse.success || diagnostic.testMode)
                {
                    sousEtapeAttendu = SousEtape.aucune
                    val tension = if(diagnostic.testMode)
                        14.2F
                    else diagnostic.getVolts(reponse)
                    synchronized(vehiculeDemarre)
                    {
                        // A change of at least 1 V in either direction counts as started. For
                        // example, with 12.832 V before, the test-mode reading of 14.2 V is at
                        // least 13.832 V, so vehiculeDemarre becomes true and the next tick stops
                        // the wait.
                        vehiculeDemarre = tension >=
                                (diagnostic.testAlternateur.tensionAvantDemarrage!! + 1.0F) ||
                                tension <=
                                (diagnostic.testAlternateur.tensionAvantDemarrage!! - 1.0F)
                    }
                }
            }
            else if(sousEtapeAttendu == SousEtape.tensionApresAttenteAttendu)
            {
                //Tension après le temps d'attente
                val reponse = PeripheralCentralManager.instance.
                    decodeResponse(
                        "@B;",
                        data)
                if(reponse.success || diagnostic.testMode)
                {
                    sousEtapeAttendu = SousEtape.aucune
                    if(diagnostic.testMode)
                        tensionApresAttente = 14.2F
                    else
                        tensionApresAttente =
                            diagnostic.getVolts(reponse)
                    // The after-start voltage is stored before the two readings are compared.
                    diagnostic.testAlternateur.tensionApresDemarrage =
                        tensionApresAttente
                    // Tension(s) similaire(s) avant et apres demarrage
                    if(!(tensionApresAttente <= tensionAvantDemarrage - 1.0F) &&
                        !(tensionApresAttente >= tensionAvantDemarrage + 1.0F))
                    {
                        // Reached when the final reading lies strictly between 1 V below and 1 V
                        // above the first. For example, with 12.832 V before, any value strictly
                        // between 11.832 V and 13.832 V leads here.
                        diagnosticActivity.
                            replaceFragment(Etape.VEHICULE_NON_DEMARRE)
                    }
                    else //Tensions differentes avant et apres demarrage
                    {
                        diagnostic.testAlternateur.tensionAvantDemarrage =
                            tensionAvantDemarrage
                        // The test-mode value of 14.2 V against 12.832 V leads here.
                        diagnosticActivity.replaceFragment(Etape.CALCULS_ETAT_ALTERNATEUR)
                    }
                }
            }
        }
        Log.d("DEMARRER_VEHICULE",
            "AVANT DEMARRAGE")
        // The state is set before the first request, so its reply is read as the voltage before
        // the start.
        sousEtapeAttendu =
            SousEtape.tensionAvantDemarrageAttendu
        PeripheralCentralManager.instance.sendCharacterCommand(
            PeripheralCentralManager.instance.connectedPeripheral!!,
            "@B;")
    }
}
