/*
 * Checks DocumentationFragment's notice handling against a local NoticeServer. The notice bundled
 * in assets is shown first and the server is asked for its latest version. A new notice is
 * downloaded only when that version differs from the one stored in the notice preferences. After a
 * download the stored version and the shown PDF both change, and the share button offers the file
 * through the app's file provider.
 */
package com.cyleto.kapsam

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import com.cyleto.servers.NoticeServer
import com.github.barteksc.pdfviewer.PDFView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentationFragmentTest {
    @Test
    fun showsTheBundledNoticeDownloadsOnlyAChangedVersionAndSharesIt() {
        setUpPhone()
        val app = RuntimeEnvironment.getApplication()
        val bundled = app.assets.open("notice.pdf").use { it.readBytes() }
        val newer = "%PDF-1.4\n% notice version 8\n%%EOF\n".toByteArray()
        val notice = File.createTempFile("notice", ".json").apply { deleteOnExit() }
        // The server answers with the version id and the PDF as a base64 data URI; the file is
        // rewritten between phases to change what it serves.
        fun serve(id: String, pdf: ByteArray) = notice.writeText(JSONObject().put("id", id)
            .put("noticeBase64", "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP)).toString())
        val stored = app.getSharedPreferences("notice", Context.MODE_PRIVATE)
        // Stored and served versions are both 7, so the first opening must not download the
        // notice.
        stored.edit().putString("notice_version", "7").commit()
        serve("7", newer)

        NoticeServer("APP_USER", "APP_PASSWORD", notice).use { server ->
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("NOTICE_SERVER", server.url).commit()
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            home.openTab(R.id.navigation_documentation, DocumentationFragment::class.java)
            val pdf = home.findViewById<PDFView>(R.id.pdfView)!!
            // The bundled notice is shown from a copy under the external PDF directory.
            assertEquals(File(app.getExternalFilesDir("PDF"), "notice.pdf"), pdf.loadedFile)
            assertArrayEquals(bundled, pdf.loadedBytes)
            waitUntil("the version asked") { server.served["/Api/LastNoticeVersion"] == 1 }
            // A short grace period, so a download that followed the version check late would still
            // be counted.
            Thread.sleep(300)
            assertNull(server.served["/Api/LastNotice"])

            serve("8", newer)
            // Leaving the tab and opening it again makes the fragment check the version once more,
            // now 8.
            home.openTab(R.id.navigation_kapsam, HomeFragment::class.java)
            home.openTab(R.id.navigation_documentation, DocumentationFragment::class.java)
            waitUntil("the new notice stored") { stored.getString("notice_version", null) == "8" }
            waitUntil("the new notice shown") { home.findViewById<PDFView>(R.id.pdfView)!!.loadedBytes!!.contentEquals(newer) }
            // Exactly one download is made in total.
            assertEquals(1, server.served["/Api/LastNotice"])

            home.findViewById<View>(R.id.share)!!.performClick()
            val chooser = shadowOf(home).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("application/pdf", send.type)
            assertEquals("content://com.cyleto.kapsam.genericfileprovider/pdf/notice.pdf", send.dataString)
            // The content URI is both the intent's data and its stream, with read permission
            // granted to the receiver.
            assertEquals(send.data, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
