package com.cyleto.kapsam.diagnostic

/**
 * Battery rating standard; declaration order sets each constant's ordinal.
 */
enum class NormeBatterie{
    SAE,    //USA Etats-unis
    DIN,    // Allemagne
    CEI,
    EN      // Europe
}
