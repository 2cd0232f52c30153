/*
 * Declares storage access for saved diagnostics. getAll, getDiagById, insertDiagnostic and delete
 * work on whole Diagnostic objects. Each remaining getter reads one stored value of the record
 * whose id equals Diagnostic.id: garage, vehicle and client details, battery settings, the simple
 * and advanced battery test readings and results, or the alternator figures. The nested
 * DiagDatabase class is the Room entity for the diagnostic table, keyed by that same id string.
 */
package com.cyleto.kapsam.diagnostic

import android.graphics.Bitmap
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

interface DiagnosticDAO
{
    fun getAll() : List<Diagnostic>

    fun getDiagById(id: String) : Diagnostic

    fun getNomGarageById(id: String) : String

    fun getAdresse1GarageById(id: String) : String

    fun getAdresse2GarageById(id: String) : String

    fun getcodePostalGarageById(id: String) : String

    fun getVilleGarageById(id: String) : String

    fun getPaysGarageById(id: String) : String

    fun getEmailGarageById(id: String) : String

    fun getTelephoneGarageById(id: String) : String

    // The logo is returned as a Bitmap, the same type as Garage.logoGarage.
    fun getlogoGarageById(id: String) : Bitmap

    fun getCcaById(id: String) : Int

    fun getNormeBatterieById(id: String) : NormeBatterie

    fun getTypeBatterieById(id: String) : TypeBatterie

    fun getDateById(id: String) : Date

    fun getMarqueById(id: String) : String

    fun getModeleById(id: String) : String

    fun getMotorisationById(id: String) : String

    fun getImmaById(id: String) : String

    fun getNomClientById(id: String) : String

    fun getPrenomClientById(id: String) : String

    fun getAdresse1ClientById(id: String) : String

    fun getAdresse2ClientById(id: String) : String

    fun getCodePostalClientById(id: String) : String

    fun getVilleClientById(id: String) : String

    fun getPaysClientById(id: String) : String

    fun getTelephoneClientById(id: String) : String

    fun getEmailClientById(id: String) : String

    fun getIsSuccessById(id: String) : Boolean

    fun getSimpleIsCompleteById(id: String) : Boolean

    // The result is read back as a String, while Diagnostic's test records are assigned a
    // TestResult.
    fun getSimpleResById(id: String) : String

    // SOH and SOC are read back as Int, though Diagnostic computes them as Float.
    fun getSimpleSOHById(id: String) : Int

    fun getSimpleSOCById(id: String) : Int

    fun getSimpleTempById(id: String) : Float

    fun getSimpleCourantSOHAById(id: String) : Float

    fun getSimpleCourantSOHBById(id: String) : Float

    fun getSimpleTensSOCById(id: String) : Float

    fun getSimpleTensSOHAById(id: String) : Float

    fun getSimpleTensSOHBById(id: String) : Float

    fun getAvanceIsCompleteById(id: String) : Boolean

    fun getAvanceResById(id: String) : String

    fun getAvanceSOHById(id: String) : Int

    fun getAvanceSOCById(id: String) : Int

    fun getAvanceTempById(id: String) : Float

    fun getAvanceCourantSOHAById(id: String) : Float

    fun getAvanceCourantSOHBById(id: String) : Float

    fun getAvanceTensSOCById(id: String) : Float

    fun getAvanceTensSOHAById(id: String) : Float

    fun getAvanceTensSOHBById(id: String) : Float

    // The alternator getters read the TestAlternateur part of the record.
    fun getAltIsCompleteById(id: String) : Boolean

    fun getResultAltById(id: String) : String

    fun getTensMaxApObsById(id: String) : Float

    fun getTensApStabById(id: String) : Float

    fun getTensApDemById(id: String) : Float

    fun getTensAvDemById(id: String) : Float

    fun insertDiagnostic(d: Diagnostic)

    fun delete(diag: Diagnostic)

    /**
     * Room entity of the `diagnostic` table; its columns are created by AppDatabase_Impl and
     * filled from a Diagnostic by DiagnosticDAO_Impl.
     */
    @Entity(tableName = "diagnostic")
    class DiagDatabase {
        // The id is the only key, so two Diagnostic objects created in the same second share one
        // key.
        @PrimaryKey
        var id: String = ""
    }
}
