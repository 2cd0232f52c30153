/*
 * Holds the garage's name, address, contact details and logo for a diagnostic; every field starts
 * null, so a Garage that was never filled carries no values.
 */
package com.cyleto.kapsam.diagnostic

import android.graphics.Bitmap

class Garage
{
    var nomGarage: String? = null
    var adresse1Garage: String? = null
    var adresse2Garage: String? = null
    var codePostalGarage: String? = null
    var villeGarage: String? = null
    var paysGarage: String? = null
    var emailGarage: String? = null
    var telephoneGarage: String? = null
    var logoGarage: Bitmap? = null
}
