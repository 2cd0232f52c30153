/*
 * Runs the alternator check as a timed exchange with the connected BLE peripheral, showing
 * progress and the verdict on screen. onResume starts a 10 s countdown on a java.util.Timer and
 * installs a handler on the shared PeripheralCentralManager. The field sousEtapeAttendu records
 * which reply is awaited, so each incoming message is routed to the step whose command was sent
 * last. Voltages read from the replies go into diagnostic.testAlternateur, whose testPremier and
 * testSecond decide whether to stop early or to run the 5 s observation. Timer ticks and BLE
 * messages arrive off the main thread, so view changes are posted with runOnUiThread.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.SousEtape
import com.cyleto.kapsam.diagnostic.TestResult
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand
import java.util.Timer
import java.util.TimerTask

/**
 * Fragment workflow pour le **Calcul de l'état de l'alternateur**.
 *
 * Temporisations :
 * - Stabilisation : 10 s
 * - Observation   : 5 s
 *
 * Séquence : (attente 10 s) → envoi **@B;** ; si la tension n'est pas inférieure à 13 V → envoi **@M;0004;** ;
 *     réponse au changement de mode → (observation 5 s) → envoi **@A;** ; réponse @A; → **fin**.
 */
class WFCalculsEtatAlternateurFragment : DiagnosticFragment() {

    /**
     * Which reply the BLE handler expects next. Each branch resets it to aucune once it accepts a
     * message, so repeated or late messages fall through. A new command sets the next value just
     * before it is sent.
     */
    var sousEtapeAttendu: SousEtape = SousEtape.aucune

    /** The countdown under way. onPause cancels it, and onResume starts the test again. */
    var timerEnCours: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_workflow_calculs_etat_alternateur, container, false)

    override fun onPause() {
        super.onPause()
        // Stops the countdown so that no tick or command fires while the screen is hidden;
        // onPeripheralGotData and sousEtapeAttendu keep their values.
        timerEnCours?.cancel()
    }

    override fun onResume() {
        super.onResume()

        // Views are looked up again on each resume and captured by the handler and timers below.
        // onResume always restarts at the 10 s stabilisation wait, whatever step was reached
        // before the pause.
        val progressBar: ProgressBar = requireView().findViewById<ProgressBar>(R.id.circularProgressBar)
        val labelTempsRestant = requireView().findViewById<TextView>(R.id.tempsRestant)
        val titre = requireView().findViewById<TextView>(R.id.titre)
        var resultatTexte = requireView().findViewById<TextView>(R.id.resultat)
        var switchResultTest = requireView().findViewById<Button>(R.id.autreTest)
        var imageAlt  = requireView().findViewById<ImageView>(R.id.img_result)


        // Gestion des messages BLE
        PeripheralCentralManager.instance.onPeripheralGotData = { peripheral, message ->
            if (sousEtapeAttendu == SousEtape.changementDeModeAttendu) {
                // --- Observation de la tension ~5 s ---
                sousEtapeAttendu = SousEtape.aucune

                // Any message in this state counts as the answer to @M;0004; and is not decoded.
                // The view is reset for a five-step countdown: max 5, progress 0, label 5 s.
                activity!!.runOnUiThread {
                    titre.text = getString(R.string.observation_de_la_tension_en_cours)
                    labelTempsRestant.text = "5${getString(R.string.s_pour_seconde)}"
                    progressBar.max = 5
                    progressBar.progress = 0
                    progressBar.visibility = View.VISIBLE
                    labelTempsRestant.visibility = View.VISIBLE
                }

                var tempsRestant = 5
                // Kept in timerEnCours so that onPause cancels this timer rather than the finished
                // stabilisation one.
                val timer = Timer().also { timerEnCours = it }
                // Ticks start after 5 ms and repeat every 1000 ms. tempsRestant goes 4, 3, 2, 1, 0
                // on ticks 1 to 5, which fill the bar to its max of 5. Tick 6, about 5 s after the
                // first, drops it to -1 and sends @A;.
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        tempsRestant--
                        if (tempsRestant < 0) {
                            timer.cancel()
                            if (activity != null && !destroyed) {
                                activity!!.runOnUiThread {
                                    // The expected step is set before the command is written, so a
                                    // reply that arrives quickly already finds the right state.
                                    sousEtapeAttendu = SousEtape.tensionApresAttenteAttendu
                                    PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!, "@A;")
                                }
                            }
                        } else if (activity != null && !destroyed) {
                            activity!!.runOnUiThread {
                                progressBar.incrementProgressBy(1)
                                labelTempsRestant.text = tempsRestant.toString() + getString(R.string.s_pour_seconde)
                            }
                        } else {
                            // With no activity, or with the fragment marked destroyed, the timer
                            // stops itself instead of touching views.
                            timer.cancel()
                        }
                    }
                }, 5, 1000)

            } else if (sousEtapeAttendu == SousEtape.tensionApresStabilisationAttendu) {
                // Réponse @B; (après stabilisation)
                val response = PeripheralCentralManager.instance.decodeResponse("@B;", message)
                // In testMode a failed decode is ignored and fixed voltages replace the measured
                // ones. Outside testMode a failed @B; reply leaves sousEtapeAttendu unchanged, so
                // the next message is decoded as @B; again.
                if (response.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune
                    if (diagnostic.testMode) {
                        diagnostic.testAlternateur.tensionApresStabilisation = 14.2f
                    } else {
                        diagnostic.testAlternateur.tensionApresStabilisation = diagnostic.getVolts(response)
                    }

                    val resultat = diagnostic.testAlternateur.testPremier()

                    // Only a stabilised voltage not above the pre-start one ends the test here. Any
                    // other result of testPremier goes on to the mode change and the observation phase.
                    if (resultat == TestResult.TestAlternateurKOTensionInf13V) {
                        activity!!.runOnUiThread {
                            titre.text = getString(R.string.test_sur_l_alternateur_termine)
                            resultatTexte.visibility = View.INVISIBLE
                            // The verdict is shown in the countdown label, which was hidden when
                            // @B; was sent, so it is made visible again.
                            labelTempsRestant.text = resultat.toHumanReadable(this.context!!)
                            labelTempsRestant.visibility = View.VISIBLE
                            switchResultTest.visibility = View.VISIBLE
                        }
                    } else {
                        // Passage en mode 0004 avant l'observation
                        activity!!.runOnUiThread {
                            // Set here, on the UI thread, just before the mode command; the
                            // handler then waits for any message to begin the observation.
                            sousEtapeAttendu = SousEtape.changementDeModeAttendu
                            PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!, "@M;0004;")
                        }
                    }
                }
            } else if (sousEtapeAttendu == SousEtape.tensionApresAttenteAttendu) {
                // Réponse @A;
                val response = PeripheralCentralManager.instance.decodeResponse("@A;", message)
                if (response.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune
                    activity!!.runOnUiThread {
                        titre.text = getString(R.string.test_sur_l_alternateur_termine)
                        progressBar.visibility = View.INVISIBLE
                        resultatTexte.visibility = View.INVISIBLE
                    }

                    if (diagnostic.testMode) {
                        diagnostic.testAlternateur.tensionMaxApresObservation = 12.832f
                    } else {
                        diagnostic.testAlternateur.tensionMaxApresObservation = diagnostic.getVolts(response)
                    }
                    val resultat = diagnostic.testAlternateur.testSecond()

                    activity!!.runOnUiThread {
                        val textBatt = requireView().findViewById<TextView>(R.id.tensbat)
                        textBatt.visibility = View.VISIBLE
                        // Two decimals in the default locale: the testMode value 12.832 becomes
                        // 12.83V, or 12,83V under a French locale.
                        textBatt.text = "${("%.2f").format(diagnostic.testAlternateur.tensionMaxApresObservation)}V"
                        imageAlt.visibility = View.VISIBLE
                    }

                    // Only these three results set an image and store the verdict in
                    // testAlternateur.resultat. Any other result from testSecond shows the
                    // voltage, leaves the image as laid out and stores nothing.
                    if (resultat == TestResult.TestAlternateurKOTensionSup15V) {
                        activity!!.runOnUiThread {
                            labelTempsRestant.text = resultat.toHumanReadable(this.context!!)
                            switchResultTest.visibility = View.VISIBLE
                            imageAlt.setImageDrawable(AppCompatResources.getDrawable(this.context!!, R.drawable.test_alt_red))
                            diagnostic.testAlternateur.resultat = resultat
                        }
                    } else if (resultat == TestResult.TestAlternateurKOTensionInf13V) {
                        activity!!.runOnUiThread {
                            labelTempsRestant.text = resultat.toHumanReadable(this.context!!)
                            switchResultTest.visibility = View.VISIBLE
                            imageAlt.setImageDrawable(AppCompatResources.getDrawable(this.context!!, R.drawable.test_alt_red))
                            diagnostic.testAlternateur.resultat = resultat
                        }
                    } else if (resultat == TestResult.TestAlternateurOK) {
                        activity!!.runOnUiThread {
                            labelTempsRestant.text = resultat.toHumanReadable(this.context!!)
                            switchResultTest.visibility = View.VISIBLE
                            imageAlt.setImageDrawable(AppCompatResources.getDrawable(this.context!!, R.drawable.test_alt_green))
                            diagnostic.testAlternateur.resultat = resultat
                        }
                    }
                }
            }
        }

        // --- Lancement initial : attendre 10 s puis envoyer @B; ---
        var tempsRestant = 10
        val timer = Timer().also { timerEnCours = it }
        // Same tick scheme as the observation timer: tick k lowers tempsRestant to 10 − k and
        // shows it, so the label reads 9 s after the first tick. Tick 11, about 10 s in, sends @B;
        // and hides the bar and label.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                tempsRestant--
                if (tempsRestant < 0) {
                    // Cancelled before anything else, so no further tick runs even when the
                    // activity is already gone and the command is skipped.
                    timer.cancel()
                    if (activity != null && !destroyed) {
                        activity!!.runOnUiThread {
                            sousEtapeAttendu = SousEtape.tensionApresStabilisationAttendu
                            PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!, "@B;")
                            progressBar.visibility = View.GONE
                            labelTempsRestant.visibility = View.INVISIBLE
                        }
                    }
                } else if (activity != null && !destroyed) {
                    activity!!.runOnUiThread {
                        progressBar.incrementProgressBy(1)
                        labelTempsRestant.text = tempsRestant.toString() + getString(R.string.s_pour_seconde)
                    }
                } else {
                    timer.cancel()
                }
            }
        }, 5, 1000)

        // Bouton : revenir à l'écran choix test
        switchResultTest.setOnClickListener {
            // The button is made visible only when a verdict is displayed. A tap replaces this
            // fragment with the CHOIX_TEST step.
            diagnosticActivity.replaceFragment(Etape.CHOIX_TEST)
        }
    }
}
