/*
 * Lets the user pick how long the advanced battery test runs. Each of the four buttons stores its
 * DureeTest value in diagnostic.testBatterieAvance and then asks diagnosticActivity to move on to
 * the CALCULS_SOC_SOH step. The layout is inflated in onCreateView, and the click handlers are
 * attached in onResume, once the view exists.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.DureeTest
import com.cyleto.kapsam.diagnostic.Etape

/**
 * Le fragment workflow_saisie_duree
 */
class WFSaisieDureeFragment : DiagnosticFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_workflow_saisie_duree, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The lookup throws if debug_button is not a Button in the layout.
        val debugbtn = requireView().findViewById<Button>(R.id.debug_button)
        // Handlers are set again on every resume. setOnClickListener replaces the earlier
        // listener, so a button never holds more than one.
        debugbtn.setOnClickListener {
            // The duration is written before replaceFragment is called, so it is already set when
            // the next step is requested.
            diagnostic.testBatterieAvance.dureeTest = DureeTest.DEBUG
            diagnosticActivity.replaceFragment(Etape.CALCULS_SOC_SOH)
        }

        val rapidebtn = requireView().findViewById<Button>(R.id.rapide_button)
        rapidebtn.setOnClickListener {
            diagnostic.testBatterieAvance.dureeTest = DureeTest.RAPIDE
            diagnosticActivity.replaceFragment(Etape.CALCULS_SOC_SOH)
        }

        val standardbtn = requireView().findViewById<Button>(R.id.standard_button)
        standardbtn.setOnClickListener {
            diagnostic.testBatterieAvance.dureeTest = DureeTest.STANDARD
            diagnosticActivity.replaceFragment(Etape.CALCULS_SOC_SOH)
        }

        val precisbtn = requireView().findViewById<Button>(R.id.precis_button)
        precisbtn.setOnClickListener {
            diagnostic.testBatterieAvance.dureeTest = DureeTest.PRECIS
            diagnosticActivity.replaceFragment(Etape.CALCULS_SOC_SOH)
        }
    }
}
