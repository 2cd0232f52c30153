/*
 * Lets the user pick the standard the battery is rated under. Each of the four buttons writes its
 * NormeBatterie value to diagnostic.normeBatterie and then asks diagnosticActivity to move on to
 * the SAISIE_CCA step. Handlers are attached in onResume, after onCreateView has inflated the
 * layout, because requireView throws while no view exists.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.NormeBatterie

/**
 * Le fragment workflow_saisie_norme_batterie
 */
class WFSaisieNormeBatterieFragment : DiagnosticFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_workflow_saisie_norme_batterie, container, false)
    }

    override fun onResume() {
        super.onResume()

        val saebtn = requireView().findViewById<Button>(R.id.sae_button)
        // Running this again on each resume does not stack handlers, since setOnClickListener
        // replaces any earlier one.
        saebtn.setOnClickListener {
            diagnostic.normeBatterie = NormeBatterie.SAE
            diagnosticActivity.replaceFragment(Etape.SAISIE_CCA)
        }

        val dinbtn = requireView().findViewById<Button>(R.id.din_button)
        dinbtn.setOnClickListener {
            diagnostic.normeBatterie = NormeBatterie.DIN
            diagnosticActivity.replaceFragment(Etape.SAISIE_CCA)
        }

        val ceibtn = requireView().findViewById<Button>(R.id.cei_button)
        ceibtn.setOnClickListener {
            diagnostic.normeBatterie = NormeBatterie.CEI
            diagnosticActivity.replaceFragment(Etape.SAISIE_CCA)
        }

        val enbtn = requireView().findViewById<Button>(R.id.en_button)
        enbtn.setOnClickListener {
            diagnostic.normeBatterie = NormeBatterie.EN
            diagnosticActivity.replaceFragment(Etape.SAISIE_CCA)
        }
    }
}
