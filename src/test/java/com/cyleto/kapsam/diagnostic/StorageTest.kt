/*
 * Checks under Robolectric what the app keeps between runs: the Converters round trips, Diagnostic
 * rows written, read and deleted through the app database's DAO, and the manager's registered
 * peripherals saved to and loaded from the default preferences. The database test destroys the
 * holder first so that it is rebuilt on this test's application, and it clears and destroys the
 * database again at the end. The peripheral test relies on forget running before and after it to
 * empty the shared manager's list and reset its loaded flag.
 */
package com.cyleto.kapsam.diagnostic

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.preference.PreferenceManager
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.proximity.PeripheralLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** What the history (jobs 9, 13) and the registered peripherals (jobs 4, 5, 7) keep between runs. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each converter pair must give back what it was given, including every enum constant through
     * its stored form.
     */
    @Test
    fun convertersGoBothWays() {
        val c = Converters()
        assertEquals(Date(1_600_000_000_000L), c.fromTimestamp(c.dateToTimestamp(Date(1_600_000_000_000L))))
        assertNull(c.fromTimestamp(c.dateToTimestamp(null)))
        DureeTest.values().forEach { assertEquals(it, c.dureeToEnum(c.dureeFromEnum(it))) }
        TypeBatterie.values().forEach { assertEquals(it, c.typeBatToEnum(c.typeBatFromEnum(it))) }
        NormeBatterie.values().forEach { assertEquals(it, c.normeBatToEnum(c.normeBatFromEnum(it))) }
        TestResult.values().forEach { assertEquals(it, c.testResultToEnum(c.testResultFromEnum(it))) }
        // The strings null and std, the empty string and null itself name no constant, so each
        // enum converter must answer null for them rather than throw.
        for (unknown in listOf("null", "std", "", null)) {
            assertNull(c.dureeToEnum(unknown)); assertNull(c.typeBatToEnum(unknown))
            assertNull(c.normeBatToEnum(unknown)); assertNull(c.testResultToEnum(unknown))
        }
        // A null enum that is stored and converted back also comes back as null.
        assertNull(c.typeBatToEnum(c.typeBatFromEnum(null)))
        // The logo is a solid red 8x6 bitmap. After the byte round trip only its size and an
        // approximate colour are checked (red above 240, green below 16), so an encoding that
        // shifts pixels slightly still passes.
        val logo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val back = c.logoGarageByteToBitmap(c.logoGarageBitmapToByte(logo))!!
        assertEquals(8 to 6, back.width to back.height)
        assertTrue(Color.red(back.getPixel(3, 3)) > 240 && Color.green(back.getPixel(3, 3)) < 16)
        // A null logo is stored as an empty array, not as null.
        assertEquals(0, c.logoGarageBitmapToByte(null).size)
    }

    /**
     * Builds a Diagnostic that touches every section. The advanced battery test gets only
     * dureeTest and the alternator only some of its fields, so the read-back can also check that
     * untouched fields stay false or null.
     */
    private fun diagnostic(id: String, garage: String, time: Long) = Diagnostic().apply {
        this.id = id; dateRapport = Date(time); typeBatterie = TypeBatterie.AGM; normeBatterie = NormeBatterie.DIN; cca = 640
        this.garage.nomGarage = garage
        this.garage.logoGarage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        informationsClient.nom = "Martin"; informationsVehicule.immatriculation = "AB-123-CD"
        testBatterieSimple.apply { soc = 71.5f; soh = 88.25f; resultat = TestResult.BatterieChargeeEtOperationnelle; isComplete = true }
        testBatterieAvance.dureeTest = DureeTest.PRECIS
        testAlternateur.apply { tensionMaxApresObservation = 14.2f; resultat = TestResult.TestAlternateurOK; isSuccess = true }
    }

    @Test
    fun diagnosticsAreStoredReadAndDeleted() {
        AppDatabase.destroyInstance() // the holder outlives the test's application
        // Built afresh because the holder was just destroyed, so it opens on this test's
        // application.
        val dao = AppDatabase.getAppDatabase(context).diagDao()
        dao.insertDiagnostic(diagnostic("d1", "Garage Un", 1_000_000L))
        dao.insertDiagnostic(diagnostic("d2", "Garage Deux", 2_000_000L))
        // getAll lists d2 before d1. d2 has both the later dateRapport and the later insert, so
        // either ordering rule satisfies this check.
        assertEquals(listOf("d2", "d1"), dao.getAll().map { it.id })

        // Every field that diagnostic() set must survive the write and the read: the logo down to
        // its width, the enums, and the float scores exactly.
        val d = dao.getDiagById("d1")
        assertEquals(Date(1_000_000L), d.dateRapport)
        assertEquals("Garage Un", d.garage.nomGarage)
        assertEquals(4, d.garage.logoGarage!!.width)
        assertEquals(TypeBatterie.AGM to NormeBatterie.DIN, d.typeBatterie to d.normeBatterie)
        assertEquals(640, d.cca)
        assertEquals("Martin" to "AB-123-CD", d.informationsClient.nom to d.informationsVehicule.immatriculation)
        assertEquals(TestResult.BatterieChargeeEtOperationnelle, d.testBatterieSimple.resultat)
        assertEquals(71.5f to 88.25f, d.testBatterieSimple.soc to d.testBatterieSimple.soh)
        assertTrue(d.testBatterieSimple.isComplete); assertFalse(d.testBatterieAvance.isComplete)
        assertNull(d.testBatterieAvance.resultat)
        assertEquals(DureeTest.PRECIS, d.testBatterieAvance.dureeTest)
        assertEquals(14.2f, d.testAlternateur.tensionMaxApresObservation)
        assertNull(d.testAlternateur.tensionAvantDemarrage)
        assertTrue(d.testAlternateur.isSuccess)
        assertEquals("Garage Deux", dao.getNomGarageById("d2"))
        // getSimpleSOHById answers a whole number, so the stored soh of 88.25 comes back as 88.
        assertEquals(88, dao.getSimpleSOHById("d1"))

        // Deleting the object read back removes d1 and leaves d2.
        dao.delete(d)
        assertEquals(listOf("d2"), dao.getAll().map { it.id })
        // Emptying the tables and dropping the holder leaves nothing behind for later tests.
        AppDatabase.getAppDatabase(context).clearAllTables(); AppDatabase.destroyInstance()
    }

    /**
     * Wraps a shadowed remote device, so the Peripheral's address and name are the device's own.
     */
    private fun peripheral(address: String, name: String): Peripheral {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        return Peripheral(device)
    }

    private val manager = PeripheralCentralManager.instance

    @Before @After // the manager is one per JVM (the tests share the sandbox class loader)
    fun forget() { manager.registeredPeripherals.clear(); manager.registeredPeripheralsLoaded = false }

    @Test
    fun registeredPeripheralsAreSavedAndLoadedAndACorruptListIsIgnored() {
        // The first peripheral carries every extra saved field (renommage, location, txPower). The
        // second carries none, to check that an absent location loads back as null.
        manager.registeredPeripherals += peripheral("34:81:F4:00:00:01", "KAPSAM").apply {
            renommage = "Atelier"; location = PeripheralLocation(45.75, 4.85); txPower = 70
        }
        manager.registeredPeripherals += peripheral("AA:BB:CC:00:00:02", "Autre")
        manager.saveRegisteredPeripherals(context)
        manager.registeredPeripherals.removeAt(0) // the loaded list replaces what is there

        // Loading sets registeredPeripheralsLoaded and gives back both saved peripherals in their
        // saved order.
        manager.loadRegisteredPeripherals(context)
        assertTrue(manager.registeredPeripheralsLoaded)
        assertEquals(2, manager.registeredPeripherals.size)
        val (first, second) = manager.registeredPeripherals
        assertEquals(listOf("34:81:F4:00:00:01", "KAPSAM", "Atelier", 70), listOf(first.address, first.name, first.renommage, first.txPower))
        assertEquals(45.75 to 4.85, first.location!!.latitude to first.location!!.longitude)
        assertEquals("AA:BB:CC:00:00:02" to null, second.address to second.location)

        // Overwrites the saved list under the PERIPHERALS key with truncated JSON. A load must
        // then keep the list it already holds (still two entries) and leave the loaded flag false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PERIPHERALS", "[{\"address\":").commit()
        // Cleared so that the check below shows this load did not set it.
        manager.registeredPeripheralsLoaded = false
        manager.loadRegisteredPeripherals(context)
        assertEquals(2, manager.registeredPeripherals.size)
        assertFalse(manager.registeredPeripheralsLoaded)
    }
}
