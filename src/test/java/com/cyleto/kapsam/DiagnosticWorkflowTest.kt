/*
 * Drives the diagnostic screens end to end through DiagnosticActivity against a simulated
 * TesterDevice. startDiagnostic connects the tester and opens the workflow, enterVehicleAndClient
 * and runBatteryTest click through the entry screens, and next waits for each fragment to be shown
 * and resumed before the following click. Expected figures are not hard-coded: expected and reply
 * recompute them from the tester's last replies with Diagnostic's own formulas, so the screens are
 * checked against the same decoding. The companion's controller holds the activity last started,
 * and the tests pause and resume it to check that countdowns and polls survive the screen going
 * off and on.
 */
package com.cyleto.kapsam

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cyleto.kapsam.diagnostic.AppDatabase
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.cyleto.kapsam.diagnostic.Garage
import com.cyleto.kapsam.diagnostic.NormeBatterie
import com.cyleto.kapsam.diagnostic.TestResult
import com.cyleto.kapsam.diagnostic.TypeBatterie
import com.cyleto.kapsam.diagnostic.TypeTest
import com.cyleto.kapsam.workflow.WFCalculsEtatAlternateurFragment
import com.cyleto.kapsam.workflow.WFCalculsSOCSOHFragment
import com.cyleto.kapsam.workflow.WFChoixTestFragment
import com.cyleto.kapsam.workflow.WFDemarrerVehiculeFragment
import com.cyleto.kapsam.workflow.WFRapportFinalFragment
import com.cyleto.kapsam.workflow.WFSaisieCCAFragment
import com.cyleto.kapsam.workflow.WFSaisieClientFragment
import com.cyleto.kapsam.workflow.WFSaisieDureeFragment
import com.cyleto.kapsam.workflow.WFSaisieNormeBatterieFragment
import com.cyleto.kapsam.workflow.WFSaisieTypeBatterieFragment
import com.cyleto.kapsam.workflow.WFSaisieVehiculeFragment
import com.cyleto.kapsam.workflow.WFVehiculeNonDemarreFragment
import com.cyleto.tester.TesterDevice
import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.Gson
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.Response
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.reflect.KClass

/** Jobs 8 (diagnostic workflow), 9 (final report) and 10 (test mode), from the screens, against the tester stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticWorkflowTest {
    @Test
    fun simpleBatteryTestFromVehicleToVerdict() {
        // Only the final verdict is fixed; every number shown is recomputed from the replies these
        // settings produce, so the settings need only lead to a charged and working battery.
        val tester = TesterDevice().apply { calibration = 660; loadVoltsHigh = 11.0 }
        val a = startDiagnostic(tester)
        a.click(R.id.btn_valider_vehicule)
        // Validating with an empty registration must set the required-field error and stay on the
        // vehicle screen; enterVehicleAndClient then fills the form.
        assertEquals(a.getString(R.string.immatriculation_est_requis), a.edit(R.id.immatriculation).error)
        enterVehicleAndClient(a)

        // A rest voltage of 2 V must stop the simple test before it starts: the below-3-V dialog
        // appears and the test choice stays shown.
        tester.restVolts = 2.0
        a.click(R.id.test_simple_button)
        waitUntil("the below-3-V message") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == a.getString(R.string.min_volt_test) }
        assertTrue(a.shown() is WFChoixTestFragment)
        // Dismissed so the dialog does not stay over the screens clicked next.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        tester.restVolts = 12.6
        // checkCca also walks through the CCA errors before 700 is entered.
        runBatteryTest(a, R.id.test_simple_button, R.id.std_button, R.id.sae_button, checkCca = true)
        // Built from the same replies the app read, with the type and norm matching the buttons
        // clicked.
        val d = expected(tester, TypeTest.BATTERIE_SIMPLE, TypeBatterie.STD, NormeBatterie.SAE)
        val verdict = d.analyseResultats()
        assertEquals(TestResult.BatterieChargeeEtOperationnelle, verdict)
        // Percentages are clamped to 0..100 and then truncated, so an SOC of 104.3 shows 100% and
        // one of 87.9 shows 87%. Volts take two decimals in the default locale, and the SOH
        // amperes come from revertSOH.
        assertEquals(listOf("${d.resultSOC.coerceIn(0f, 100f).toLong()}%", "%.2f".format(d.tensionBatSoc) + "V",
            "${d.resultSOH.coerceIn(0f, 100f).toLong()}%", "${d.revertSOH(d.resultSOH)}A", verdict.toHumanReadable(a)),
            listOf(R.id.soc, R.id.socvolts, R.id.soh, R.id.sohamperes, R.id.tempsRestant).map { a.text(it) })
        // createdFromResId tells which drawable resource the result image was set from, here the
        // green simple-test picture.
        assertEquals(R.drawable.test_simple_green, shadowOf(a.findViewById<ImageView>(R.id.img_result).drawable).createdFromResId)
    }

    @Test
    fun advancedTestThenAlternatorNotStartedThenStarted() {
        // The 12 degree reading reaches the app through the @T; reply, which getTemperature
        // decodes.
        val tester = TesterDevice().apply { calibration = 660; loadVoltsHigh = 11.0; temperature = 12.0 }
        val a = startDiagnostic(tester)
        enterVehicleAndClient(a)
        a.click(R.id.test_avance_button)
        a.next(WFSaisieTypeBatterieFragment::class)
        a.click(R.id.agm_button)
        a.next(WFSaisieNormeBatterieFragment::class)
        a.click(R.id.din_button)
        a.next(WFSaisieCCAFragment::class)
        a.edit(R.id.cca_numberpicker).setText("700")
        a.click(R.id.next_button)
        a.next(WFSaisieDureeFragment::class)
        a.click(R.id.debug_button)
        a.next(WFCalculsSOCSOHFragment::class)
        // Each countdown paused and resumed (screen off and on) goes on as one sequence.
        val s = a.getString(R.string.s_pour_seconde)
        // Waiting for the countdown to read 10 seconds puts the pause below in the middle of the
        // stabilisation wait.
        waitUntil("the stabilisation countdown") { a.text(R.id.tempsRestant) == "10$s" }
        controller.pause().resume()
        // The advanced test runs a longer sequence, hence the 60 s limit before its verdict shows.
        waitUntil("the advanced verdict", 60000) { a.findViewById<View>(R.id.autreTest).isShown }
        assertEquals(3, tester.received.count { it == "@T;" }) // before the pause, then again with one countdown
        // expected fixes cca at 700, which matches what was typed on the CCA screen above.
        val d = expected(tester, TypeTest.BATTERIE_AVANCE, TypeBatterie.AGM, NormeBatterie.DIN)
        val verdict = d.analyseResultats()
        assertEquals(listOf("%.2f".format(d.tensionBatSoc) + "V", "${d.resultSOH.coerceIn(0f, 100f).toLong()}%", verdict.toHumanReadable(a)),
            listOf(R.id.socvolts, R.id.soh, R.id.tempsRestant).map { a.text(it) })

        a.click(R.id.autreTest)
        a.next(WFChoixTestFragment::class)
        // After an advanced test both battery tests are hidden while the report button shows.
        assertEquals(listOf(false, false, true), listOf(R.id.test_simple_button, R.id.test_avance_button, R.id.report_button).map { a.findViewById<View>(it).isShown })
        a.click(R.id.test_alternateur_button)
        a.next(WFDemarrerVehiculeFragment::class)
        // No engine start is simulated, so the start screen must give up on its own and show the
        // not-started screen within 90 s.
        a.next(WFVehiculeNonDemarreFragment::class, 90000)

        a.click(R.id.btn_reessayer)
        a.next(WFDemarrerVehiculeFragment::class)
        // Pausing at 57 seconds makes the remaining wait span a pause and a resume.
        waitUntil("the start countdown") { a.text(R.id.tempsRestant) == "57$s" }
        controller.pause().resume()
        // Counts the commands the tester has received so far, so that only the polls after the
        // resume are counted.
        val resumed = tester.received.size
        val end = System.currentTimeMillis() + 4000
        waitUntil("4 s of polls") { System.currentTimeMillis() > end }
        // A range of 2 to 6 rather than exactly 4 allows for timing jitter. It would still fail if
        // the resume started a second polling loop alongside the first.
        assertTrue(tester.received.drop(resumed).count { it == "@B;" } in 2..6) // one poll a second
        tester.startEngine()
        a.next(WFCalculsEtatAlternateurFragment::class)
        // Counted from here, the alternator screen must send each of its commands once despite the
        // pause.
        val started = tester.received.size
        waitUntil("the alternator countdown") { a.text(R.id.tempsRestant) == "8$s" }
        controller.pause().resume()
        waitUntil("the alternator verdict", 40000) { a.findViewById<View>(R.id.autreTest).isShown }
        // @B; and @M;0004; must each arrive exactly once after the engine start, so the pause and
        // resume did not repeat the measurement.
        assertEquals(listOf(1, 1), listOf("@B;", "@M;0004;").map { c -> tester.received.drop(started).count { it == c } })
        // The maximum voltage shown is the @A; reply scaled by the coefficient from the @E;
        // calibration reply, which is set first as in expected.
        val max = Diagnostic().apply { setVoltCoef(reply(tester, "@E;")) }.getVolts(reply(tester, "@A;"))
        assertEquals(listOf("%.2f".format(max) + "V", TestResult.TestAlternateurOK.toHumanReadable(a)),
            listOf(a.text(R.id.tensbat), a.text(R.id.tempsRestant)))
        // The verdict must also be stored on the activity's diagnostic, not only displayed.
        assertEquals(TestResult.TestAlternateurOK, a.diagnostic.testAlternateur.resultat)
    }

    @Test
    fun finalReportIsSavedWrittenAsPdfAndShared() {
        val app = RuntimeEnvironment.getApplication()
        // An 8 by 8 PNG and a one-garage JSON list are written as the garage settings; commit
        // stores them synchronously, so they exist before the activity starts.
        val logo = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("INFOS_GARAGE", Gson().toJson(listOf(Garage().apply { nomGarage = "Garage des Tilleuls"; villeGarage = "Lyon" })))
            .putString("LOGO_GARAGE", Base64.encodeToString(logo.toByteArray(), Base64.DEFAULT)).commit()
        // The default tester's verdict is not fixed here; it is read back from the diagnostic and
        // compared wherever it appears.
        val a = startDiagnostic(TesterDevice())
        enterVehicleAndClient(a)
        runBatteryTest(a, R.id.test_simple_button, R.id.std_button, R.id.sae_button)
        a.click(R.id.autreTest)
        a.next(WFChoixTestFragment::class)
        a.click(R.id.report_button)
        a.next(WFRapportFinalFragment::class)
        val report = a.shown() as WFRapportFinalFragment
        val verdict = a.diagnostic.testBatterieSimple.resultat!!

        // The stored diagnostic must hold the registration in capitals although it was typed in
        // lower case. It must also hold the client, the garage from the settings and the verdict.
        val saved = AppDatabase.getAppDatabase(app).diagDao().getDiagById(a.diagnostic.id)
        assertEquals(listOf("AB-123-CD", "Martin", "Garage des Tilleuls", verdict),
            listOf(saved.informationsVehicule.immatriculation, saved.informationsClient.nom, saved.garage.nomGarage, saved.testBatterieSimple.resultat))

        // The report is written under the app's external files directory, in PDF, with the name
        // the fragment keeps in filename.
        val pdf = File(File(a.getExternalFilesDir(null), "PDF"), report.filename!!)
        val reader = PdfReader(pdf.path)
        // Text from every page is joined, so each expected value may appear on any page.
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor.getTextFromPage(reader, it) }
        // The brand was typed in capitals but is expected here with only its first letter
        // capitalised.
        listOf("Martin Claire", "AB-123-CD", "Peugeot", "Garage des Tilleuls", verdict.toHumanReadable(a)).forEach { assertTrue(it, text.contains(it)) }
        val view = a.findViewById<PDFView>(R.id.pdfView)
        assertEquals(pdf, view.loadedFile)
        // The viewer must show exactly that file, byte for byte.
        assertArrayEquals(pdf.readBytes(), view.loadedBytes)

        a.click(R.id.ouvrirDansTelButton)
        // Sharing starts a chooser around an ACTION_SEND. Its stream is a content URI from the
        // app's file provider authority, ending with the report file name.
        val chooser = shadowOf(a).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "content://com.cyleto.kapsam.genericfileprovider", report.filename),
            listOf(chooser.action, share.action, "${uri.scheme}://${uri.authority}", uri.lastPathSegment))

        // Back leads to the test choice screen, not out of the workflow.
        a.click(R.id.retourButton)
        a.next(WFChoixTestFragment::class)
    }

    @Test
    fun testModeDiagnosticRunsOnFixedReadings() {
        // 2 V would stop the normal workflow; test mode skips the check and uses its fixed readings.
        val tester = TesterDevice().apply { restVolts = 2.0 }
        // TestDiagnosticActivity opens the same workflow with the diagnostic's testMode set.
        val a = startDiagnostic(tester, TestDiagnosticActivity::class.java)
        assertTrue(a.diagnostic.testMode)
        enterVehicleAndClient(a)
        runBatteryTest(a, R.id.test_simple_button, R.id.std_button, R.id.en_button)
        // Test mode shows 12.495 V whatever the tester sends. Formatting the same float with the
        // same pattern keeps the expectation in step with the screen's rounding and locale.
        assertEquals("%.2f".format(12.495f) + "V", a.text(R.id.socvolts))
        assertEquals(a.diagnostic.testBatterieSimple.resultat!!.toHumanReadable(a), a.text(R.id.tempsRestant))
    }

    companion object {
        /**
         * Returns the fragment currently in the workflow container, or null.
         */
        fun DiagnosticActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)
        /**
         * Waits for the fragment to be both of the expected class and resumed, so a following
         * click reaches a started screen. Steps with long countdowns pass a larger timeout than
         * the 20 s default.
         */
        fun DiagnosticActivity.next(step: KClass<*>, timeoutMs: Long = 20000) =
            waitUntil(step.simpleName!!, timeoutMs) { shown().let { step.isInstance(it) && it!!.isResumed } }
        /**
         * performClick returns true only when a click listener handled the click, so a button left
         * without a listener fails here.
         */
        fun DiagnosticActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
        fun DiagnosticActivity.edit(id: Int): EditText = findViewById(id)
        fun DiagnosticActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

        /**
         * startDiagnostic sets this for the activity it builds, and the tests use it to pause and
         * resume that activity.
         */
        lateinit var controller: ActivityController<out DiagnosticActivity>

        /** Connects the tester and opens the workflow as the Kapsam tab does once connected. */
        fun startDiagnostic(tester: TesterDevice, cls: Class<out DiagnosticActivity> = DiagnosticActivity::class.java): DiagnosticActivity {
            // The phone is prepared and the tester registered and connected before the activity is
            // built.
            setUpPhone()
            register(tester)
            connect(tester)
            val a = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup().also { controller = it }.get()
            a.next(WFSaisieVehiculeFragment::class)
            // reply finds the last @E; reply with last, which throws when none exists. The
            // calibration reply must therefore have arrived before any expectation is computed.
            waitUntil("the calibration") { tester.replies.any { it.startsWith("<@E;") } }
            return a
        }

        fun enterVehicleAndClient(a: DiagnosticActivity) {
            // Typed in lower case; the saved diagnostic is checked for capitals.
            a.edit(R.id.immatriculation).setText("ab-123-cd")
            a.edit(R.id.marque).setText("PEUGEOT")
            a.click(R.id.btn_valider_vehicule)
            a.next(WFSaisieClientFragment::class)
            a.edit(R.id.nom).setText("Martin")
            a.edit(R.id.prenom).setText("Claire")
            a.click(R.id.next_button)
            a.next(WFChoixTestFragment::class)
        }

        /** From the test choice to the battery verdict (simple test, or advanced after a simple one). */
        fun runBatteryTest(a: DiagnosticActivity, test: Int, type: Int, norm: Int, checkCca: Boolean = false) {
            a.click(test)
            a.next(WFSaisieTypeBatterieFragment::class)
            a.click(type)
            a.next(WFSaisieNormeBatterieFragment::class)
            a.click(norm)
            a.next(WFSaisieCCAFragment::class)
            val cca = a.edit(R.id.cca_numberpicker)
            // With no value, then 5, then an eleven-digit value, the CCA screen must set the
            // matching error and not move on.
            if (checkCca) {
                a.click(R.id.next_button)
                assertEquals(a.getString(R.string.cca_est_obligatoire), cca.error)
                for (wrong in listOf("5", "99999999999")) {
                    cca.setText(wrong)
                    a.click(R.id.next_button)
                    assertEquals(a.getString(R.string.cca_doit_etre_compris_entre_10_et_9999), cca.error)
                }
                assertTrue(a.shown() is WFSaisieCCAFragment)
            }
            // 700 must stay in step with the cca that expected fixes.
            cca.setText("700")
            a.click(R.id.next_button)
            a.next(WFCalculsSOCSOHFragment::class)
            // The verdict counts as shown once the autreTest button becomes visible.
            waitUntil("the battery verdict", 40000) { a.findViewById<View>(R.id.autreTest).isShown }
        }

        /** The tester's last reply to the command, decoded as the app decodes it. */
        fun reply(tester: TesterDevice, command: String): Response =
            PeripheralCentralManager.instance.decodeResponse(command, tester.replies.last { it.startsWith("<$command") }.toByteArray())

        /** What Diagnostic's formulas give for the tester's last readings. */
        fun expected(tester: TesterDevice, type: TypeTest, battery: TypeBatterie, norm: NormeBatterie) = Diagnostic().apply {
            // The calibration coefficient is applied first; then each reading is decoded from its
            // command's last reply. calculerSOC runs as soon as the temperature and rest voltage
            // are set, before the SOH readings.
            setVoltCoef(reply(tester, "@E;"))
            typeTest = type; typeBatterie = battery; normeBatterie = norm; cca = 700
            temperatureBat = getTemperature(reply(tester, "@T;"))
            tensionBatSoc = getVolts(reply(tester, "@B;"))
            calculerSOC()
            tensionBatSohA = getVolts(reply(tester, "@K;"))
            // getAmperesFaibles and getAmperesForts decode the two current replies, each paired
            // with the voltage read just before it.
            courantBatSohA = getAmperesFaibles(reply(tester, "@L;"))
            tensionBatSohB = getVolts(reply(tester, "@J;"))
            courantBatSohB = getAmperesForts(reply(tester, "@H;"))
        }
    }
}
