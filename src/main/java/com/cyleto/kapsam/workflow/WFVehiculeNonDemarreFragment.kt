package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape

/**
 * Reached when the volts did not move during the start wait: says so and offers to start again.
 */
class WFVehiculeNonDemarreFragment : DiagnosticFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_workflow_vehicule_non_demarre, container, false)
        view.findViewById<ImageButton>(R.id.btn_reessayer).setOnClickListener {
            diagnosticActivity.replaceFragment(Etape.DEMARRER_VEHICULE)
        }
        return view
    }
}
