/*
 * Drives one battery measurement as a chain of commands sent to the connected peripheral, handling
 * one reply at a time. onResume registers a single data callback and sends "@T;". The field
 * sousEtapeAttendu tells that callback which reply it is waiting for. Each branch stores a reading
 * in diagnostic, then, after a countdown or a one-second Timer pause, sets the next expected step
 * before sending the next command. The sequence is "@T;" (wait), "@T;", "@B;" (then calculerSOC),
 * "@M;0002;", "@K;", "@L;", "@J;", "@H;", after which analyseResultats picks the verdict shown on
 * screen.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.DureeTest
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.SousEtape
import com.cyleto.kapsam.diagnostic.TestResult
import com.cyleto.kapsam.diagnostic.TypeTest
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand
import java.util.Timer
import java.util.TimerTask

class WFCalculsSOCSOHFragment : DiagnosticFragment() {

    /**
     * Selects which branch of the data callback handles the next packet. While it is aucune, a
     * packet matches no branch and is dropped. Each branch resets it to aucune first, so a second
     * packet arriving during a pause cannot re-enter the same branch.
     */
    var sousEtapeAttendu = SousEtape.aucune;

    /** The countdown or pause under way. onPause cancels it, and onResume starts the chain again. */
    var timerEnCours: Timer? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workflow_calculs_soc_soh, container, false)
    }

    override fun onPause() {
        super.onPause()
        timerEnCours?.cancel();
    }

    override fun onResume() {
        super.onResume()
        // These views are looked up once and captured by every closure below. The countdown and
        // the delayed tasks touch them only through runOnUiThread.
        val progressCircle = requireView().findViewById<ProgressBar>(R.id.circularProgressBar)
        val tempsRestant = requireView().findViewById<TextView>(R.id.tempsRestant)
        val titre = requireView().findViewById<TextView>(R.id.titre)
        val autreTest = requireView().findViewById<Button>(R.id.autreTest)
        val imgResult = requireView().findViewById<ImageView>(R.id.img_result)

        // Plain assignment on the shared singleton, so it replaces whatever handler was set
        // before. It is registered before the first "@T;" goes out, so the first reply has a
        // handler.
        PeripheralCentralManager.instance.onPeripheralGotData = { peripheral, data ->
            Log.d(tag, "GOTDATA" + data.toString(Charsets.UTF_8));

            if (sousEtapeAttendu == SousEtape.tensionAvantAttenteAttendu) {
                sousEtapeAttendu = SousEtape.aucune;
                // Countdown length in seconds. It stays 1 for BATTERIE_SIMPLE, and also for any
                // dureeTest value not matched below, in which case no countdown text is shown.
                var temps = 1;

                // The simple test shows only an indeterminate spinner, with no title or remaining
                // time. Its one-second countdown still runs underneath.
                if (diagnostic.typeTest == TypeTest.BATTERIE_SIMPLE) {
                    // activity!! throws if the fragment is no longer attached when the
                    // reply arrives. Every UI update in this callback depends on it.
                    activity!!.runOnUiThread {
                        progressCircle.isIndeterminate = true
                        progressCircle.visibility = View.VISIBLE

                    }
                }
                else if (diagnostic.testBatterieAvance.dureeTest == DureeTest.DEBUG) {
                    // For DEBUG, temps, the bar maximum and the starting text are all 12, so the
                    // bar fills exactly as the count reaches zero.
                    temps = 12;
                    activity!!.runOnUiThread {

                        progressCircle.max = 12;
                        progressCircle.setSecondaryProgress(12);
                        // Initial label before the first tick. The first tick, 5 ms later,
                        // overwrites it with "11" plus the s_pour_seconde string.
                        tempsRestant.text = "12" + getString(R.string.s_pour_seconde);
                        titre.visibility = View.VISIBLE
                        progressCircle.visibility = View.VISIBLE
                        tempsRestant.visibility = View.VISIBLE

                    }
                } else if (diagnostic.testBatterieAvance.dureeTest == DureeTest.RAPIDE) {
                    // For 120 seconds the first label is "2" followed by min_pour_minute. The
                    // first tick then shows 1 minute 59 seconds.
                    temps = 120;

                    activity!!.runOnUiThread {
                        progressCircle.max = 120;
                        progressCircle.setSecondaryProgress(120);
                        tempsRestant.text = "2" + getString(R.string.min_pour_minute);
                        titre.visibility = View.VISIBLE
                        progressCircle.visibility = View.VISIBLE
                        tempsRestant.visibility = View.VISIBLE
                    }
                } else if (diagnostic.testBatterieAvance.dureeTest == DureeTest.STANDARD) {
                    temps = 300;
                    activity!!.runOnUiThread {
                        progressCircle.max = 300;
                        progressCircle.setSecondaryProgress(300);
                        tempsRestant.text = "5" + getString(R.string.min_pour_minute);
                        titre.visibility = View.VISIBLE
                        progressCircle.visibility = View.VISIBLE
                        tempsRestant.visibility = View.VISIBLE
                    }
                } else if (diagnostic.testBatterieAvance.dureeTest == DureeTest.PRECIS) {
                    temps = 600;
                    activity!!.runOnUiThread {
                        progressCircle.max = 600;
                        progressCircle.setSecondaryProgress(600);
                        titre.visibility = View.VISIBLE
                        progressCircle.visibility = View.VISIBLE
                        tempsRestant.text = "10" + getString(R.string.min_pour_minute);
                        tempsRestant.visibility = View.VISIBLE
                    }
                }

                // Kept in timerEnCours so onPause can cancel the countdown. A later Timer replaces
                // this reference, which is why each task also cancels its own timer.
                val timer = Timer().also { timerEnCours = it };
                // Fixed-rate ticks: the first comes after 5 ms, then one every second. With temps
                // = 12, ticks 1 to 12 take it from 11 down to 0 and each adds one step to the bar.
                // Tick 13 takes it to -1 and sends "@T;", so the wait is about 12 seconds. With
                // the simple default of 1, the second tick, about one second in, ends it.
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        temps--;
                        // Reached exactly once, when the count goes below zero. The timer is
                        // stopped before anything else so no further tick runs.
                        if (temps < 0) {
                            timer.cancel();
                            // If the fragment is detached or destroyed when the count ends, the
                            // timer stops and "@T;" is never sent, so the chain halts here.
                            if (activity != null && !destroyed) {
                                activity!!.runOnUiThread {
                                    // The advanced test switches its countdown bar to
                                    // indeterminate for the remaining exchanges. The simple test
                                    // is already indeterminate.
                                    if (diagnostic.typeTest == TypeTest.BATTERIE_AVANCE) {
                                        progressCircle.isIndeterminate = true;
                                    }
                                    tempsRestant.visibility = View.INVISIBLE;
                                    titre.visibility = View.INVISIBLE;
                                    // The expected step is set before the command is sent, so even
                                    // a fast reply finds the temperature branch waiting.
                                    sousEtapeAttendu = SousEtape.temperatureAttendu;
                                    Log.d(tag, "APRES STABILISATION")
                                    PeripheralCentralManager.instance.sendCharacterCommand(
                                        PeripheralCentralManager.instance.connectedPeripheral!!,
                                        "@T;"
                                    );

                                }
                            }
                        } else {
                            // On the same guard failing mid-countdown, the else branch below stops
                            // the timer and no command follows.
                            if (activity != null && !destroyed) {
                                activity!!.runOnUiThread {
                                    progressCircle.incrementProgressBy(1);

                                    // Integer split of the remaining seconds. For example, temps =
                                    // 75 gives minutes 1 and secondes 15. For 45, minutes is 0, so
                                    // only the seconds form is shown.
                                    val minutes = temps / 60;
                                    val secondes = temps - minutes * 60;

                                    if (minutes > 0) {
                                        tempsRestant.text = minutes.toString() + getString(R.string.min_pour_minute) + secondes.toString() + getString(R.string.s_pour_seconde);
                                    } else {
                                        tempsRestant.text = secondes.toString() + getString(R.string.s_pour_seconde);
                                    }
                                }
                            } else {
                                timer.cancel();
                            }
                        }
                    }
                }, 5 /*5ms avant execution*/, 1000 /* every 1000 computed ms*/)

            } else if (sousEtapeAttendu == SousEtape.temperatureAttendu) {
                // The sent command text is passed as the key for decoding this reply.
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@T;",
                    data,
                )

                // On a failed decode outside test mode nothing happens: the step is unchanged and
                // no command is resent, so the next packet is decoded against "@T;" again.
                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;
                    if(diagnostic.testMode) {
                        // In test mode fixed readings replace every device value, and the success
                        // check is bypassed, so the whole chain runs even when decoding fails.
                        diagnostic.temperatureBat = 25F;
                    }
                    else {
                        diagnostic.temperatureBat = diagnostic.getTemperature(resultat);
                    }
                    Log.d(tag, "APRES RECEPTION TEMPERATURE")

                    // The temperature branch moves straight to "@B;" with no pause, unlike the
                    // later steps.
                    sousEtapeAttendu = SousEtape.tensionPourSOCAttendu;
                    PeripheralCentralManager.instance.sendCharacterCommand(
                        PeripheralCentralManager.instance.connectedPeripheral!!,
                        "@B;"
                    );

                }
            } else if (sousEtapeAttendu == SousEtape.tensionPourSOCAttendu) {
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@B;",
                    data,
                )

                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;

                    if(diagnostic.testMode) {
                        diagnostic.tensionBatSoc = 12.495F;
                    }
                    else {
                        diagnostic.tensionBatSoc = diagnostic.getVolts(resultat);
                    }

                    Log.d(tag, "AVANT CALCUL SOC")

                    // Called only once temperatureBat and tensionBatSoc have both been stored in
                    // this pass.
                    diagnostic.calculerSOC();

                    // One-second pause before the next command. The task runs on the Timer's own
                    // thread and sends from there without runOnUiThread. Cancelling inside run
                    // ends that thread once the single task has fired.
                    val timer = Timer().also { timerEnCours = it };
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel();
                            Log.d(tag, "APRES CALCUL SOC")
                            // Set before the send, as in every step, so the reply to "@M;0002;" is
                            // routed to the mode-change branch.
                            sousEtapeAttendu =  SousEtape.changementDeModeAttendu;
                            PeripheralCentralManager.instance.sendCharacterCommand(
                                PeripheralCentralManager.instance.connectedPeripheral!!,
                                "@M;0002;"
                            );
                        }
                    }, 1000 /* delay en millisecond */);
                }
            } else if (sousEtapeAttendu == SousEtape.changementDeModeAttendu) {
                Log.d(tag, "SOUS ETAPE CHANGEMENT DE MODE")
                // This reply is decoded with the key "@M;0802;", not the "@M;0002;" text that was
                // sent. No reading is stored from it; success alone moves the chain on.
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@M;0802;",
                    data,
                )

                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;

                    val timer = Timer().also { timerEnCours = it };
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel();

                            Log.d(tag, "AVANT TCFA")
                            sousEtapeAttendu =  SousEtape.tensionBatSOHAAttendu;
                            PeripheralCentralManager.instance.sendCharacterCommand(
                                PeripheralCentralManager.instance.connectedPeripheral!!,
                                "@K;"
                            );
                        }
                    }, 1000 /* delay en millisecond */);
                }
            } else if (sousEtapeAttendu == SousEtape.tensionBatSOHAAttendu) {
                // First of four readings stored in the same pattern: decode, store the value (or a
                // fixed value in test mode), pause one second, then send the next command.
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@K;",
                    data,
                )

                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;

                    if(diagnostic.testMode) {
                        diagnostic.tensionBatSohA = 12.401F;
                    }
                    else {
                        // Voltage replies ("@K;" here and "@J;" later) go through getVolts.
                        diagnostic.tensionBatSohA = diagnostic.getVolts(resultat);
                    }

                    val timer = Timer().also { timerEnCours = it };
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel();

                            Log.d(tag, "AVANT CFA")
                            sousEtapeAttendu =  SousEtape.courantBatSOHAAttendu;
                            PeripheralCentralManager.instance.sendCharacterCommand(
                                PeripheralCentralManager.instance.connectedPeripheral!!,
                                "@L;"
                            );
                        }
                    }, 1000 /* delay en millisecond */);
                }
            } else if (sousEtapeAttendu == SousEtape.courantBatSOHAAttendu) {
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@L;",
                    data,
                )

                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;

                    if(diagnostic.testMode) {
                        diagnostic.courantBatSohA = 11.659F;
                    }
                    else {
                        // The "@L;" reading goes through getAmperesFaibles, while the "@H;"
                        // reading later uses getAmperesForts.
                        diagnostic.courantBatSohA = diagnostic.getAmperesFaibles(resultat);
                    }

                    val timer = Timer().also { timerEnCours = it };
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel();

                            Log.d(tag, "AVANT TCFO")
                            sousEtapeAttendu =  SousEtape.tensionBatSOHBAttendu;
                            PeripheralCentralManager.instance.sendCharacterCommand(
                                PeripheralCentralManager.instance.connectedPeripheral!!,
                                "@J;"
                            );
                        }
                    }, 1000 /* delay en millisecond */);
                }
            } else if (sousEtapeAttendu == SousEtape.tensionBatSOHBAttendu) {
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@J;",
                    data,
                )

                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;

                    if(diagnostic.testMode) {
                        diagnostic.tensionBatSohB = 11.533F;
                    }
                    else {
                        diagnostic.tensionBatSohB = diagnostic.getVolts(resultat);
                    }

                    val timer = Timer().also { timerEnCours = it };
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel();

                            Log.d(tag, "AVANT CFO")
                            sousEtapeAttendu =  SousEtape.courantBatSOHBAttendu;
                            PeripheralCentralManager.instance.sendCharacterCommand(
                                PeripheralCentralManager.instance.connectedPeripheral!!,
                                "@H;"
                            );
                        }
                    }, 1000 /* delay en millisecond */);
                }
            } else if (sousEtapeAttendu == SousEtape.courantBatSOHBAttendu) {
                val resultat = PeripheralCentralManager.instance.decodeResponse(
                    "@H;",
                    data,
                )

                if (resultat.success || diagnostic.testMode) {
                    sousEtapeAttendu = SousEtape.aucune;

                    if(diagnostic.testMode) {
                        diagnostic.courantBatSohB = 96.239F;
                    }
                    else {
                        // Last reading of the chain. Everything after it runs once per completed
                        // test.
                        diagnostic.courantBatSohB = diagnostic.getAmperesForts(resultat);
                    }

                    // Marquer le test de batterie comme complet
                    if (diagnostic.typeTest == TypeTest.BATTERIE_SIMPLE) {
                        diagnostic.testBatterieSimple.isComplete = true
                    }
                    else if (diagnostic.typeTest == TypeTest.BATTERIE_AVANCE) {
                        diagnostic.testBatterieAvance.isComplete = true
                    }

                    // Hides the bar and clears both text fields. That leaves tempsRestant empty if
                    // the verdict below matches none of the listed results.
                    activity!!.runOnUiThread {
                        progressCircle.visibility = View.INVISIBLE;

                        titre.text = getString(R.string.test_de_la_batterie_termine);
                        val texte = requireView().findViewById<TextView>(R.id.texte)
                        texte.text = ""
                        tempsRestant.text = "";
                        titre.visibility = View.VISIBLE
                    }

                    // Runs after isComplete is set and all measured values are stored.
                    val result = diagnostic.analyseResultats();
                    var tmpSOC: Float = if (diagnostic.typeTest == TypeTest.BATTERIE_AVANCE) {
                        // The !! throws if soc is still null for the chosen test type at this
                        // point.
                        diagnostic.testBatterieAvance.soc!!
                    } else {
                        diagnostic.testBatterieSimple.soc!!
                    };
                    // Clamped to 0..100 for display only. For example, 104.3 shows as 100 and -2.0
                    // shows as 0.
                    if (tmpSOC > 100f) {
                        tmpSOC = 100f;
                    }
                    else if (tmpSOC < 0f) {
                        tmpSOC = 0f;
                    }

                    // Valeur brute, non bornée, utilisée pour retrouver le courant
                    val sohBrut = if (diagnostic.typeTest == TypeTest.BATTERIE_AVANCE) {
                        diagnostic.testBatterieAvance.soh!!
                    } else {
                        diagnostic.testBatterieSimple.soh!!
                    };
                    // Display copy of sohBrut, clamped the same way. sohBrut itself stays
                    // unclamped for revertSOH.
                    var tmpSOH = sohBrut;
                    if (tmpSOH > 100f) {
                        tmpSOH = 100f;
                    }
                    else if (tmpSOH < 0f) {
                        tmpSOH = 0f;
                    }

                    activity!!.runOnUiThread {

                        val soc = requireView().findViewById<TextView>(R.id.soc)
                        // toLong truncates rather than rounds, so 87.9 shows as "87%".
                        soc.text = tmpSOC.toLong().toString() + "%";

                        val socvolt = requireView().findViewById<TextView>(R.id.socvolts)
                        // Two decimals in the default locale, for example 12.401 becomes "12.40V".
                        // Some locales use a comma as the separator.
                        socvolt.text = "%.2f".format(diagnostic.tensionBatSoc) + "V";

                        val soh = requireView().findViewById<TextView>(R.id.soh)
                        soh.text = tmpSOH.toLong().toString() + "%";

                        val courantsoh = requireView().findViewById<TextView>(R.id.sohamperes)
                        // The returned value is printed with its default toString, followed by
                        // "A".
                        var courant = diagnostic.revertSOH(sohBrut);
                        courantsoh.text = courant.toString() + "A";


                        val res = requireView().findViewById<LinearLayout>(R.id.resultSOCSOH)
                        res.visibility = View.VISIBLE;
                        imgResult.visibility = View.VISIBLE;
                    }

                    // Each known verdict shows its readable text. The image is green for
                    // BatterieChargeeEtOperationnelle, red for the two "ARemplacer" results of the
                    // strongly discharged case (BatterieFortementDechargeeARemplacer and
                    // BatterieFortementDechargeeARemplacerAuProchainEntretien), and orange for the
                    // others listed.
                    if (result == TestResult.BatterieChargeeEtOperationnelle) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_green)
                            )
                        }
                    } else if (result == TestResult.BatterieChargeePrevoirRemplacementAuProchainEntretien) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_orange)
                            )
                        }

                    } else if (result == TestResult.BatterieChargeeMaisARemplacer) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_orange)
                            )
                        }
                    } else if (result == TestResult.BatterieARechargerRemplacementNonNecessaire) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_orange)
                            )
                        }
                    } else if (result == TestResult.BatterieARechargerPrevoirRemplacementAuProchainEntretien) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_orange)
                            )
                        }
                    } else if (result == TestResult.BatterieFaiblementDechargeeMaisARemplacer) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_orange)
                            )
                        }
                    } else if (result == TestResult.BatterieFortementDechargeeARemplacer) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_red)
                            )
                        }
                    } else if (result == TestResult.BatterieFortementDechargeeARecharger) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_orange)
                            )
                        }
                    } else if (result == TestResult.BatterieFortementDechargeeARemplacerAuProchainEntretien) {
                        activity!!.runOnUiThread {
                            tempsRestant.text = result.toHumanReadable(requireContext());
                            tempsRestant.visibility = View.VISIBLE
                            imgResult.setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.test_simple_red)
                            )
                        }
                    }

                    // The button appears only after a complete run. It hands control back to the
                    // CHOIX_TEST step through diagnosticActivity.
                    activity!!.runOnUiThread {
                        autreTest.visibility = View.VISIBLE
                        autreTest.setOnClickListener {
                            diagnosticActivity.replaceFragment(Etape.CHOIX_TEST);
                        }
                    }
                }
            }
        }

        // PREMIER TIRAGE
        sousEtapeAttendu = SousEtape.tensionAvantAttenteAttendu;
        // Starts the chain on every resume. The !! throws if no peripheral is connected when the
        // fragment resumes.
        PeripheralCentralManager.instance.sendCharacterCommand(
            PeripheralCentralManager.instance.connectedPeripheral!!,
            "@T;"
        );
    }
}
