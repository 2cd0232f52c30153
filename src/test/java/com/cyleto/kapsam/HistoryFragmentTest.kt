/*
 * Stores two diagnostics directly through the DAO and opens HomeActivity's history tab. The list
 * must show the newer one first, each row reading name, first name and registration. Tapping a row
 * must show that diagnostic's PDF report in the viewer.
 */
package com.cyleto.kapsam

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyleto.kapsam.diagnostic.AppDatabase
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {
    /**
     * The id is derived from the timestamp, so each call with a different date gives a distinct
     * stored record.
     */
    private fun diagnostic(date: Long, nom: String, immat: String) = Diagnostic().apply {
        dateRapport = Date(date)
        id = "diagnostic_$date"
        informationsClient.nom = nom
        informationsClient.prenom = "Paul"
        informationsVehicule.immatriculation = immat
    }

    @Test
    fun listsStoredDiagnosticsNewestFirstAndReopensTheTappedReport() {
        setUpPhone()
        val app = RuntimeEnvironment.getApplication()
        val dao = AppDatabase.getAppDatabase(app).diagDao()
        val older = diagnostic(1_600_000_000_000, "Durand", "AA-123-AA")
        val newer = diagnostic(1_700_000_000_000, "Martin", "BB-456-BB")
        // The older one is inserted first, so the newest-first order can only come from the dates.
        dao.insertDiagnostic(older)
        dao.insertDiagnostic(newer)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openTab(R.id.navigation_history, HistoryFragment::class.java)
        val list = home.findViewById<RecyclerView>(R.id.history_list_view)!!
        waitUntil("two rows") { list.childCount == 2 }
        val rows = (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewClient)!!.text.toString() }
        assertEquals(listOf("Martin Paul - BB-456-BB", "Durand Paul - AA-123-AA"), rows)

        list.getChildAt(1).performClick()
        val pdf = home.findViewById<PDFView>(R.id.pdfView)!!
        // The report file name is the rapport_final_ string followed by the Date's toString, under
        // PDF in the external files directory.
        assertEquals(File(app.getExternalFilesDir(null), "PDF/" + app.getString(R.string.rapport_final_) + older.dateRapport + ".pdf"),
            pdf.loadedFile)
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as text.
        val report = String(pdf.loadedBytes!!, Charsets.ISO_8859_1)
        assertTrue(report.startsWith("%PDF"))
        assertTrue(report.contains("Durand Paul"))
    }
}
