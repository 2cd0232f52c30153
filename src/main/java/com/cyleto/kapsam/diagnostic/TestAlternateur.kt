package com.cyleto.kapsam.diagnostic

class TestAlternateur {
    var tensionAvantDemarrage : Float? = null
    var tensionApresDemarrage : Float? = null
    var tensionApresStabilisation : Float? = null
    var tensionMaxApresObservation : Float? = null
    var isComplete : Boolean = false // Détermine si tous les tests ont été réalisé et validés
    var isSuccess : Boolean = false // Si c'est vrai, le test a réussi
    var resultat : TestResult? = null

    /**
     * Only fails when the stabilised voltage is not above the pre-start voltage. On success it
     * returns OK without setting isComplete, isSuccess or resultat, so testSecond decides the
     * outcome. Both voltages must be set, or !! throws.
     */
    fun testPremier (): TestResult {
        // Partie1 :
        // ---------
        // 1- comparer la tensionApresStabilisation et la tensionAvantDemarrage
        //    renvoyer KO si la tension après stabilisation n'est pas supérieure

        var etatTest = TestResult.TestAlternateurOK

        if (tensionApresStabilisation!! <= tensionAvantDemarrage!!) {
            // This case reports the under-13V result too.
            etatTest = TestResult.TestAlternateurKOTensionInf13V
            isSuccess = false
            isComplete = true
            resultat = etatTest
        }

        return etatTest

    }

    /**
     * Bounds are inclusive: 13.0 and 15.0 pass, 15.1 gives Sup15V and 12.9 gives Inf13V.
     * tensionMaxApresObservation must be set, or !! throws.
     */
    fun testSecond (): TestResult {
        when {
            15 < tensionMaxApresObservation!! -> {
                isSuccess = false
                isComplete = true
                resultat = TestResult.TestAlternateurKOTensionSup15V
            }
            13 > tensionMaxApresObservation!! -> {
                isSuccess = false
                isComplete = true
                resultat = TestResult.TestAlternateurKOTensionInf13V
            }
            else -> {
                isSuccess = true
                isComplete = true
                resultat = TestResult.TestAlternateurOK
            }
        }
        return resultat!!
    }

}
