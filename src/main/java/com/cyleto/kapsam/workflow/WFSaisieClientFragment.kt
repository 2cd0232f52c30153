/*
 * Collects the customer's details for the diagnostic being built, when the next button is pressed.
 * Last name and first name are required: checking stops at the first one that is empty, which gets
 * an error message, and the screen stays on this step. Once both are filled, every field is copied
 * into diagnostic.informationsClient, with each empty optional field stored as null. The activity
 * then moves on to the step where the item to test is chosen.
 */
package com.cyleto.kapsam.workflow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Etape

class WFSaisieClientFragment : DiagnosticFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_workflow_saisie_client, container, false)

        return view
    }

    /**
     * The click listener is set here rather than in onCreateView, so it is attached again each
     * time the fragment resumes. setOnClickListener replaces any earlier listener, so clicks never
     * stack. By this point view has been created, so view!! holds.
     */
    override fun onResume() {
        super.onResume()

        // Each click reads the fields again from the view, so whatever is typed when next is
        // pressed is what gets saved.
        view!!.findViewById<ImageButton>(R.id.next_button).setOnClickListener() {
            // Si le nom du client n'est pas saisi
            if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.nom).text)) {
                view!!.findViewById<EditText>(R.id.nom).error = getString(R.string.nom_est_requis)

            // Le prénom est-il vide ?
            } else if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.prenom).text)) {
                // This check is only reached when nom is filled, so a single click shows at most
                // one error.
                view!!.findViewById<EditText>(R.id.prenom).error = getString(R.string.prenom_est_requis)

            } else {
                // Nom et prénom du client
                diagnostic.informationsClient.nom = view!!.findViewById<EditText>(R.id.nom).text.toString()
                // A name made only of spaces counts as filled, because TextUtils.isEmpty checks
                // only length. Names are stored without trimming.
                diagnostic.informationsClient.prenom = view!!.findViewById<EditText>(R.id.prenom).text.toString()

                // Télhéphone
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.telephone).text)) {
                    // An empty optional field writes null instead of an empty string. This also
                    // clears any value saved on an earlier pass through this step.
                    diagnostic.informationsClient.telephone = view!!.findViewById<EditText>(R.id.telephone).text.toString()
                } else diagnostic.informationsClient.telephone = null

                // l'email
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.email).text)) {
                    diagnostic.informationsClient.email = view!!.findViewById<EditText>(R.id.email).text.toString()
                } else diagnostic.informationsClient.email = null

                // l'adresse ligne 1
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.adresse_ligne_1).text)) {
                    diagnostic.informationsClient.adresse1 = view!!.findViewById<EditText>(R.id.adresse_ligne_1).text.toString()
                } else diagnostic.informationsClient.adresse1 = null

                // l'adresse ligne 2
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.adresse_ligne_2).text)) {
                    diagnostic.informationsClient.adresse2 = view!!.findViewById<EditText>(R.id.adresse_ligne_2).text.toString()
                } else diagnostic.informationsClient.adresse2 = null

                // Le code postal
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.code_postal).text)) {
                    diagnostic.informationsClient.codePostal = view!!.findViewById<EditText>(R.id.code_postal).text.toString()
                } else diagnostic.informationsClient.codePostal = null

                // La ville
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.ville).text)) {
                    diagnostic.informationsClient.ville = view!!.findViewById<EditText>(R.id.ville).text.toString()
                } else diagnostic.informationsClient.ville = null

                // Le pays
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.pays).text)) {
                    diagnostic.informationsClient.pays = view!!.findViewById<EditText>(R.id.pays).text.toString()
                } else diagnostic.informationsClient.pays = null

                // L'étape suivant après la saisie du client est le choix
                // de l'objet à tester
                diagnosticActivity.replaceFragment(Etape.CHOIX_TEST)
            }
        }
    }
}
