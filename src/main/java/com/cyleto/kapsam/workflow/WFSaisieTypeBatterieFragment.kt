/*
 * Lets the user pick the battery type. Each of the three buttons writes its TypeBatterie value to
 * diagnostic.typeBatterie and then asks diagnosticActivity to move on to the SAISIE_NORME_BATTERIE
 * step. Handlers are attached in onResume, once the view inflated in onCreateView exists.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.TypeBatterie

/**
 * Le fragment workflow_saisie_type_batterie
 */
class WFSaisieTypeBatterieFragment : DiagnosticFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_workflow_saisie_type_batterie, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The lookup throws if std_button is not a Button in the layout.
        val stdbtn = requireView().findViewById<Button>(R.id.std_button)
        stdbtn.setOnClickListener {
            // The type is stored before replaceFragment is called, so it is set when the next step
            // is requested. Pressing another button later overwrites it.
            diagnostic.typeBatterie = TypeBatterie.STD
            diagnosticActivity.replaceFragment(Etape.SAISIE_NORME_BATTERIE)
        }

        val agmbtn = requireView().findViewById<Button>(R.id.agm_button)
        agmbtn.setOnClickListener {
            diagnostic.typeBatterie = TypeBatterie.AGM
            diagnosticActivity.replaceFragment(Etape.SAISIE_NORME_BATTERIE)
        }

        val gelbtn = requireView().findViewById<Button>(R.id.gel_button)
        gelbtn.setOnClickListener {
            diagnostic.typeBatterie = TypeBatterie.GEL
            diagnosticActivity.replaceFragment(Etape.SAISIE_NORME_BATTERIE)
        }
    }
}
