/*
 * Turns types Room cannot store into column values and back: Diagnostic lists become Gson JSON,
 * Date becomes epoch milliseconds, the four enums become text and Bitmap becomes JPEG bytes. Each
 * ...ToEnum reader compares against fixed literals, so its writer's text must equal one of them to
 * read back.
 */
package com.cyleto.kapsam.diagnostic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.lang.reflect.Type
import java.util.Date

class Converters {

    @TypeConverter
    fun fromString(value: String): ArrayList<Diagnostic> {
        // The anonymous TypeToken subclass keeps the ArrayList<Diagnostic> element type at
        // runtime, which generic erasure would otherwise lose, so Gson builds Diagnostic objects
        // rather than maps.
        val listType: Type = object : TypeToken<ArrayList<Diagnostic>>() {}.type
        return Gson().fromJson(value, listType)
    }
    @TypeConverter
    fun fromArrayList(list: ArrayList<Diagnostic>): String {
        val gson = Gson()
        return gson.toJson(list)
    }

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // Date(value) reads the Long as epoch milliseconds, the same unit getTime returns in
        // dateToTimestamp; null stays null.
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    //DureeFromEnum
    @TypeConverter
    fun dureeFromEnum(value : DureeTest?): String {
        // A null enum becomes the text "null", since Kotlin's toString on a null receiver returns
        // that, and dureeToEnum maps it back to null because no literal matches.
        return value.toString()
    }

    //DureeToEnum
    @TypeConverter
    fun dureeToEnum(value: String?): DureeTest? {
        // Stays null when the text matches none of the four exact, case-sensitive literals.
        var duree : DureeTest? = null
        if (value == "RAPIDE") duree = DureeTest.RAPIDE
        if (value == "STANDARD") duree = DureeTest.STANDARD
        if (value == "PRECIS") duree = DureeTest.PRECIS
        if (value == "DEBUG") duree = DureeTest.DEBUG
        return duree
    }

    //typeBatFromEnum
    @TypeConverter
    fun typeBatFromEnum(value: TypeBatterie?): String {
        return value.toString()
    }

    //typeBatToEnum
    @TypeConverter
    fun typeBatToEnum(value: String?): TypeBatterie? {
        // Uses the same scheme as dureeToEnum with three literals; any other text yields null.
        var typeBat: TypeBatterie? = null
        if (value == "STD") typeBat = TypeBatterie.STD
        if (value == "AGM") typeBat = TypeBatterie.AGM
        if (value == "GEL") typeBat = TypeBatterie.GEL
        return typeBat
    }

    //normeBatFromEnum
    @TypeConverter
    fun normeBatFromEnum(value: NormeBatterie?): String {
        return value.toString()
    }

    //normeBatToEnum
    @TypeConverter
    fun normeBatToEnum(value: String?): NormeBatterie? {
        // Any text other than these four literals, including "null", yields null.
        var norme: NormeBatterie? = null
        if (value == "SAE") norme = NormeBatterie.SAE
        if (value == "DIN") norme = NormeBatterie.DIN
        if (value == "CEI") norme = NormeBatterie.CEI
        if (value == "EN") norme = NormeBatterie.EN
        return norme
    }

    @TypeConverter
    fun testResultFromEnum(value: TestResult?): String {
        return value.toString()
    }

    @TypeConverter
    fun testResultToEnum(value: String?): TestResult? {

        // Twelve exact literals are checked in turn; at most one can match, and text that matches
        // none leaves the result null.
        var testResult: TestResult? = null
        if (value == "BatterieChargeeEtOperationnelle") testResult = TestResult.BatterieChargeeEtOperationnelle
        if (value == "BatterieChargeePrevoirRemplacementAuProchainEntretien") testResult = TestResult.BatterieChargeePrevoirRemplacementAuProchainEntretien
        if (value == "BatterieChargeeMaisARemplacer") testResult = TestResult.BatterieChargeeMaisARemplacer
        if (value == "BatterieARechargerRemplacementNonNecessaire") testResult = TestResult.BatterieARechargerRemplacementNonNecessaire
        if (value == "BatterieARechargerPrevoirRemplacementAuProchainEntretien") testResult = TestResult.BatterieARechargerPrevoirRemplacementAuProchainEntretien
        if (value == "BatterieFaiblementDechargeeMaisARemplacer") testResult = TestResult.BatterieFaiblementDechargeeMaisARemplacer
        if (value == "BatterieFortementDechargeeARemplacer") testResult = TestResult.BatterieFortementDechargeeARemplacer
        if (value == "BatterieFortementDechargeeARecharger") testResult = TestResult.BatterieFortementDechargeeARecharger
        if (value == "BatterieFortementDechargeeARemplacerAuProchainEntretien") testResult = TestResult.BatterieFortementDechargeeARemplacerAuProchainEntretien
        if (value == "TestAlternateurKOTensionSup15V") testResult = TestResult.TestAlternateurKOTensionSup15V
        if (value == "TestAlternateurKOTensionInf13V") testResult = TestResult.TestAlternateurKOTensionInf13V
        if (value == "TestAlternateurOK") testResult = TestResult.TestAlternateurOK

        return testResult
    }

    @TypeConverter
    fun logoGarageByteToBitmap(value: ByteArray?):Bitmap?{
        // Expects a non-null array and decodes all of it from offset 0; BitmapFactory returns null
        // when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(value,0,value!!.size)
    }

    @TypeConverter
    fun logoGarageBitmapToByte(value: Bitmap?):ByteArray{
        val stream = ByteArrayOutputStream()
        // Quality 100 keeps JPEG loss as low as it goes, though JPEG drops any alpha; a null
        // bitmap writes nothing, so an empty array is stored.
        value?.compress(Bitmap.CompressFormat.JPEG, 100,stream)
        return stream.toByteArray()
    }
}
