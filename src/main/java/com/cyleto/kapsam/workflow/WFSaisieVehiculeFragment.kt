package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand

/**
 * Le fragment workflow_saisie_vehicule
 */
class WFSaisieVehiculeFragment : DiagnosticFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_workflow_saisie_vehicule, container, false)


        // Ajouter la logique pour le bouton "valider"
        val btnValiderVehicule = view.findViewById<ImageButton>(R.id.btn_valider_vehicule)
        btnValiderVehicule.setOnClickListener {
            // The registration is required. When it is empty, an error is shown on the field and
            // the flow does not advance.
            if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.immatriculation).text)) {
                requireView().findViewById<EditText>(R.id.immatriculation).error = getString(R.string.immatriculation_est_requis)
            } else {
                // The registration is stored in upper case, e.g. "ab-123-cd" becomes "AB-123-CD".
                diagnostic.informationsVehicule.immatriculation = requireView().findViewById<EditText>(R.id.immatriculation).text.toString().toUpperCase()

                if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.marque).text)) {
                    // Optional fields are lowercased and then capitalized, e.g. "PEUGEOT" becomes
                    // "Peugeot". An empty field clears any earlier value.
                    diagnostic.informationsVehicule.marque = (requireView().findViewById<EditText>(R.id.marque).text.toString().toLowerCase()).capitalize()
                } else diagnostic.informationsVehicule.marque = null
                if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.modele).text)) {
                    diagnostic.informationsVehicule.modele = (requireView().findViewById<EditText>(R.id.modele).text.toString().toLowerCase()).capitalize()
                } else diagnostic.informationsVehicule.modele = null
                if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.motorisation).text)) {
                    diagnostic.informationsVehicule.motorisation = (requireView().findViewById<EditText>(R.id.motorisation).text.toString().toLowerCase()).capitalize()
                } else diagnostic.informationsVehicule.motorisation = null

                diagnosticActivity.replaceFragment(Etape.SAISIE_CLIENT)
            }
        }

        // Récupère le coefficient de tension renvoyé par le périphérique
        PeripheralCentralManager.instance.onPeripheralGotData = { peripheral, data ->
            Log.d(tag, "GOTDATA" + String(data))
            // decodeResponse never returns null, so every packet reaches setVoltCoef; a reply
            // without a readable value resets voltCoef to its default.
            val calibE = PeripheralCentralManager.instance.decodeResponse("@E;", data)
            if (calibE != null){

                Log.d("GOTDATA","recuperation du coef")
                diagnostic.setVoltCoef(calibE)
                Log.d("GOTDATA","coef:"+diagnostic.voltCoef)

            }

        }
        // The data handler is registered before the "@E;" request is sent, so a handler is already
        // in place when the reply arrives. The request is sent again each time the view is
        // created.
        // A peripheral must already be connected at this point, or !! throws.
        PeripheralCentralManager.instance.sendCharacterCommand(PeripheralCentralManager.instance.connectedPeripheral!!, "@E;")



        return view
    }

    override fun onResume() {
        super.onResume()

        // Assigner les vues à des variables
        val immaTextView = requireView().findViewById<TextView>(R.id.immaText)
        val modeleTextView = requireView().findViewById<TextView>(R.id.modeleText)
        val moteurTextView = requireView().findViewById<TextView>(R.id.moteurText)
        val marqueTextView = requireView().findViewById<TextView>(R.id.marqueText)

        // Mettre à jour immaTextView avec l'immatriculation
        if (diagnostic.informationsVehicule.immatriculation != null) {
            immaTextView.text = diagnostic.informationsVehicule.immatriculation
            // Mettre à jour modeleTextView avec le modèle
            if (diagnostic.informationsVehicule.modele != null) {
                modeleTextView.text = diagnostic.informationsVehicule.modele
            }

            // Mettre à jour moteurTextView avec la motorisation
            if (diagnostic.informationsVehicule.motorisation != null) {
                moteurTextView.text = diagnostic.informationsVehicule.motorisation
            }

            // Mettre à jour marqueTextView avec la marque
            if (diagnostic.informationsVehicule.marque != null) {
                marqueTextView.text = diagnostic.informationsVehicule.marque
            }
        }
    }
}
