package com.cyleto.kapsam.workflow

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.itextpdf.text.Document
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.AppDatabase
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.cyleto.kapsam.diagnostic.DiagnosticDAO
import com.cyleto.kapsam.diagnostic.Etape
import com.cyleto.kapsam.diagnostic.Garage
import com.cyleto.kapsam.pdf.PDFCreator
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Final step of the diagnostic. It saves the diagnostic to the database, then generates the PDF
 * report and displays it once storage permissions are granted.
 */
class WFRapportFinalFragment : DiagnosticFragment() {
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var pdfRenderer: PdfRenderer? = null
    private var currentPage: PdfRenderer.Page? = null
    var rapportFinal : Document? = null
    var output: FileOutputStream? = null
    var diagDAO: DiagnosticDAO? = null
    var file: File? = null
    var retourButton : Button? = null
    var ouvrirDansTelButton : Button? = null
    var filename : String? = null
    var d : Diagnostic? = null
    var filePath : String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        diagDAO = AppDatabase.getAppDatabase(context!!).diagDao()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val gson = Gson()

        // on lit les informations du garage contenues dans les préférences, si elles existent
        if(prefs.contains("INFOS_GARAGE")) {
            try {
                val json = prefs.getString("INFOS_GARAGE", null)
                val collectionType = object : TypeToken<List<Garage>>() {}.type
                val lGarage = gson.fromJson<List<Garage>>(json, collectionType)

                // Only the first garage in the stored list is used. An empty list or malformed
                // JSON throws, the exception is swallowed, and diagnostic.garage keeps its current
                // value.
                diagnostic.garage = lGarage[0]
            } catch (e: Exception) { }
        }

        // On lit le logo s'il existe
        if(prefs.contains("LOGO_GARAGE")) {
            try {
                val imageData = prefs.getString("LOGO_GARAGE", null)
                val imageByteArray: ByteArray = Base64.decode(imageData, Base64.DEFAULT)
                // Invalid Base64 throws and is ignored. BitmapFactory.decodeStream returns null
                // when the bytes are not a decodable image.
                diagnostic.garage.logoGarage = BitmapFactory.decodeStream(ByteArrayInputStream(imageByteArray))
            } catch (e: Exception) { }
        }

        // On ajoute l'objet diagnostic dans la base
        d = diagnostic

        // on supprime d'abord le précédent enregistrement (au cas où il existe et pour éviter les doublons)
        try {
            // The previous record is deleted first so that coming back to this step does not
            // create a duplicate. Deleting an id that is not stored yet is no error; an exception
            // from the delete is ignored and the insert still runs.
            diagDAO!!.delete(d!!)
        } catch (e: Exception) {}
        diagDAO!!.insertDiagnostic(d!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_workflow_rapport_final, container, false)
    }

    // fonction pour envoyer le PDF dans une autre application du tel
    fun openPdfDansTel() {
        val share = android.content.Intent(android.content.Intent.ACTION_SEND)
        // filePath and filename are set by createPDF. This button is only wired there, so both are
        // set when this runs.
        val myfile = File(filePath, filename)
        // The authority is the package name plus ".genericfileprovider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers this file.
        val uri : Uri = FileProvider.getUriForFile(
            context!!, context!!.applicationContext.packageName + ".genericfileprovider",
            myfile)
        share.setType("application/pdf")
        share.data = uri
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri)
        // Without this grant, the receiving app cannot read the content URI.
        share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(android.content.Intent.createChooser(share, "PDF"))
    }

    override fun onResume() {
        // Permissions are chained: READ is requested with code 1, then WRITE with code 2. The PDF
        // is generated only once both are granted, and onRequestPermissionsResult continues the
        // chain.
        if (ActivityCompat.checkSelfPermission(activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The permission is NOT already granted.
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        } else {
            // read permission granted => on vérifie celle d'écriture
            if (ActivityCompat.checkSelfPermission(activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // The permission is NOT already granted.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
            } else {
                // Write permission deja granted => on peut afficher le pdf

                // On génère notre fichier PDF et on l'affiche
                createPDF()
            }
        }
        super.onResume()
    }

    fun createPDF() {
        // chemin et nom du fichier PDF
        // on utilise getExternalFilesDir: le fichier PDF s'enregistre dans un répertoire externe, accessible par l'utilisateur de l'app et le système
        filePath = activity!!.getExternalFilesDir(null)!!.absolutePath + "/PDF"
        // The name depends only on dateRapport, so the same date gives the same file. That is why
        // any existing file is deleted just below.
        filename = getString(R.string.rapport_final_)+diagnostic.dateRapport+".pdf"

        // Les boutons
        ouvrirDansTelButton = view!!.findViewById<Button>(R.id.ouvrirDansTelButton)
        retourButton = view!!.findViewById<Button>(R.id.retourButton)

        // Si le fichier PDF existe déjà, on l'efface
        val file = File(filePath, filename)
        if(file.exists()) {
            file.delete()
        }

        // on crée le PDF et on l'ouvre dans le PDFView
        val pdfCreator = PDFCreator()

        pdfCreator.createPDF(filename!!, activity!!, context!!, d!!)
        // Requires the fragment view to exist, so this must run after onCreateView.
        pdfCreator.openRenderer(view!!.findViewById<PDFView>(R.id.pdfView))


        // Envoi le pdf dans une autre application du téléphone
        ouvrirDansTelButton!!.setOnClickListener {
            openPdfDansTel()
        }

        // Retour à l'étape de choix des tests supplémentaires
        retourButton!!.setOnClickListener {
            diagnosticActivity.replaceFragment(Etape.CHOIX_TEST)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Codes 1 and 2 must match those passed to requestPermissions for READ and WRITE.
        when (requestCode) {
            1 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.contentEquals(IntArray(size=1) {PackageManager.PERMISSION_GRANTED})) {
                    // permission was granted, on verifie celle d'écriture (chainage des permissions)
                    if (ActivityCompat.checkSelfPermission(activity!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                        // The permission is NOT already granted.
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
                    } else {
                        // Write permission deja granted => on peut afficher le pdf

                        // On génère notre fichier PDF et on l'affiche
                        createPDF()
                    }
                } else {
                    // On refusal, no PDF is generated and nothing is requested again here.
                    ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                return
            }
            2 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.contentEquals(IntArray(size=1) {PackageManager.PERMISSION_GRANTED})) {
                    // On génère notre fichier PDF et on l'affiche
                    createPDF()
                } else {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                return
            }

            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }
}
