/*
 * Holds optional vehicle details; every field starts null until assigned.
 */
package com.cyleto.kapsam.diagnostic

class InformationsVehicule {
    var immatriculation: String? = null
    var marque: String? = null
    var modele: String? = null
    var motorisation: String? = null
}
