/*
 * Shows a PDF notice in a PDFView and lets the user share it. When the view is created, a
 * background thread asks a server for the latest notice version. If that differs from the version
 * stored in the "notice" preferences, a second thread downloads the notice as base64 JSON, writes
 * it to the app's external "PDF" folder, re-renders it on the UI thread and stores the new id.
 * Rendering and sharing both read that same file, and copy the bundled asset of the same name into
 * place when it is missing. The share button first walks through read and write storage permission
 * requests.
 */
package com.cyleto.kapsam

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class DocumentationFragment : Fragment() {
    private val TAG = "DocumentationFragment"
    private lateinit var pdfView: PDFView; private lateinit var btnOpen: Button
    /**
     * Serves as both the name of the downloaded file in the external "PDF" folder and the name of
     * the bundled asset copied there when no download exists.
     */
    val FILENAME = "notice.pdf"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Ask the server for the latest notice version and download the notice when it changed
        Thread {
            // Runs on a separate thread because Android does not allow network calls on the main
            // thread, so the view inflates without waiting for the server.
            try {
                // The server base comes from the default shared preferences key NOTICE_SERVER,
                // with a built-in fallback, and the endpoint path is appended to it.
                val url = URL(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("NOTICE_SERVER", "https://notice-api.example/sam") + "/Api/LastNoticeVersion")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.doInput = true
                // NO_WRAP keeps the encoded credentials on one line, so no line break ends up
                // inside the header value.
                connection.addRequestProperty("Authorization", "Basic " + Base64.encode("APP_USER:APP_PASSWORD".toByteArray(), Base64.NO_WRAP).toString(charset("UTF-8")))
                connection.connect()
                val inputStream = connection.inputStream
                try {
                    val bufferReader = BufferedReader(InputStreamReader(inputStream, charset("UTF-8")))
                    val buffer = StringBuilder()
                    var charCode: Int; var noticeVersion = ""
                    // Reads the whole body one char at a time until -1; the body is used unchanged
                    // as the version, so any whitespace or quotes the server sends become part of
                    // the comparison.
                    charCode = bufferReader.read(); while (charCode != -1) { buffer.append(charCode.toChar()); charCode = bufferReader.read() }
                    noticeVersion= buffer.toString()
                    // An empty body leaves the current notice and stored version untouched.
                    if (noticeVersion != "") {
                        var sharedpref = activity!!.getSharedPreferences("notice", Context.MODE_PRIVATE);
                        // The default "-1" means a first run downloads whenever the server returns
                        // anything else; for example, stored "3" and server "4" start a download,
                        // while stored "4" and server "4" do nothing.
                        if(!sharedpref.getString("notice_version", "-1").equals(noticeVersion)){
                            Thread {
                                try {
                                    val url = URL(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("NOTICE_SERVER", "https://notice-api.example/sam") + "/Api/LastNotice")
                                    val connection = url.openConnection() as HttpURLConnection
                                    connection.requestMethod = "GET"
                                    connection.doInput = true
                                    connection.addRequestProperty("Authorization", "Basic " + Base64.encode("APP_USER:APP_PASSWORD".toByteArray(), Base64.NO_WRAP).toString(charset("UTF-8")))
                                    connection.connect()
                                    val inputStream = connection.inputStream
                                    try {
                                        val bufferReader = BufferedReader(InputStreamReader(inputStream, charset("UTF-8")))
                                        val buffer = StringBuilder()
                                        var charCode: Int; var notice = ""; var noticestream = ""; var noticeobject: JSONObject
                                        charCode = bufferReader.read(); while (charCode != -1) { buffer.append(charCode.toChar()); charCode = bufferReader.read() }
                                        notice= buffer.toString()
                                        noticeobject= JSONObject(notice)
                                        // Strips a data-URI prefix if present; without the prefix,
                                        // replace leaves the string unchanged and it is decoded as
                                        // plain base64.
                                        noticestream=noticeobject.getString("noticeBase64").replace("data:application/pdf;base64,", "")
                                        val dec = Base64.decode(noticestream, Base64.DEFAULT)
                                        val f=File(activity!!.getExternalFilesDir("PDF")?.path, FILENAME)
                                        // Removes any existing copy before writing, so the new
                                        // bytes are not appended to old content.
                                        if (f.exists() || !f.canRead()) {f.delete()}
                                        var stream: FileOutputStream = FileOutputStream(f); stream.write(dec, 0, dec.size); stream.close()
                                        // PDFView is a view, so rendering is posted to the UI
                                        // thread, after the stream has closed and the full file is
                                        // on disk.
                                        activity!!.runOnUiThread {openRenderer(activity); }
                                        var sharedpref = activity!!.getSharedPreferences("notice", Context.MODE_PRIVATE);
                                        val editor: SharedPreferences.Editor = sharedpref.edit()
                                        // Saved only after the file is written, so a failed
                                        // download keeps the old version and is retried next time;
                                        // the stored value is the JSON "id", and the check above
                                        // compares it with the version endpoint's raw body.
                                        editor.putString("notice_version", noticeobject.getString("id")).commit()
                                    } catch (error: Exception) {error.printStackTrace()}
                                    finally {inputStream.close()}
                                } catch (error: Exception) {error.printStackTrace()}
                            }.start()
                        }
                    }
                } catch (error: Exception) {error.printStackTrace()}
                finally {inputStream.close()}
            } catch (error: Exception) {error.printStackTrace()}
        }.start()
        return inflater.inflate(R.layout.fragment_documentation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pdfView = view.findViewById(R.id.pdfView); btnOpen = view.findViewById(R.id.share)
        btnOpen.setOnClickListener {
            // Read permission is requested first (code 1), then write (code 2), and only when both
            // are held does sharing start; onRequestPermissionsResult carries the chain on after
            // each grant.
            if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 1)}
            else if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)}
            else {sharePDF()}
            super.onResume()
        }

    }

    /**
     * Makes sure the notice file exists by copying the bundled asset when nothing was downloaded,
     * then offers it to other apps through a chooser.
     */
    private fun sharePDF(){
        val filename = File(activity!!.getExternalFilesDir("PDF")?.path, FILENAME)
        if(!filename.exists()){
            val assetStream = context!!.assets.open(FILENAME)
            val pdfFile =  FileOutputStream(filename)
            val buffer = ByteArray(1024)
            var size = assetStream.read(buffer)
            // Copies in 1024-byte chunks until read returns -1; for a 2500-byte asset that is
            // writes of 1024, 1024 and 452 bytes.
            while (size != -1) {pdfFile.write(buffer, 0, size);size = assetStream.read(buffer)}
            assetStream.close();pdfFile.close()
        }
        val intent = Intent(Intent.ACTION_SEND)
        // The authority must match a FileProvider registered for the app, and the file must sit
        // under one of its configured paths, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context!!,  context!!.applicationContext.packageName + ".genericfileprovider", filename), "application/pdf")
        // ACTION_SEND receivers read the file from EXTRA_STREAM, so the same content URI is set
        // there as well as in the data.
        intent.putExtra(Intent.EXTRA_STREAM, intent.data)
        // Gives the receiving app read access to the content URI without any storage permission of
        // its own.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, "PDF"))
    }

    override fun onStart() {
        super.onStart()
        // Renders every time the fragment starts, showing either the last downloaded notice or the
        // bundled copy; only IOException is caught, and it is logged.
        try {openRenderer(activity)}
        catch (e: IOException) {Log.d(TAG, e.toString())}
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
    @Throws(IOException::class)
    fun openRenderer(context: Context?) {
        if (context == null) return
        val filename = File(activity!!.getExternalFilesDir("PDF")?.path, FILENAME)

        // copy file
        if (filename.exists() && filename.canRead()) { }else{
            var assetStream = context.assets.open(FILENAME)
            val pdfFile: FileOutputStream = FileOutputStream(filename)
            val buffer = ByteArray(1024)
            var size = assetStream.read(buffer)
            while (size != -1) {pdfFile.write(buffer, 0, size); size = assetStream.read(buffer)}
            assetStream.close(); pdfFile.close()
        }

        // render
        pdfView.fromFile(filename).load()
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions : Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1-> {
                // contentEquals is true only for exactly one result that is granted, so an empty
                // results array from a cancelled dialog counts as a denial.
                if (grantResults.contentEquals(intArrayOf(PackageManager.PERMISSION_GRANTED))) {
                    if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 2) }
                    else{sharePDF();}
                } else {
                    // Both rationale branches are empty, so a denial ends the chain and nothing is
                    // shown to the user.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE)){} else {}
                }
            }
            2-> {
                if (grantResults.contentEquals(intArrayOf(PackageManager.PERMISSION_GRANTED))) {
                    // Write access was the last missing permission in the chain, so the share can
                    // go ahead.
                    sharePDF()
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){} else {}
                }
            }
            else-> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
