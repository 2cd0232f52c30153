package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.TypeTest

class WFSaisieCCAFragment : DiagnosticFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_workflow_saisie_cca, container, false)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Bouton suivant
        view!!.findViewById<Button>(R.id.next_button).setOnClickListener() {
            // Si le CCA n'est pas saisi
            if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.cca_numberpicker).text)) {
                view!!.findViewById<EditText>(R.id.cca_numberpicker).error = getString(R.string.cca_est_obligatoire)
            } else {
                // Text that is no Int (too long, or a lone sign) counts as 0 and so gets the range
                // error below.
                val cca_val = view!!.findViewById<EditText>(R.id.cca_numberpicker).text.toString().toIntOrNull() ?: 0

                // Si le CCA n'est pas entre 10 et 9999 => on affiche l'erreur sur le champ
                if(cca_val < 10 || cca_val > 9999) {
                    view!!.findViewById<EditText>(R.id.cca_numberpicker).error = getString(R.string.cca_doit_etre_compris_entre_10_et_9999)
                } else {
                    // on sauvegarde le cca saisi pour l'utiliser dans les calculs SOC ou SOH plus tard
                    diagnostic.cca = cca_val

                    // A simple battery test goes straight to the SOC/SOH calculations. Every other
                    // test type first asks for the duration.
                    if (diagnostic.typeTest == TypeTest.BATTERIE_SIMPLE) {
                        diagnosticActivity.replaceFragment(Etape.CALCULS_SOC_SOH)
                    } else {
                        diagnosticActivity.replaceFragment(Etape.SAISIE_DUREE)
                    }
                }
            }
        }
    }
}
