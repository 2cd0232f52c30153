/*
 * Shows the test-choice screen of a diagnostic flow, hiding buttons for tests the diagnostic
 * already marks complete and showing the report button once any test is done. Each resume installs
 * a callback on the shared PeripheralCentralManager. A click shows a progress dialog, stores the
 * chosen action in the local nextCommand and sends a command to the connected peripheral. The
 * three test buttons send "@B;" first, check the decoded reply against voltage limits, and then
 * send a "@M;" command. When the matching "@M;" reply arrives, the callback is cleared, the dialog
 * dismissed, diagnostic.typeTest set and the activity moved to the next step.
 */
package com.cyleto.kapsam.workflow

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.TypeTest
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.Response
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand

class WFChoixTestFragment : DiagnosticFragment() {

    /**
     * Kept as a field so the data callback, which runs after the click, can dismiss the dialog
     * that the click opened.
     */
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_workflow_choix_test, container, false)

        val testSimpleButton = view.findViewById<LinearLayout>(R.id.test_simple_button)
        val testAvanceButton = view.findViewById<LinearLayout>(R.id.test_avance_button)
        val testAlternateurButton = view.findViewById<LinearLayout>(R.id.test_alternateur_button)
        val reportButton = view.findViewById<LinearLayout>(R.id.report_button)

        // Example: if only the simple test is complete, the simple button is hidden, the report
        // button is shown and the advanced button stays visible; a complete advanced test also
        // hides the simple button.
        if(diagnostic.testBatterieSimple.isComplete || diagnostic.testBatterieAvance.isComplete) {
            testSimpleButton.visibility = View.GONE
            reportButton.visibility = View.VISIBLE
        }

        if(diagnostic.testBatterieAvance.isComplete) {
            testAvanceButton.visibility = View.GONE
            testSimpleButton.visibility = View.GONE
            reportButton.visibility = View.VISIBLE
        }

        if(diagnostic.testAlternateur.isComplete) {
            testAlternateurButton.visibility = View.GONE
            reportButton.visibility = View.VISIBLE
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // view!! relies on onCreateView having returned a view; the buttons are looked up again
        // here to attach listeners.
        val testSimpleButton = view!!.findViewById<LinearLayout>(R.id.test_simple_button)
        val testAvanceButton = view!!.findViewById<LinearLayout>(R.id.test_avance_button)
        val testAlternateurButton = view!!.findViewById<LinearLayout>(R.id.test_alternateur_button)
        val reportButton = view!!.findViewById<LinearLayout>(R.id.report_button)

        // Captured by both the click listeners and the data callback, so it ties a peripheral
        // reply to the button that caused it; while it is empty, no step after the voltage check
        // matches.
        var nextCommand: String = ""

        // Replaces any earlier handler on the singleton; the label lets each return leave only
        // this callback.
        PeripheralCentralManager.instance.onPeripheralGotData = onPeripheralGotData@{peripheral, data ->
            // Réponse à la lecture de la tension batterie
            val response: Response = PeripheralCentralManager.instance.decodeResponse("@B;", data)
            // The "@B;" decoding is tried first, and the "@M;" replies are checked only when it
            // fails, so a voltage reply never triggers navigation.
            if (response.success) {
                // Limits apply only outside testMode. Example: a reading of 2.5 is below 3.0 and
                // shows min_volt_test; 17 is above 16.0 and shows max_volts_test; 12.6 passes on
                // to the mode command.
                if (!diagnostic.testMode && diagnostic.getVolts(response) < 3.0f) {
                    // Clearing the pending action means no later "@M;" reply matches a navigation
                    // branch, so the user stays on this screen.
                    nextCommand = ""
                    // Dismissing the dialog and showing the alert are both posted to the UI
                    // thread.
                    activity!!.runOnUiThread {
                        progressDialog!!.dismiss()
                        AlertDialog.Builder(context)
                            .setMessage(getString(R.string.min_volt_test))
                            .setCancelable(true)
                            .setPositiveButton(
                                "Ok", null
                            )
                            .show()
                    }
                    return@onPeripheralGotData
                }
                else if (!diagnostic.testMode && diagnostic.getVolts(response) > 16.0f) {
                    nextCommand = ""
                    activity!!.runOnUiThread {
                        progressDialog!!.dismiss()
                        AlertDialog.Builder(context)
                            .setMessage(getString(R.string.max_volts_test))
                            .setCancelable(true)
                            .setPositiveButton(
                                "Ok", null
                            )
                            .show()
                    }
                    return@onPeripheralGotData
                }
                else if (nextCommand == "SIMPLE") {
                    // SIMPLE and AVANCE send the same "@M;0001;" command; only nextCommand tells
                    // their replies apart.
                    PeripheralCentralManager.instance.sendCharacterCommand(
                        PeripheralCentralManager.instance.connectedPeripheral!!, "@M;0001;"
                    )
                }
                else if (nextCommand == "AVANCE") {
                    PeripheralCentralManager.instance.sendCharacterCommand(
                        PeripheralCentralManager.instance.connectedPeripheral!!, "@M;0001;"
                    )
                }
                else if (nextCommand == "ALTERNATEUR") {
                    // ALTERNATEUR uses "@M;0003;", whose reply is matched by its own branch below.
                    PeripheralCentralManager.instance.sendCharacterCommand(
                        PeripheralCentralManager.instance.connectedPeripheral!!, "@M;0003;"
                    )
                }
            } else if (PeripheralCentralManager.instance.decodeResponse("@M;0001;", data).success && nextCommand == "SIMPLE") {
                // Changement de mode exécuté
                PeripheralCentralManager.instance.resetOnPeripheralGotData()
                // Safe call: the dialog may be null if the UI thread has not yet run the click's
                // show block.
                progressDialog?.dismiss()
                diagnostic.typeTest = TypeTest.BATTERIE_SIMPLE
                diagnosticActivity.replaceFragment(Etape.SAISIE_TYPE_BATTERIE)
            } else if (PeripheralCentralManager.instance.decodeResponse("@M;0001;", data).success && nextCommand == "AVANCE") {
                // Changement de mode exécuté
                PeripheralCentralManager.instance.resetOnPeripheralGotData()
                progressDialog?.dismiss()
                diagnostic.typeTest = TypeTest.BATTERIE_AVANCE
                // If the simple test is already complete, the advanced test goes to SAISIE_DUREE;
                // otherwise it starts at SAISIE_TYPE_BATTERIE.
                if(diagnostic.testBatterieSimple.isComplete) {
                    diagnosticActivity.replaceFragment(Etape.SAISIE_DUREE)
                }
                else {
                    diagnosticActivity.replaceFragment(Etape.SAISIE_TYPE_BATTERIE)
                }
            } else if (PeripheralCentralManager.instance.decodeResponse("@M;0003;", data).success && nextCommand == "ALTERNATEUR") {
                // Changement de mode exécuté
                PeripheralCentralManager.instance.resetOnPeripheralGotData()
                progressDialog?.dismiss()
                diagnostic.typeTest = TypeTest.ALTERNATEUR
                diagnosticActivity.replaceFragment(Etape.DEMARRER_VEHICULE)
            } else if (PeripheralCentralManager.instance.decodeResponse("@M;0000;", data).success && nextCommand == "REPORT") {
                // Changement de mode exécuté
                PeripheralCentralManager.instance.resetOnPeripheralGotData()
                progressDialog?.dismiss()
                // Going to the report sets no test type, so typeTest is cleared.
                diagnostic.typeTest = null
                diagnosticActivity.replaceFragment(Etape.RAPPORT_FINAL)
            }
        }

        // The dialog is posted to the UI thread, and nextCommand is set before the command is
        // sent, so the reply is matched against the right action.
        testSimpleButton.setOnClickListener {
            activity!!.runOnUiThread {
                progressDialog = ProgressDialog.show(activity, getString(R.string.connecting), getString(R.string.switching_mode))
            }
            nextCommand = "SIMPLE"
            PeripheralCentralManager.instance.sendCharacterCommand(
                PeripheralCentralManager.instance.connectedPeripheral!!, "@B;"
            )
        }
        testAvanceButton.setOnClickListener {
            activity!!.runOnUiThread {
                progressDialog = ProgressDialog.show(activity, getString(R.string.connecting), getString(R.string.switching_mode))
            }
            nextCommand = "AVANCE"
            PeripheralCentralManager.instance.sendCharacterCommand(
                PeripheralCentralManager.instance.connectedPeripheral!!, "@B;"
            )
        }
        testAlternateurButton.setOnClickListener {
            activity!!.runOnUiThread {
                progressDialog = ProgressDialog.show(activity, getString(R.string.connecting), getString(R.string.switching_mode))
            }
            nextCommand = "ALTERNATEUR"
            PeripheralCentralManager.instance.sendCharacterCommand(
                PeripheralCentralManager.instance.connectedPeripheral!!, "@B;"
            )
        }
        // The report skips the voltage read and sends "@M;0000;" directly; its reply is handled by
        // the last branch of the callback.
        reportButton.setOnClickListener {
            activity!!.runOnUiThread {
                progressDialog = ProgressDialog.show(activity, getString(R.string.connecting), getString(R.string.switching_mode))
            }
            nextCommand = "REPORT"
            PeripheralCentralManager.instance.sendCharacterCommand(
                PeripheralCentralManager.instance.connectedPeripheral!!, "@M;0000;"
            )
        }
    }

}
