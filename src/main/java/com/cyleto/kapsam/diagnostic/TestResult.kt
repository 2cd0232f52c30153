/*
 * Enumerates the verdicts of battery and alternator tests and turns each into user-facing text.
 * Battery verdicts pair a charge state with how soon replacement is due. The alternator verdicts
 * are the ones TestAlternateur writes into its resultat field. toHumanReadable needs an Android
 * Context to resolve the text, so it can only run where one is available.
 */
package com.cyleto.kapsam.diagnostic

import android.content.Context
import com.cyleto.kapsam.R

enum class TestResult {

    // Batterie
    BatterieChargeeEtOperationnelle,
    BatterieChargeePrevoirRemplacementAuProchainEntretien,
    BatterieChargeeMaisARemplacer,
    BatterieARechargerRemplacementNonNecessaire,
    BatterieARechargerPrevoirRemplacementAuProchainEntretien,
    BatterieFaiblementDechargeeMaisARemplacer,
    BatterieFortementDechargeeARemplacer,
    BatterieFortementDechargeeARecharger,
    BatterieFortementDechargeeARemplacerAuProchainEntretien,

    // Alternateur
    TestAlternateurKOTensionSup15V,             //tension batterie > 15V
    /**
     * Also returned by TestAlternateur.testPremier when the stabilised voltage does not exceed the
     * pre-start voltage, so it can appear with readings above 13 V.
     */
    TestAlternateurKOTensionInf13V,             //tension batterie < 13V
    /**
     * Chosen by testSecond when the peak voltage lies between 13 and 15 V inclusive, for example
     * 14.2 V.
     */
    TestAlternateurOK;                          //tension batterie de 13V et 15V

    /**
     * Resolves the text through context.getString, so it follows the app's current locale; a
     * constant given no branch of its own would show the resultat_inconnu text.
     */
    fun toHumanReadable (context : Context) : String
    {
        return when (this) {
            TestResult.BatterieChargeeEtOperationnelle -> context.getString (R.string.batterie_chargee_et_operationnelle)
            TestResult.BatterieChargeePrevoirRemplacementAuProchainEntretien -> context.getString (R.string.batterie_chargee_prevoir_remplacement_au_prochain_entretien)
            TestResult.BatterieChargeeMaisARemplacer -> context.getString (R.string.batterie_chargee_mais_a_remplacer)
            TestResult.BatterieARechargerRemplacementNonNecessaire -> context.getString (R.string.batterie_a_recharger_remplacement_non_necessaire)
            TestResult.BatterieARechargerPrevoirRemplacementAuProchainEntretien -> context.getString (R.string.batterie_a_rechargee_prevoir_remplacement_au_prochain_entretien)
            TestResult.BatterieFaiblementDechargeeMaisARemplacer -> context.getString (R.string.batterie_faiblement_dechargee_mais_a_remplacer)
            TestResult.BatterieFortementDechargeeARemplacer -> context.getString (R.string.batterie_fortement_dechargee_a_remplacer)
            TestResult.BatterieFortementDechargeeARecharger -> context.getString (R.string.batterie_fortement_dechargee_a_recharger)
            TestResult.BatterieFortementDechargeeARemplacerAuProchainEntretien -> context.getString (R.string.batterie_fortement_dechargee_a_remplacer_au_prochain_entretien)

            TestResult.TestAlternateurKOTensionSup15V -> context.getString (R.string.alternateur_ko_tension_sup_15v)
            TestResult.TestAlternateurKOTensionInf13V -> context.getString (R.string.alternateur_ko_tension_inf_13v)
            TestResult.TestAlternateurOK -> context.getString (R.string.alternateur_ok)

            else -> context.getString(R.string.resultat_inconnu)
        }
    }
}
