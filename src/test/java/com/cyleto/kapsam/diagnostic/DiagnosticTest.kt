/*
 * Checks the calculations of Diagnostic and TestAlternateur without any device. reply builds
 * successful replies from hex strings, and each test sets Diagnostic fields directly before
 * comparing against hand-worked numbers. Raw counts become readings through voltCoef, which
 * setVoltCoef derives from the calibration count and clamps. calculerSOC corrects the voltage to
 * 25 °C only in the advanced test, then gives SOC. analyseResultats computes SOH from two load
 * points and stores the verdict on the test object matching typeTest.
 */
package com.cyleto.kapsam.diagnostic

import com.cyleto.kapsam.diagnostic.TestResult.*
import com.talderia.wframework.bluetooth_low_energy.character.Response
import com.talderia.wframework.bluetooth_low_energy.character.ResponseValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The measures, SOC, SOH, verdict and alternator rules of Diagnostic (job 8). */
@RunWith(RobolectricTestRunner::class)
class DiagnosticTest {
    /**
     * Marks the reply as successful and wraps each hex string as one value.
     */
    private fun reply(vararg hex: String) = Response().apply { values = hex.map { ResponseValue(it) }; success = true }

    @Test
    fun readingsConvertRawCountsAndEmptyRepliesGiveZero() {
        val d = Diagnostic()
        // 0320 is 800 counts, and 800 × 16.129 / 1000 = 12.903 V with the default coefficient.
        assertEquals(12.903f, d.getVolts(reply("0320")), 0.001f)
        assertEquals(15.777f, d.getAmperesFaibles(reply("03E8")), 0.001f)
        // For the same 1000 counts (03E8), the strong-current reading is ten times the weak one.
        assertEquals(157.769f, d.getAmperesForts(reply("03E8")), 0.001f)
        assertEquals(25.0f, d.getTemperature(reply("00FA")), 0.001f)
        // 00FA is 250, giving 25.0 °C. FF9C is 65436, read as 65436 − 65536 = −100, giving −10.0
        // °C.
        assertEquals(-10.0f, d.getTemperature(reply("FF9C")), 0.001f)
        assertEquals(-54.9f, d.getTemperature(reply("FDDB")), 0.001f) // 64987: first negative count
        // 64986 and below stay positive, so FDDA gives 6498.6.
        assertEquals(6498.6f, d.getTemperature(reply("FDDA")), 0.01f)
        // A reply with no value and one with hex that cannot be parsed both give 0 from every
        // reading.
        for (empty in listOf(Response(), reply("zz"))) {
            assertEquals(0f, d.getVolts(empty)); assertEquals(0f, d.getAmperesFaibles(empty))
            assertEquals(0f, d.getAmperesForts(empty)); assertEquals(0f, d.getTemperature(empty))
        }
        // Calibration: 10241.915 / raw, clamped to 14.652..17.098; no value restores the default.
        for ((raw, coef) in listOf("027B" to 16.129f, "0258" to 17.070f, "01F4" to 17.098f, "0000" to 17.098f, "02BC" to 14.652f)) {
            // 027B = 635 gives 16.129. 01F4 = 500 gives 20.48, capped at 17.098. 02BC = 700 gives
            // 14.631, raised to 14.652.
            d.setVoltCoef(reply(raw)); assertEquals(raw, coef, d.voltCoef, 0.001f)
        }
        d.setVoltCoef(Response()); assertEquals(16.129f, d.voltCoef)
        // The new coefficient feeds getVolts: 800 × 14.652 / 1000 ≈ 11.72 V.
        d.setVoltCoef(reply("02BC")); assertEquals(800 * 14.652f / 1000, d.getVolts(reply("0320")), 0.0001f)
    }

    @Test
    fun socPerBatteryTypeWithTemperatureCorrectionInAdvancedTest() {
        for ((type, soc) in listOf(TypeBatterie.STD to 50f, TypeBatterie.AGM to 47f, TypeBatterie.GEL to 44.762f)) {
            // revertSOC maps each type's SOC back to the same 12.27 V, so the two conversions
            // agree.
            assertEquals("$type back", 12.27f, Diagnostic().apply { typeBatterie = type }.revertSOC(soc), 0.001f) // SOC % back to 25 °C volts
            for ((test, volts) in listOf(TypeTest.BATTERIE_SIMPLE to 12.27f, TypeTest.ALTERNATEUR to 12.27f, TypeTest.BATTERIE_AVANCE to 12.45f)) {
                // At 15 °C, the advanced test moves 12.45 V down to 12.27 V, which is 0.018 V per
                // °C over 10 °C. The other two tests leave 12.27 V unchanged.
                val d = Diagnostic().apply { typeBatterie = type; typeTest = test; tensionBatSoc = volts; temperatureBat = 15f }
                d.calculerSOC()
                assertEquals("$type $test", soc, d.resultSOC, 0.01f)
                assertEquals("$type $test", 12.27f, d.tensionBatSoc, 0.0001f) // corrected to 25 °C in place
            }
        }
        val none = Diagnostic().apply { resultSOC = 33f; tensionBatSoc = 12.5f }
        // With no battery type or test type set, calculerSOC leaves resultSOC at 33.
        none.calculerSOC()
        assertEquals(33f, none.resultSOC)
    }

    // Two load points give 0.002 ohm; cca 600, so SOH % = (V - drop - offset) / 0.002 / 6.
    private fun loaded(test: TypeTest, type: TypeBatterie?, norm: NormeBatterie, volts: Float, temp: Float = 25f, soc: Float = 80f) =
        Diagnostic().apply {
            typeTest = test; typeBatterie = type; normeBatterie = norm; cca = 600; resultSOC = soc
            tensionBatSoc = volts; temperatureBat = temp
            // (12.4 − 12.0) / (210 − 10) = 0.002 Ω.
            tensionBatSohA = 12.4f; tensionBatSohB = 12.0f; courantBatSohA = 10f; courantBatSohB = 210f
        }

    @Test
    fun verdictFromSocAndSohPerTypeAndNorm() {
        val offsets = mapOf(NormeBatterie.SAE to 7.2f, NormeBatterie.CEI to 7.2f, NormeBatterie.DIN to 9f, NormeBatterie.EN to 7.5f)
        for (type in TypeBatterie.values()) for ((norm, offset) in offsets) {
            // The voltage is offset + 0.774 + 0.9, so 0.9 / 0.002 / 6 = 75 % whatever the norm's
            // offset.
            val simple = loaded(TypeTest.BATTERIE_SIMPLE, type, norm, offset + 0.774f + 0.9f)
            assertEquals(BatterieChargeeEtOperationnelle, simple.analyseResultats())
            assertEquals("$type $norm", 75f, simple.resultSOH, 0.1f)
            assertEquals(BatterieChargeeEtOperationnelle, simple.testBatterieSimple.resultat)
            assertTrue(simple.testBatterieSimple.isComplete)
            assertEquals(simple.resultSOH, simple.testBatterieSimple.soh)
            // The simple test leaves the advanced result unset.
            assertNull(simple.testBatterieAvance.resultat)
            // Advanced: the drop follows the temperature, (7 + 18) * 0.018 = 0.45 V.
            val advanced = loaded(TypeTest.BATTERIE_AVANCE, type, norm, offset + 0.45f + 0.9f, temp = 7f)
            advanced.analyseResultats()
            assertEquals("$type $norm advanced", 75f, advanced.resultSOH, 0.1f)
            assertEquals(BatterieChargeeEtOperationnelle, advanced.testBatterieAvance.resultat)
            assertTrue(advanced.testBatterieAvance.isComplete)
            assertEquals(advanced.resultSOH, advanced.testBatterieAvance.soh)
            assertFalse(advanced.testBatterieSimple.isComplete)
        }
        // SOC bands (> 50, 0 < SOC <= 50, <= 0) by SOH bands (> 50, 0 < SOH <= 50, <= 0).
        val table = listOf(
            80f to listOf(BatterieChargeeEtOperationnelle, BatterieChargeePrevoirRemplacementAuProchainEntretien, BatterieChargeeMaisARemplacer),
            50f to listOf(BatterieARechargerRemplacementNonNecessaire, BatterieARechargerPrevoirRemplacementAuProchainEntretien, BatterieFaiblementDechargeeMaisARemplacer),
            0f to listOf(BatterieFortementDechargeeARecharger, BatterieFortementDechargeeARemplacerAuProchainEntretien, BatterieFortementDechargeeARemplacer))
        // Margins of 0.9, 0.3 and −0.3 V give SOH 75, 25 and −25 %, which falls once in each band.
        for ((soc, verdicts) in table) for ((i, above) in listOf(0.9f, 0.3f, -0.3f).withIndex()) {
            val d = loaded(TypeTest.BATTERIE_SIMPLE, TypeBatterie.STD, NormeBatterie.EN, 7.5f + 0.774f + above, soc = soc)
            assertEquals("SOC $soc SOH ${75 - 50 * i}", verdicts[i], d.analyseResultats())
        }
        // SOH % back to amperes of the rated CCA, truncated.
        val d = Diagnostic().apply { cca = 600 }
        assertEquals(480L, d.revertSOH(80f))
        // 80 % of 600 is 480 A, and 75.95 % gives 455.7, truncated to 455.
        assertEquals(455L, d.revertSOH(75.95f))
    }

    @Test
    fun alternatorFirstStepThenObservedMaximumBounds() {
        for ((avant, stab) in listOf(12.6f to 12.6f, 12.6f to 12.0f)) {
            val t = TestAlternateur().apply { tensionAvantDemarrage = avant; tensionApresStabilisation = stab }
            // Neither a steady 12.6 V nor a drop to 12.0 V reaches 13 V, so the first step fails
            // and completes the test.
            assertEquals(TestAlternateurKOTensionInf13V, t.testPremier())
            assertTrue(t.isComplete); assertFalse(t.isSuccess); assertEquals(TestAlternateurKOTensionInf13V, t.resultat)
        }
        val rising = TestAlternateur().apply { tensionAvantDemarrage = 12.6f; tensionApresStabilisation = 13.8f }
        // A rise to 13.8 V passes the first step but leaves the test open with no result, for the
        // second step.
        assertEquals(TestAlternateurOK, rising.testPremier())
        assertFalse(rising.isComplete); assertNull(rising.resultat)

        for ((max, result) in listOf(15.1f to TestAlternateurKOTensionSup15V, 15f to TestAlternateurOK,
                13f to TestAlternateurOK, 12.9f to TestAlternateurKOTensionInf13V)) {
            val t = TestAlternateur().apply { tensionMaxApresObservation = max }
            // 15 and 13 both pass, so both bounds are inclusive, while 15.1 is too high and 12.9
            // too low.
            assertEquals("$max", result, t.testSecond())
            // Every case of the second step completes the test, and it succeeds only with
            // TestAlternateurOK.
            assertTrue(t.isComplete); assertEquals(result == TestAlternateurOK, t.isSuccess); assertEquals(result, t.resultat)
        }
    }
}
