/*
 * Runs the diagnostic workflow on one host screen. The activity holds a single Diagnostic for its
 * whole life, and each workflow step is shown by swapping a newly built fragment into
 * R.id.fragment_container. Step fragments move the workflow on by calling replaceFragment with the
 * next Etape, as WFVehiculeNonDemarreFragment does, so the order of steps is set by those callers
 * and not here. The first step is pushed only on a first start.
 */
package com.cyleto.kapsam

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.workflow.WFCalculsEtatAlternateurFragment
import com.cyleto.kapsam.workflow.WFCalculsSOCSOHFragment
import com.cyleto.kapsam.workflow.WFChoixTestFragment
import com.cyleto.kapsam.workflow.WFDemarrerVehiculeFragment
import com.cyleto.kapsam.workflow.WFRapportFinalFragment
import com.cyleto.kapsam.workflow.WFSaisieCCAFragment
import com.cyleto.kapsam.workflow.WFSaisieClientFragment
import com.cyleto.kapsam.workflow.WFSaisieDureeFragment
import com.cyleto.kapsam.workflow.WFSaisieNormeBatterieFragment
import com.cyleto.kapsam.workflow.WFSaisieTypeBatterieFragment
import com.cyleto.kapsam.workflow.WFSaisieVehiculeFragment
import com.cyleto.kapsam.workflow.WFVehiculeNonDemarreFragment
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsActivity

/**
 * Holds the Diagnostic of the connected tester and shows the fragment of each workflow step,
 * starting with the vehicle entry.
 */
open class DiagnosticActivity : BLEPeripheralsActivity() {
    /**
     * Built with the activity object and read by every step fragment, so a recreated activity
     * starts from a fresh Diagnostic().
     */
    val diagnostic = Diagnostic()

    /**
     * Constructor references, so each lookup builds a new fragment instance. getValue throws
     * NoSuchElementException for an Etape that is missing from this map.
     */
    private val fragments: Map<Etape, () -> Fragment> = mapOf(
        Etape.SAISIE_VEHICULE to ::WFSaisieVehiculeFragment,
        Etape.SAISIE_CLIENT to ::WFSaisieClientFragment,
        Etape.CHOIX_TEST to ::WFChoixTestFragment,
        Etape.SAISIE_TYPE_BATTERIE to ::WFSaisieTypeBatterieFragment,
        Etape.SAISIE_NORME_BATTERIE to ::WFSaisieNormeBatterieFragment,
        Etape.SAISIE_CCA to ::WFSaisieCCAFragment,
        Etape.SAISIE_DUREE to ::WFSaisieDureeFragment,
        Etape.CALCULS_SOC_SOH to ::WFCalculsSOCSOHFragment,
        Etape.RAPPORT_FINAL to ::WFRapportFinalFragment,
        Etape.DEMARRER_VEHICULE to ::WFDemarrerVehiculeFragment,
        Etape.VEHICULE_NON_DEMARRE to ::WFVehiculeNonDemarreFragment,
        Etape.CALCULS_ETAT_ALTERNATEUR to ::WFCalculsEtatAlternateurFragment
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostic)
        // After recreation the fragment manager restores the step that was shown, and replacing it
        // here would add a second entry to the back stack.
        if (savedInstanceState == null) replaceFragment(Etape.SAISIE_VEHICULE)
    }

    /**
     * Steps are often reached from the tester's data callbacks, off the main thread, so the
     * transaction is posted to it.
     */
    fun replaceFragment(etape: Etape) {
        runOnUiThread {
            // Each step is added to the back stack, so Back returns to the previous step's
            // fragment before it closes the activity.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragments.getValue(etape)())
                .addToBackStack(null)
                .commit()
        }
    }
}
