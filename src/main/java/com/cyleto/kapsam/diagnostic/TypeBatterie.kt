package com.cyleto.kapsam.diagnostic

//TYPE DE BATTERIE
enum class TypeBatterie{
    /**
     * Battery technology; declaration order sets each constant's ordinal.
     */
    STD, // Conventionnelle
    AGM, // AGM - Absorbant Glass Mat
    GEL  // Gel acide au plomb tecnologie
}
