/*
 * Maps the Diagnostic object graph to one flat row of the diagnostic table and back.
 * insertDiagnostic spreads the garage, the vehicle, the client, both battery tests and the
 * alternator test across columns, using the prefixes s_, a_ and alt_ to tell the tests apart.
 * toDiagnostic rebuilds the object from a SELECT * row. Every read goes through rows, which runs a
 * parameterised query and maps each cursor row; the per-column getters use field on a single
 * column. Enums, dates and the logo pass through Converters in both directions, so each write
 * conversion must stay paired with its read conversion.
 */
package com.cyleto.kapsam.diagnostic

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.Date

/**
 * Written by hand in place of Room's generated DAO: the SQL of DiagnosticDAO on the `diagnostic`
 * table that AppDatabase_Impl creates, values always bound as parameters.
 */
class DiagnosticDAO_Impl(private val db: RoomDatabase) : DiagnosticDAO {
    /**
     * One instance serves every conversion. Its methods are used in inverse pairs, the FromEnum
     * and ToByte forms on insert and the ToEnum and ToBitmap forms on read.
     */
    private val converters = Converters()

    /**
     * Collects every row before returning, and use closes the cursor even when read throws. An
     * empty result gives an empty list, never null.
     */
    private fun <T> rows(sql: String, args: Array<Any?>, read: (Cursor) -> T): List<T> {
        db.query(SimpleSQLiteQuery(sql, args)).use { c ->
            val result = ArrayList<T>()
            while (c.moveToNext()) result.add(read(c))
            return result
        }
    }

    // Reads one column of the diagnostic with the given id; throws when there is no such row.
    private fun <T> field(column: String, id: String, read: (Cursor) -> T): T =
        rows("SELECT `$column` FROM diagnostic WHERE id = ?", arrayOf(id), read).first()

    private fun text(column: String, id: String): String = field(column, id) { it.getString(0) }
    /**
     * On a SQLite cursor a NULL column reads as 0, so a missing measurement comes back as 0f here
     * instead of null.
     */
    private fun real(column: String, id: String): Float = field(column, id) { it.getFloat(0) }
    /**
     * Flags are stored as integers, so any non-zero value is true and NULL reads as false.
     */
    private fun flag(column: String, id: String): Boolean = field(column, id) { it.getInt(0) != 0 }

    /**
     * Looking the column up by name throws IllegalArgumentException when it is absent, so a schema
     * mismatch fails here instead of reading the wrong column.
     */
    private fun Cursor.str(column: String): String? = getString(getColumnIndexOrThrow(column))
    /**
     * isNull is checked first so a measurement that was never taken stays null instead of becoming
     * 0f.
     */
    private fun Cursor.float(column: String): Float? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getFloat(it) }

    /**
     * Reads the same ten columns, under the same prefix, that putTest writes, so the two lists
     * must change together.
     */
    private fun Cursor.readTest(prefix: String, test: TestBatterie) {
        test.temperature = float(prefix + "temperature")
        test.tensionSOC = float(prefix + "tensionSOC")
        test.tensionSOHA = float(prefix + "tensionSOHA")
        test.tensionSOHB = float(prefix + "tensionSOHB")
        test.courantSOHA = float(prefix + "courantSOHA")
        test.courantSOHB = float(prefix + "courantSOHB")
        test.soc = float(prefix + "soc")
        test.soh = float(prefix + "soh")
        test.resultat = converters.testResultToEnum(str(prefix + "resultat"))
        // isComplete was stored as 1 or 0 by putTest; any non-zero value reads back as true.
        test.isComplete = getInt(getColumnIndexOrThrow(prefix + "isComplete")) != 0
    }

    /**
     * Row mapper for both getAll and getDiagById. The cursor must come from SELECT * over
     * diagnostic, because every column is looked up by name.
     */
    private fun toDiagnostic(c: Cursor): Diagnostic = Diagnostic().apply {
        // The date conversion and the id below are asserted with !!, so one row that lacks either
        // throws and aborts the whole getAll list.
        dateRapport = converters.fromTimestamp(c.getLong(c.getColumnIndexOrThrow("date")))!!
        id = c.str("id")!!
        typeBatterie = converters.typeBatToEnum(c.str("typeBatterie"))
        normeBatterie = converters.normeBatToEnum(c.str("normeBatterie"))
        // Keeps an unset cca as null, where getInt alone would give 0.
        cca = c.getColumnIndexOrThrow("cca").let { if (c.isNull(it)) null else c.getInt(it) }
        garage.nomGarage = c.str("nomGarage")
        garage.telephoneGarage = c.str("telephoneGarage")
        garage.emailGarage = c.str("emailGarage")
        garage.adresse1Garage = c.str("adresse1Garage")
        garage.adresse2Garage = c.str("adresse2Garage")
        garage.codePostalGarage = c.str("codePostalGarage")
        garage.villeGarage = c.str("villeGarage")
        garage.paysGarage = c.str("paysGarage")
        // A null or empty blob leaves garage.logoGarage as the new Diagnostic built it, instead of
        // decoding an image with no bytes.
        val logo = c.getBlob(c.getColumnIndexOrThrow("logoGarage"))
        if (logo != null && logo.isNotEmpty()) garage.logoGarage = converters.logoGarageByteToBitmap(logo)
        informationsVehicule.immatriculation = c.str("immatriculation")
        informationsVehicule.marque = c.str("marque")
        informationsVehicule.modele = c.str("modele")
        informationsVehicule.motorisation = c.str("motorisation")
        informationsClient.nom = c.str("nom")
        informationsClient.telephone = c.str("telephone")
        informationsClient.email = c.str("email")
        informationsClient.prenom = c.str("prenom")
        informationsClient.adresse1 = c.str("adresse1")
        informationsClient.adresse2 = c.str("adresse2")
        informationsClient.codePostal = c.str("codePostal")
        informationsClient.ville = c.str("ville")
        informationsClient.pays = c.str("pays")
        c.readTest("s_", testBatterieSimple)
        c.readTest("a_", testBatterieAvance)
        // dureeTest exists only on the advanced test, so it is read outside readTest, matching the
        // separate put in insertDiagnostic.
        testBatterieAvance.dureeTest = converters.dureeToEnum(c.str("a_dureeTest"))
        testAlternateur.tensionAvantDemarrage = c.float("alt_tensionAvantDemarrage")
        testAlternateur.tensionApresDemarrage = c.float("alt_tensionApresDemarrage")
        testAlternateur.tensionApresStabilisation = c.float("alt_tensionApresStabilisation")
        testAlternateur.tensionMaxApresObservation = c.float("alt_tensionMaxApresObservation")
        testAlternateur.resultat = converters.testResultToEnum(c.str("alt_res"))
        testAlternateur.isComplete = c.getInt(c.getColumnIndexOrThrow("alt_isComplete")) != 0
        testAlternateur.isSuccess = c.getInt(c.getColumnIndexOrThrow("alt_isSuccess")) != 0
    }

    /**
     * A null Float is stored as SQL NULL, which float() then reads back as null, so measurements
     * that were never taken survive the round trip.
     */
    private fun ContentValues.putTest(prefix: String, test: TestBatterie) {
        put(prefix + "temperature", test.temperature)
        put(prefix + "tensionSOC", test.tensionSOC)
        put(prefix + "tensionSOHA", test.tensionSOHA)
        put(prefix + "tensionSOHB", test.tensionSOHB)
        put(prefix + "courantSOHA", test.courantSOHA)
        put(prefix + "courantSOHB", test.courantSOHB)
        put(prefix + "soc", test.soc)
        put(prefix + "soh", test.soh)
        put(prefix + "resultat", converters.testResultFromEnum(test.resultat))
        put(prefix + "isComplete", test.isComplete)
    }

    /**
     * Ordered newest first by the stored timestamp. An empty table gives an empty list.
     */
    override fun getAll(): List<Diagnostic> =
        rows("SELECT * FROM diagnostic ORDER BY date DESC", arrayOf(), ::toDiagnostic)

    /**
     * first() throws NoSuchElementException when no row has this id.
     */
    override fun getDiagById(id: String): Diagnostic =
        rows("SELECT * FROM diagnostic WHERE id = ?", arrayOf(id), ::toDiagnostic).first()

    override fun getNomGarageById(id: String) = text("nomGarage", id)
    override fun getAdresse1GarageById(id: String) = text("adresse1Garage", id)
    override fun getAdresse2GarageById(id: String) = text("adresse2Garage", id)
    override fun getcodePostalGarageById(id: String) = text("codePostalGarage", id)
    override fun getVilleGarageById(id: String) = text("villeGarage", id)
    override fun getPaysGarageById(id: String) = text("paysGarage", id)
    override fun getEmailGarageById(id: String) = text("emailGarage", id)
    override fun getTelephoneGarageById(id: String) = text("telephoneGarage", id)
    /**
     * The converted bitmap is asserted with !!, so a row whose logo converts to null throws here.
     */
    override fun getlogoGarageById(id: String): Bitmap =
        field("logoGarage", id) { converters.logoGarageByteToBitmap(it.getBlob(0))!! }
    /**
     * A NULL cca reads as 0 here, unlike toDiagnostic, which keeps it null.
     */
    override fun getCcaById(id: String): Int = field("cca", id) { it.getInt(0) }
    override fun getNormeBatterieById(id: String): NormeBatterie =
        field("normeBatterie", id) { converters.normeBatToEnum(it.getString(0))!! }
    override fun getTypeBatterieById(id: String): TypeBatterie =
        field("typeBatterie", id) { converters.typeBatToEnum(it.getString(0))!! }
    override fun getDateById(id: String): Date = field("date", id) { converters.fromTimestamp(it.getLong(0))!! }
    override fun getMarqueById(id: String) = text("marque", id)
    override fun getModeleById(id: String) = text("modele", id)
    override fun getMotorisationById(id: String) = text("motorisation", id)
    override fun getImmaById(id: String) = text("immatriculation", id)
    override fun getNomClientById(id: String) = text("nom", id)
    override fun getPrenomClientById(id: String) = text("prenom", id)
    override fun getAdresse1ClientById(id: String) = text("adresse1", id)
    override fun getAdresse2ClientById(id: String) = text("adresse2", id)
    override fun getCodePostalClientById(id: String) = text("codePostal", id)
    override fun getVilleClientById(id: String) = text("ville", id)
    override fun getPaysClientById(id: String) = text("pays", id)
    override fun getTelephoneClientById(id: String) = text("telephone", id)
    override fun getEmailClientById(id: String) = text("email", id)
    override fun getIsSuccessById(id: String) = flag("alt_isSuccess", id)
    override fun getSimpleIsCompleteById(id: String) = flag("s_isComplete", id)
    override fun getSimpleResById(id: String) = text("s_resultat", id)
    /**
     * Read with getInt, so a stored real value is truncated: 87.6 comes back as 87.
     */
    override fun getSimpleSOHById(id: String): Int = field("s_soh", id) { it.getInt(0) }
    override fun getSimpleSOCById(id: String): Int = field("s_soc", id) { it.getInt(0) }
    override fun getSimpleTempById(id: String) = real("s_temperature", id)
    override fun getSimpleCourantSOHAById(id: String) = real("s_courantSOHA", id)
    override fun getSimpleCourantSOHBById(id: String) = real("s_courantSOHB", id)
    override fun getSimpleTensSOCById(id: String) = real("s_tensionSOC", id)
    override fun getSimpleTensSOHAById(id: String) = real("s_tensionSOHA", id)
    override fun getSimpleTensSOHBById(id: String) = real("s_tensionSOHB", id)
    override fun getAvanceIsCompleteById(id: String) = flag("a_isComplete", id)
    override fun getAvanceResById(id: String) = text("a_resultat", id)
    /**
     * Same Int truncation as the simple test, applied to the a_ columns.
     */
    override fun getAvanceSOHById(id: String): Int = field("a_soh", id) { it.getInt(0) }
    override fun getAvanceSOCById(id: String): Int = field("a_soc", id) { it.getInt(0) }
    override fun getAvanceTempById(id: String) = real("a_temperature", id)
    override fun getAvanceCourantSOHAById(id: String) = real("a_courantSOHA", id)
    override fun getAvanceCourantSOHBById(id: String) = real("a_courantSOHB", id)
    override fun getAvanceTensSOCById(id: String) = real("a_tensionSOC", id)
    override fun getAvanceTensSOHAById(id: String) = real("a_tensionSOHA", id)
    override fun getAvanceTensSOHBById(id: String) = real("a_tensionSOHB", id)
    override fun getAltIsCompleteById(id: String) = flag("alt_isComplete", id)
    override fun getResultAltById(id: String) = text("alt_res", id)
    override fun getTensMaxApObsById(id: String) = real("alt_tensionMaxApresObservation", id)
    override fun getTensApStabById(id: String) = real("alt_tensionApresStabilisation", id)
    override fun getTensApDemById(id: String) = real("alt_tensionApresDemarrage", id)
    override fun getTensAvDemById(id: String) = real("alt_tensionAvantDemarrage", id)

    /**
     * Writes every column that toDiagnostic reads, so a new Diagnostic field has to be added both
     * here and in toDiagnostic.
     */
    override fun insertDiagnostic(d: Diagnostic) {
        val values = ContentValues().apply {
            put("date", converters.dateToTimestamp(d.dateRapport))
            put("id", d.id)
            put("typeBatterie", converters.typeBatFromEnum(d.typeBatterie))
            put("normeBatterie", converters.normeBatFromEnum(d.normeBatterie))
            put("cca", d.cca)
            put("nomGarage", d.garage.nomGarage)
            put("telephoneGarage", d.garage.telephoneGarage)
            put("emailGarage", d.garage.emailGarage)
            put("adresse1Garage", d.garage.adresse1Garage)
            put("adresse2Garage", d.garage.adresse2Garage)
            put("codePostalGarage", d.garage.codePostalGarage)
            put("villeGarage", d.garage.villeGarage)
            put("paysGarage", d.garage.paysGarage)
            // toDiagnostic treats a null or empty blob as no logo when it reads this column back.
            put("logoGarage", converters.logoGarageBitmapToByte(d.garage.logoGarage))
            put("immatriculation", d.informationsVehicule.immatriculation)
            put("marque", d.informationsVehicule.marque)
            put("modele", d.informationsVehicule.modele)
            put("motorisation", d.informationsVehicule.motorisation)
            put("nom", d.informationsClient.nom)
            put("telephone", d.informationsClient.telephone)
            put("email", d.informationsClient.email)
            put("prenom", d.informationsClient.prenom)
            put("adresse1", d.informationsClient.adresse1)
            put("adresse2", d.informationsClient.adresse2)
            put("codePostal", d.informationsClient.codePostal)
            put("ville", d.informationsClient.ville)
            put("pays", d.informationsClient.pays)
            putTest("s_", d.testBatterieSimple)
            putTest("a_", d.testBatterieAvance)
            put("a_dureeTest", converters.dureeFromEnum(d.testBatterieAvance.dureeTest))
            put("alt_tensionAvantDemarrage", d.testAlternateur.tensionAvantDemarrage)
            put("alt_tensionApresDemarrage", d.testAlternateur.tensionApresDemarrage)
            put("alt_tensionApresStabilisation", d.testAlternateur.tensionApresStabilisation)
            put("alt_tensionMaxApresObservation", d.testAlternateur.tensionMaxApresObservation)
            put("alt_res", converters.testResultFromEnum(d.testAlternateur.resultat))
            put("alt_isComplete", d.testAlternateur.isComplete)
            put("alt_isSuccess", d.testAlternateur.isSuccess)
        }
        // With CONFLICT_REPLACE, a row that breaks a unique or primary-key constraint is deleted
        // and this one is inserted in its place, instead of the insert failing.
        db.openHelper.writableDatabase.insert("diagnostic", SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    override fun delete(diag: Diagnostic) {
        // Matches on id alone, so diag's other fields play no part. When no row has that id,
        // nothing is deleted.
        db.openHelper.writableDatabase.delete("diagnostic", "id = ?", arrayOf(diag.id))
    }
}
