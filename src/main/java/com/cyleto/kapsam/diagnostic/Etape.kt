/*
 * Names the steps of a diagnostic run, from vehicle, client and garage entry through test and
 * battery settings to the calculations, the alternator check, the final report and an error state.
 */
package com.cyleto.kapsam.diagnostic

enum class Etape
{
    SAISIE_VEHICULE,
    SAISIE_CLIENT,
    SAISIE_GARAGE,
    CHOIX_TEST,
    SAISIE_TYPE_BATTERIE,
    SAISIE_NORME_BATTERIE,
    SAISIE_CCA,
    SAISIE_DUREE,
    CALCULS_SOC_SOH,
    RAPPORT_FINAL,
    DEMARRER_VEHICULE,
    VEHICULE_NON_DEMARRE,
    CALCULS_ETAT_ALTERNATEUR,
    ERREUR
}
