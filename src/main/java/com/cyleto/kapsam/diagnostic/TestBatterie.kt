package com.cyleto.kapsam.diagnostic

/**
 * Open so TestBatterieAvance can add a duration. Every measure starts null until read.
 */
open class TestBatterie {
    var tensionSOHA : Float? = null
    var tensionSOHB : Float? = null
    var tensionSOC : Float? = null
    var temperature : Float? = null
    var courantSOHA : Float? = null
    var courantSOHB : Float? = null
    var soh : Float? = null
    var soc : Float? = null
    var isComplete : Boolean = false // Détermine si tous les tests ont été réalisé et validés
    var resultat : TestResult? = null
}
