/*
 * Holds one battery diagnostic: the garage, vehicle and client details, the chosen test, the
 * battery type, norm and rated CCA, the raw readings and the computed results. The get* converters
 * turn a BLE characteristic Response into volts, amperes or degrees. setVoltCoef adjusts the
 * voltage scale that getVolts applies. The converted values belong in the tension, courant and
 * temperature fields that the calculations read. calculerSOC must run before analyseResultats,
 * because analyseResultats reads resultSOC and, in the advanced test, the temperature-corrected
 * tensionBatSoc. analyseResultats then derives SOH from a two-point measurement, picks a
 * TestResult and copies readings and outcome into the record for the current test type.
 */
package com.cyleto.kapsam.diagnostic

import android.util.Log
import com.talderia.wframework.bluetooth_low_energy.character.Response
import java.util.Date

class Diagnostic {

    var garage: Garage = Garage()

    /**
     * Decides whether calculerSOC corrects for temperature, whether analyseResultats uses cca2 or
     * cca1, and which test record receives the results.
     */
    var typeTest: TypeTest? = null
    var typeBatterie: TypeBatterie? = null
    var normeBatterie: NormeBatterie? = null
    /**
     * Rated cold cranking current; it must be non-null before revertSOH or analyseResultats, whose
     * !! throws NullPointerException otherwise.
     */
    var cca: Int? = null

    var dateRapport: Date = Date()

    /**
     * Built once from dateRapport.toString() at construction, so a later change to dateRapport
     * does not change it. Date.toString has one-second resolution, so two reports created in the
     * same second get the same id.
     */
    var id: String = "diagnostic_$dateRapport"

    var informationsVehicule: InformationsVehicule = InformationsVehicule()
    var informationsClient: InformationsClient = InformationsClient()

    /**
     * Points A and B are two current/voltage readings whose differences give rMesure;
     * tensionBatSoc is the voltage used for SOC, and calculerSOC rewrites it in the advanced test.
     */
    var courantBatSohA : Float = 0f
    var courantBatSohB : Float = 0f
    var tensionBatSoc : Float = 0f
    var tensionBatSohA : Float = 0f
    var tensionBatSohB : Float = 0f
    var temperatureBat : Float = 0f

    /**
     * Percentages with no clamping: an STD battery at 12.8 V gives (12.8-11.89)/0.76*100 ≈ 120.
     */
    var resultSOC : Float = 0f
    var resultSOH : Float = 0f
    var rCalc : Float = 0f
    var rMesure : Float = 0f

    var testBatterieSimple = TestBatterie()
    var testBatterieAvance = TestBatterieAvance()
    var testAlternateur = TestAlternateur()

    /**
     * Default scale for getVolts; setVoltCoef keeps it within 14.652..17.098.
     */
    var voltCoef = 16.129f
    var testMode = false

    /**
     * Only the first value is read; a null or empty list or a null first value returns 0f, which
     * looks the same as a real zero. Example: raw 800 at the default coefficient gives
     * 800*16.129/1000 ≈ 12.90 V.
     */
    fun getVolts(response: Response): Float
    {
        if (response.values != null && response.values.size > 0 && response.values.first().valueAsLong != null)
        {
            val volts: Long = response.values.first().valueAsLong!!
            return volts*voltCoef/1000f
        }
        else
        {
            return 0f
        }
    }

    /**
     * Same guard as getVolts. Example: raw 100 gives 100*15.777/1000 ≈ 1.578.
     */
    fun getAmperesFaibles(response: Response): Float
    {
        if (response.values != null && response.values.size > 0 && response.values.first().valueAsLong != null)
        {
            val amperes: Long = response.values.first().valueAsLong!!
            return (amperes*15.777).toFloat()/1000
        }
        else
        {
            return 0f
        }
    }

    /**
     * Same guard, with about ten times the factor of getAmperesFaibles: raw 100 gives ≈ 15.777, so
     * the reading must go through the converter for the range it was taken on.
     */
    fun getAmperesForts(response: Response): Float
    {
        if (response.values != null && response.values.size > 0 && response.values.first().valueAsLong != null)
        {
            val amperes: Long = response.values.first().valueAsLong!!
            return (amperes*157.769).toFloat()/1000
        }
        else
        {
            return 0f
        }
    }

    fun getTemperature(response: Response): Float
    {
        if (response.values != null && response.values.size > 0 && response.values.first().valueAsLong != null)
        {
            val temp: Long = response.values.first().valueAsLong!!

            // Values near the top of the 16-bit range are negative temperatures
            if (temp >= 64987)
            {
                // Example: raw 65336 gives (65336-65536)*0.1 = -20.0; the lowest raw value mapped
                // this way, 64987, gives -54.9.
                return ((temp - 65536).toDouble() * 0.1).toFloat()
            }
            else
            {
                // Example: raw 250 gives 25.0.
                return (temp.toDouble() * 0.1).toFloat()
            }
        }
        else
        {
            return 0f
        }
    }

    fun setVoltCoef(response: Response)
    {
        // Reset first, so a missing value leaves the default rather than a coefficient from an
        // earlier call.
        voltCoef = 16.129f
        if (response.values != null && response.values.size > 0 && response.values.first().valueAsLong != null)
        {
            val coef: Long = response.values.first().valueAsLong!!
            // A Float divided by a Long uses float division, so coef 0 gives Infinity and is
            // clamped to 17.098 below; a negative coef clamps to 14.652. Example: coef 640 gives ≈
            // 16.003, which is kept.
            val coefCalc: Float = 10241.915f / coef

            if (coefCalc > 17.098f)
            {
                voltCoef = 17.098f
            }
            else if (coefCalc < 14.652f)
            {
                voltCoef = 14.652f
            }
            else
            {
                voltCoef = coefCalc
            }
        }
    }

    fun calculerSOC()
    {
        // In the advanced test the correction to 25 degrees is applied to tensionBatSoc in place,
        // so each call shifts it again, and analyseResultats sees the corrected value. Example: at
        // 15 degrees it subtracts 0.18 V. A null or unlisted battery type gets no correction.
        if (typeTest == TypeTest.BATTERIE_AVANCE)
        {
            if (typeBatterie == TypeBatterie.STD)
            {
                tensionBatSoc -= (25-temperatureBat)*0.018f
            }
            else if (typeBatterie == TypeBatterie.AGM)
            {
                tensionBatSoc -= (25-temperatureBat)*0.018f
            }
            else if (typeBatterie == TypeBatterie.GEL)
            {
                tensionBatSoc -= (25-temperatureBat)*0.018f
            }
        }

        // Linear map from voltage to percent for each battery type. Example: STD at 12.27 V gives
        // (0.38/0.76)*100 = 50. A null typeBatterie leaves resultSOC at its previous value.
        if (typeBatterie == TypeBatterie.STD)
        {
            resultSOC = ((tensionBatSoc-11.89f)/0.7599993f)*100
        }
        else if (typeBatterie == TypeBatterie.AGM)
        {
            resultSOC = ((tensionBatSoc-11.8f)/1f)*100
        }
        else if (typeBatterie == TypeBatterie.GEL)
        {
            resultSOC = ((tensionBatSoc-11.8f)/1.0500002f)*100
        }
    }

    /**
     * Inverse of the maps in calculerSOC. Example: STD at 50 gives 12.27 V; returns 0f when
     * typeBatterie is null.
     */
    fun revertSOC(value: Float) : Float
    {
        if (typeBatterie == TypeBatterie.STD)
        {
            return (11.89f+(value*0.7599993f)/100)
        }
        else if (typeBatterie == TypeBatterie.AGM)
        {
            return   (11.8f+(value*1f)/100)
        }
        else if (typeBatterie == TypeBatterie.GEL)
        {
            return  (11.8f+(value*1.0500002f)/100)
        }

        return 0f
    }

    fun revertSOH(value: Float) : Long
    {
        // Converts a percentage into a share of cca, truncated toward zero. Example: 80 with cca
        // 600 gives 480.
        return ((value*cca!!)/100).toLong()
    }

    fun analyseResultats(): TestResult
    {
        // When typeBatterie or normeBatterie is null or unmatched, offset stays 0 and rCalc keeps
        // its previous value; rCalc is only stored on the instance here.
        var offset = 0f
        if (typeBatterie == TypeBatterie.STD)
        {
            if (normeBatterie == NormeBatterie.CEI)
            {
                rCalc = 6.224f / cca!!
                offset = 7.2f
            }
            else if (normeBatterie == NormeBatterie.DIN)
            {
                rCalc = 4.424f / cca!!
                offset = 9f
            }
            else if (normeBatterie == NormeBatterie.EN)
            {
                rCalc = 5.924f / cca!!
                offset = 7.5f
            }
            else if (normeBatterie == NormeBatterie.SAE)
            {
                rCalc = 6.224f / cca!!
                offset = 7.2f
            }
        }

        if (typeBatterie == TypeBatterie.AGM)
        {
            if (normeBatterie == NormeBatterie.CEI)
            {
                rCalc = 7.35f / cca!!
                offset = 7.2f
            }
            else if (normeBatterie == NormeBatterie.DIN)
            {
                rCalc = 9.15f / cca!!
                offset = 9f
            }
            else if (normeBatterie == NormeBatterie.EN)
            {
                rCalc = 7.65f / cca!!
                offset = 7.5f
            }
            else if (normeBatterie == NormeBatterie.SAE)
            {
                rCalc = 7.35f / cca!!
                offset = 7.2f
            }
        }

        if (typeBatterie == TypeBatterie.GEL)
        {
            if (normeBatterie == NormeBatterie.CEI)
            {
                rCalc = 6.274f / cca!!
                offset = 7.2f
            }
            else if (normeBatterie == NormeBatterie.DIN)
            {
                rCalc = 4.474f / cca!!
                offset = 9f
            }
            else if (normeBatterie == NormeBatterie.EN)
            {
                rCalc = 5.974f / cca!!
                offset = 7.5f
            }
            else if (normeBatterie == NormeBatterie.SAE)
            {
                rCalc = 6.27f / cca!!
                offset = 7.2f
            }
        }

        // Voltage drop divided by current rise between points A and B. Example: 12.4 V at 0 A and
        // 12.0 V at 50 A give 0.4/50 = 0.008. Equal currents give Infinity or NaN, which make SOH
        // 0 or NaN and so lead to the lowest SOH branches.
        rMesure = (tensionBatSohA - tensionBatSohB) / (courantBatSohB - courantBatSohA)

        val tensionSocCompensee = tensionBatSoc-0.774f

        // Example: tensionBatSoc 12.5 with the EN offset 7.5 gives (12.5-0.774-7.5)/0.008 ≈ 528,
        // so with cca 600 SOH ≈ 88%.
        var cca1 = (tensionSocCompensee-offset) / rMesure
        // Corrects by the temperature's distance from -18: at 25 degrees (25+18)*0.018 = 0.774,
        // the same as cca1's constant, so the two values agree at 25 degrees.
        var cca2 = (tensionBatSoc - (temperatureBat-(-18))*0.018f-offset)/rMesure

        var ccaFinal : Float

        if (typeTest == TypeTest.BATTERIE_AVANCE)
        {
            ccaFinal = cca2
        }
        else
        {
            ccaFinal = cca1
        }

        // With cca 0, float division gives Infinity or NaN here.
        resultSOH = (ccaFinal/cca!!)*100

        Log.d("COEF", "Coef pour calculs " + voltCoef)


        var result: TestResult
        // Thresholds are strict: a SOC or SOH of exactly 50 falls into the lower band and exactly
        // 0 into the lowest, so any SOC at or below 0 reports a strongly discharged battery.
        if (resultSOC > 0)
        {
            if (resultSOC > 50)
            {
                if (resultSOH > 0)
                {
                    if (resultSOH > 50)
                    {
                        result = TestResult.BatterieChargeeEtOperationnelle
                    }
                    else
                    {
                        result = TestResult.BatterieChargeePrevoirRemplacementAuProchainEntretien
                    }
                }
                else
                {
                    result = TestResult.BatterieChargeeMaisARemplacer
                }
            }
            else
            {
                if (resultSOH > 0)
                {
                    if (resultSOH > 50)
                    {
                        result = TestResult.BatterieARechargerRemplacementNonNecessaire
                    }
                    else
                    {
                        result = TestResult.BatterieARechargerPrevoirRemplacementAuProchainEntretien
                    }
                }
                else
                {
                    result = TestResult.BatterieFaiblementDechargeeMaisARemplacer
                }
            }
        }
        else
        {
            if (resultSOH > 0)
            {
                if (resultSOH > 50)
                {
                    result = TestResult.BatterieFortementDechargeeARecharger
                }
                else
                {
                    result = TestResult.BatterieFortementDechargeeARemplacerAuProchainEntretien
                }
            }
            else
            {
                result = TestResult.BatterieFortementDechargeeARemplacer
            }
        }

        // Only the two battery test types receive the outcome; any other typeTest, including null,
        // returns result without touching a record.
        if (typeTest == TypeTest.BATTERIE_SIMPLE)
        {
            testBatterieSimple.resultat = result
        }

        if (typeTest == TypeTest.BATTERIE_AVANCE)
        {
            testBatterieAvance.resultat = result
        }

        if (typeTest == TypeTest.BATTERIE_SIMPLE)
        {
            testBatterieSimple.isComplete = true
        }

        if (typeTest == TypeTest.BATTERIE_AVANCE)
        {
            testBatterieAvance.isComplete = true
        }

        // Copies the readings as they stand after calculerSOC, so tensionSOC holds the
        // temperature-corrected voltage in the advanced test.
        if (typeTest == TypeTest.BATTERIE_SIMPLE)
        {
            testBatterieSimple.temperature = temperatureBat
            testBatterieSimple.courantSOHA = courantBatSohA
            testBatterieSimple.courantSOHB = courantBatSohB
            testBatterieSimple.tensionSOC = tensionBatSoc
            testBatterieSimple.tensionSOHA = tensionBatSohA
            testBatterieSimple.tensionSOHB = tensionBatSohB
            testBatterieSimple.soc = resultSOC
            testBatterieSimple.soh = resultSOH
            testBatterieSimple.resultat = result
        }

        if (typeTest == TypeTest.BATTERIE_AVANCE)
        {
            testBatterieAvance.temperature = temperatureBat
            testBatterieAvance.courantSOHA = courantBatSohA
            testBatterieAvance.courantSOHB = courantBatSohB
            testBatterieAvance.tensionSOC = tensionBatSoc
            testBatterieAvance.tensionSOHA = tensionBatSohA
            testBatterieAvance.tensionSOHB = tensionBatSohB
            testBatterieAvance.soc = resultSOC
            testBatterieAvance.soh = resultSOH
            testBatterieAvance.resultat = result
        }

        return result
    }


}
