/*
 * Labels the sub-steps of the alternator and battery tests, with aucune meaning no step; battery
 * steps cover temperature, a charge voltage and two voltage/current health pairs.
 */
package com.cyleto.kapsam.diagnostic

enum class SousEtape {
    aucune,
    // Sous-tests test Alternateur
    tensionAvantDemarrageAttendu,
    tensionAvantAttenteAttendu,
    tensionApresAttenteAttendu,
    tensionPendantDemarrage,
    changementDeModeAttendu,
    tensionApresStabilisationAttendu,
    tensionMaxApresObservationAttendu,

    //Sous-tests test Batterie
    temperatureAttendu,
    tensionPourSOCAttendu,
    tensionBatSOHAAttendu,
    courantBatSOHAAttendu,
    tensionBatSOHBAttendu,
    courantBatSOHBAttendu,
}
