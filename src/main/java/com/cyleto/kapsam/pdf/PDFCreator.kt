/*
 * Builds a one-page A4 diagnostic report as a PDF file with iText, and can later show that file in
 * a PDFView. createPDF stores the context, the file name and d in fields, opens an output stream
 * in the app's external PDF folder and calls remplirPdf. remplirPdf reads those fields and draws
 * every element at fixed page coordinates: client and garage headers, title and date, a vehicle
 * table, battery and alternator sections that appear only when their tests are complete, and the
 * garage logo. A local ypos runs down the page, so each section starts where the previous one left
 * off. openRenderer relies on filePath and filename set by createPDF, and returns at once if
 * createPDF has not run.
 */
package com.cyleto.kapsam.pdf

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.webkit.WebViewAssetLoader
import com.github.barteksc.pdfviewer.PDFView
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.ColumnText
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfStream
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.pdf.draw.DottedLineSeparator
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.cyleto.kapsam.diagnostic.TestResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PDFCreator {

    private var fileDescriptor: ParcelFileDescriptor? = null
    private var pdfRenderer: PdfRenderer? = null
    private var currentPage: PdfRenderer.Page? = null
    /**
     * Built at the end of createPDF, after the PDF has been written, with handlers for asset and
     * resource paths; it stays null if writing throws first.
     */
    private var assetLoader: WebViewAssetLoader? = null
    /**
     * Folder path set by createPDF and read again by openRenderer to find the same file.
     */
    var filePath : String? = null
    /**
     * Horizontal anchors in PDF points, with A4 595 wide and the origin at bottom left.
     * Left-aligned text starts at PosLEFT and right-aligned text ends at PosRIGHT; the 530-point
     * span between them is the width of the vehicle table and of the separators. MIDDLE_X anchors
     * the centered title lines and is the base for image x positions.
     */
    val PosLEFT = 35f
    val PosRIGHT = 565f
    val MIDDLE_X = 295f

    /**
     * Shared state filled by createPDF; remplirPdf dereferences d and contexte with !!, so calling
     * it before createPDF throws a NullPointerException.
     */
    var d : Diagnostic? = null
    var contexte : Context? = null
    var filename : String? = null

    /**
     * remplirPdf joins output and rapportFinal through PdfWriter.getInstance; each createPDF call
     * replaces both.
     */
    var output: FileOutputStream? = null
    var rapportFinal: Document? = null
    var file: File? = null


    /**
     * Writes the report to the PDF folder under the app's external files directory, creating that
     * folder when it is missing. IOException and DocumentException are printed and not rethrown;
     * any other exception, such as one from a null field read in remplirPdf, still propagates
     * after the finally block runs.
     */
    fun createPDF(name: String, act: Activity, context: Context, diag: Diagnostic) {
        contexte = context
        filename = name
        d = diag
        try {
            val appDir = context.getExternalFilesDir(null)
            // getExternalFilesDir can return null when shared storage is unavailable; the !! then
            // throws before any document is created.
            filePath = appDir!!.absolutePath + "/PDF"
            val dossier = File(filePath)
            if (!dossier.exists()) {
                dossier.mkdirs()
            }
            // A4 with left, right, top and bottom margins of 36, 72, 108 and 180 points. These
            // bound only flowing content, while remplirPdf places everything at absolute
            // coordinates.
            rapportFinal = Document(PageSize.A4, 36f, 72f, 108f, 180f)
            file = File(dossier, filename)
            // The FileOutputStream below creates or truncates the file in either case, so an
            // existing report with the same name is overwritten.
            if (!file!!.exists()) file!!.createNewFile()
            output = FileOutputStream(file)
            // remplirPdf needs the stream open and the fields above set, which is why it comes
            // after the stream is created.
            remplirPdf()

            assetLoader = WebViewAssetLoader.Builder().addPathHandler("/android_asset/", WebViewAssetLoader.AssetsPathHandler(context))
                .addPathHandler("/res/", WebViewAssetLoader.ResourcesPathHandler(context))
                .build()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: DocumentException) {
            e.printStackTrace()
        } finally {
            // The document is closed even when writing failed part way. Closing the document also
            // finishes the writer's output to the file.
            rapportFinal?.close()
        }
    }

    /**
     * Shows the report at filePath/filename in the given PDFView. When that file is missing, it is
     * first filled from an app asset of the same name, copied in 1 KB chunks. assets.open throws
     * an IOException if no such asset exists, and nothing here catches it.
     */
    fun openRenderer(pdfView: PDFView) {
        // contexte is set only by createPDF, so without an earlier call there is no folder path or
        // name to open.
        if (contexte == null) {
            return
        }
        val file = File(filePath, filename)

        if (!file.exists()) {
            val asset = contexte!!.assets.open(filename!!)
            val output = FileOutputStream(file)

            val buffer = ByteArray(1024)
            var size = asset.read(buffer)
            while (size != -1) {
                output.write(buffer, 0, size)
                size = asset.read(buffer)
            }
            asset.close()
            output.close()
        }

        // load() starts the view's own loading of the file; the copy streams above are already
        // closed by then.
        pdfView.fromFile(file)
            .load()
    }

    /**
     * Must run after createPDF has set rapportFinal, output, d and contexte. It opens the document
     * itself and leaves closing to createPDF's finally block.
     */
    @Throws(IOException::class, DocumentException::class)
    fun remplirPdf() {
        // The writer has to be attached before open(); otherwise the document has nothing to write
        // its pages to output.
        val writer = PdfWriter.getInstance(rapportFinal, output)
        rapportFinal!!.open()

        // Content streams are written uncompressed, which makes the file larger.
        writer.compressionLevel = PdfStream.NO_COMPRESSION

        // Get the content of the document.
        val directContentUnder = writer.directContentUnder


        //Infos client
        ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + d!!.informationsClient.nom + " " + d!!.informationsClient.prenom), PosLEFT, 790f, 0f)
        // The name line sits at 790, and each optional line below moves down 15 points only when
        // its field is non-null. With a telephone and an email but no address lines, the telephone
        // is at 775, the email at 760, postal code and city at 745 and the country at 730.
        var yposInfoClient = 775f
        if (d!!.informationsClient.telephone != null) {
            ColumnText.showTextAligned(
                directContentUnder,
                Element.ALIGN_LEFT,
                Phrase("" + d!!.informationsClient.telephone),
                PosLEFT,
                yposInfoClient,
                0f
            )
            yposInfoClient -= 15
        }
        if (d!!.informationsClient.email != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + d!!.informationsClient.email), PosLEFT, yposInfoClient, 0f)
            yposInfoClient -= 15
        }
        // Null fields become empty strings, so the concatenations below never print the text null;
        // the address lines themselves are drawn only when the field is set.
        val adresse1: String = if (d!!.informationsClient.adresse1 != null) {
            d!!.informationsClient.adresse1.toString()
        } else {
            ""
        }
        val adresse2: String = if (d!!.informationsClient.adresse2 != null) {
            d!!.informationsClient.adresse2.toString()
        } else {
            ""
        }
        if (d!!.informationsClient.adresse1 != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + adresse1), PosLEFT, yposInfoClient, 0f)
            yposInfoClient -= 15
        }

        if (d!!.informationsClient.adresse2 != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + adresse2), PosLEFT, yposInfoClient, 0f)
            yposInfoClient -= 15
        }

        val codePostal: String = if (d!!.informationsClient.codePostal != null) {
            d!!.informationsClient.codePostal.toString()
        } else {
            ""
        }
        val ville: String = if (d!!.informationsClient.ville != null) {
            d!!.informationsClient.ville.toString()
        } else {
            ""
        }
        val pays: String = if (d!!.informationsClient.pays != null) {
            d!!.informationsClient.pays.toString()
        } else {
            ""
        }

        // The postal code and city line and the country line are drawn unconditionally, so when
        // all three values are null they still take their slots, holding a single space and an
        // empty string.
        ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + codePostal + " " + ville), PosLEFT, yposInfoClient, 0f)
        yposInfoClient -= 15
        ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + pays), PosLEFT, yposInfoClient, 0f)

        //Infos Garage
        if (d!!.garage != null) {
            // The garage block mirrors the client block on the right side: it is right-aligned
            // against PosRIGHT, starts at the same 790 and 775 heights and moves down 15 points
            // per present field.
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + d!!.garage.nomGarage), PosRIGHT, 790f, 0f)

            var yposInfoGarage = 775f
            if (d!!.garage.telephoneGarage != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + d!!.garage.telephoneGarage), PosRIGHT, yposInfoGarage, 0f)
            yposInfoGarage -= 15
            }
            if (d!!.garage.emailGarage != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + d!!.garage.emailGarage), PosRIGHT, yposInfoGarage, 0f)
            yposInfoGarage -= 15
            }
            val adresse1Garage: String = if (d!!.garage.adresse1Garage != null) {
            d!!.garage.adresse1Garage.toString()
            } else {
            ""
            }
            val adresse2Garage: String = if (d!!.garage.adresse2Garage != null) {
            d!!.garage.adresse2Garage.toString()
            } else {
            ""
            }
            if (d!!.garage.adresse1Garage != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + adresse1Garage), PosRIGHT, yposInfoGarage, 0f)
            yposInfoGarage -= 15
            }

            if (d!!.garage.adresse2Garage != null) {
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + adresse2Garage), PosRIGHT, yposInfoGarage, 0f)
            yposInfoGarage -= 15
            }
            val codePostalGarage: String = if (d!!.garage.codePostalGarage != null) {
            d!!.garage.codePostalGarage!!
            } else {
            ""
            }
            val villeGarage: String = if (d!!.garage.villeGarage != null) {
            d!!.garage.villeGarage!!
            } else {
            ""
            }
            val paysGarage: String = if (d!!.garage.paysGarage != null) {
            d!!.garage.paysGarage!!
            } else {
            ""
            }
            // As on the client side, the postal code and city line and the country line are drawn
            // even when their values are empty.
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + codePostalGarage + " " + villeGarage), PosRIGHT, yposInfoGarage, 0f)
            yposInfoGarage -= 15
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_RIGHT, Phrase("" + paysGarage), PosRIGHT, yposInfoGarage, 0f)
        }

        //Titre
        var ypos = 660f
        val fontTitre = FontFactory.getFont("", 16.0f, Font.BOLD)
        // Title at y 660; contexte!! here and below means this method cannot run with a null
        // context.
        ColumnText.showTextAligned(directContentUnder, Element.ALIGN_CENTER, Phrase("" + contexte!!.getString(R.string.compte_rendu), fontTitre), MIDDLE_X, ypos, 0f)

        ypos -= 20
        // Date drawn 20 points below the title. Every %1$t conversion reuses the single
        // dateRapport argument to build day/month/two-digit year and hour:minute:second, so
        // dateRapport must be a type that Formatter accepts for %t, such as Date, Calendar, Long
        // or a temporal value.
        ColumnText.showTextAligned(directContentUnder, Element.ALIGN_CENTER, Phrase(String.format("Fait le %1\$td/%1\$tm/%1\$ty à %1\$tH:%1\$tM:%1\$tS", d!!.dateRapport)), MIDDLE_X, ypos, 0f)

        //info véhicule
        ypos -= 40

        // Section heading at y 600, which is 660 minus 20 and then 40.
        val fontVehicule = FontFactory.getFont("", 12.0f, Font.BOLD)
        ColumnText.showTextAligned(
            directContentUnder, Element.ALIGN_LEFT, Phrase(
                "" + contexte!!.getString(R.string.informations_du_v_hicule), fontVehicule
            ), PosLEFT, ypos, 0f
        )

        // table infos véhicule
        val tableVehicule = PdfPTable(2)
        // writeSelectedRows lays the table out at the 530-point total width. The width percentage
        // matters only when a table is added to the document flow, which this code does not do.
        tableVehicule.setTotalWidth(PosRIGHT - PosLEFT)
        tableVehicule.setWidthPercentage(100f)
        // Default cell settings apply to cells that addCell builds from text or a phrase. Cells
        // from createCell are added as PdfPCell objects and keep their own left alignment and
        // borders.
        tableVehicule.defaultCell.isUseAscender = true
        tableVehicule.defaultCell.isUseDescender = true
        tableVehicule.defaultCell.horizontalAlignment = Element.ALIGN_CENTER
        // A missing vehicle field shows as a dash. Rows alternate between gray and white, and the
        // value column carries the left border.
        var immat = "-"
        if (d!!.informationsVehicule.immatriculation != null) {
            immat = d!!.informationsVehicule.immatriculation!!
        }
        tableVehicule.addCell(createCell(contexte!!.getString(R.string.immatriculation_dans_pdf), isGray = true, hasBorderLeft = false))
        tableVehicule.addCell(createCell(immat, isGray = true, hasBorderLeft = true))
        var marq = "-"
        if (d!!.informationsVehicule.marque != null) {
            marq = d!!.informationsVehicule.marque!!
        }
        tableVehicule.addCell(createCell(contexte!!.getString(R.string.marque_dans_pdf), isGray = false, hasBorderLeft = false))
        tableVehicule.addCell(createCell(marq, isGray = false, hasBorderLeft = true))

        var modele = "-"
        if (d!!.informationsVehicule.modele != null) {
            modele = d!!.informationsVehicule.modele!!
        }
        tableVehicule.addCell(createCell(contexte!!.getString(R.string.modele_dans_pdf), isGray = true, hasBorderLeft = false))
        tableVehicule.addCell(createCell(modele, isGray = true, hasBorderLeft = true))

        var moto = "-"
        if (d!!.informationsVehicule.motorisation != null) {
            moto = d!!.informationsVehicule.motorisation!!
        }
        tableVehicule.addCell(createCell(contexte!!.getString(R.string.motorisation_dans_pdf), isGray = false, hasBorderLeft = false))
        tableVehicule.addCell(createCell(moto, isGray = false, hasBorderLeft = true))

        ypos -= 10
        // Table top at 590; rows 0 up to 6 are requested, but only the four rows added exist to be
        // written.
        tableVehicule.writeSelectedRows(0, 6, PosLEFT, ypos, directContentUnder)

        // 110 points are left for the four rows before the separator at 480; the next section
        // starts at 440.
        ypos -= 110
        sepLine(directContentUnder, ypos)
        ypos -= 40

        //résultat test simplifié (seulement si le test avancé n'est pas complet)

        if (d!!.testBatterieAvance.isComplete || !d!!.testBatterieSimple.isComplete) {

        } else {
            ColumnText.showTextAligned(
                directContentUnder,
                Element.ALIGN_LEFT,
                Phrase("" + contexte!!.getString(R.string.resultat_test_batterie_simple_pdf), fontVehicule),
                PosLEFT,
                ypos,
                0f
            )
            // table résultat batterie simplifié
            val tableResultBatSimple = PdfPTable(2)
            // A half-page table 280 points wide; as with the vehicle table, the width percentage
            // has no effect with writeSelectedRows.
            tableResultBatSimple.setTotalWidth(280f)
            tableResultBatSimple.setWidthPercentage(50f)
            tableResultBatSimple.defaultCell.isUseAscender = true
            tableResultBatSimple.defaultCell.isUseDescender = true
            tableResultBatSimple.defaultCell.horizontalAlignment = Element.ALIGN_CENTER

            tableResultBatSimple.addCell(createCell(contexte!!.getString(R.string.type_batterie_dans_pdf), isGray = true, hasBorderLeft = false))
            tableResultBatSimple.addCell(createCell(d!!.typeBatterie.toString(), isGray = true, hasBorderLeft = true))
            tableResultBatSimple.addCell(createCell(contexte!!.getString(R.string.norme_dans_pdf), isGray = false, hasBorderLeft = false))
            tableResultBatSimple.addCell(createCell(d!!.normeBatterie.toString(), isGray = false, hasBorderLeft = true))
            tableResultBatSimple.addCell(createCell(contexte!!.getString(R.string.cca_dans_pdf), isGray = true, hasBorderLeft = false))
            tableResultBatSimple.addCell(createCell(d!!.cca.toString() + " A", isGray = true, hasBorderLeft = true))
            tableResultBatSimple.addCell(createCell(contexte!!.getString(R.string.soc_dans_pdf), isGray = false, hasBorderLeft = false))
            // SOC is clamped to 0..100 and then truncated by toLong for display: -3 shows 0%, 112
            // shows 100% and 87.9 shows 87%. The voltage uses %.2f in the default locale, so the
            // decimal mark follows the device language.
            var SOC = d!!.testBatterieSimple.soc!!
            if (SOC < 0) {
                SOC = 0f
            }
            if (SOC > 100) {
                SOC = 100f
            }
            tableResultBatSimple.addCell(createCell(java.lang.String.format("%.2f", d!!.testBatterieSimple.tensionSOC) + "V " + SOC.toLong() + "%", false, true))
            tableResultBatSimple.addCell(createCell(contexte!!.getString(R.string.soh_dans_pdf), isGray = true, hasBorderLeft = false))
            // soh is clamped the same way for the percent, while revertSOH receives the unclamped
            // test value to produce the ampere figure.
            var soh = d!!.testBatterieSimple.soh!!
            if (soh < 0) {
                soh = 0f
            }
            if (soh > 100) {
                soh = 100f
            }
            tableResultBatSimple.addCell(createCell(d!!.revertSOH(d!!.testBatterieSimple.soh!!).toString() + "A " + soh.toLong() + "%", isGray = true, hasBorderLeft = true))


            // This lone empty cell starts a sixth row that is never completed; the write below
            // covers rows 0 to 4, the five complete rows.
            tableResultBatSimple.addCell(Phrase())
            tableResultBatSimple.writeSelectedRows(0, 5, PosLEFT, ypos - 10, directContentUnder)


            // The label at 340 and the result text at 320 sit at x 320, to the right of the
            // 280-wide table that starts at x 35.
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + contexte!!.getString(R.string.resultat_dans_pdf)), 320f, ypos - 100, 0f)
            val resultat = d!!.testBatterieSimple.resultat!!.toHumanReadable(contexte!!)
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + resultat), 320f, ypos - 120, 0f)

            var bmp: Bitmap
            // Icon color follows the result: green for BatterieChargeeEtOperationnelle, red for
            // either BatterieFortementDechargee result, orange for every other result.
            if (d!!.testBatterieSimple.resultat!! == TestResult.BatterieChargeeEtOperationnelle) {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_simple_green)
            } else if (d!!.testBatterieSimple.resultat!! == TestResult.BatterieFortementDechargeeARemplacer || d!!.testBatterieSimple.resultat!! == TestResult.BatterieFortementDechargeeARemplacerAuProchainEntretien) {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_simple_red)
            } else {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_simple_orange)
            }
            val streamresultat = ByteArrayOutputStream()
            // The decoded drawable is re-encoded as PNG so iText can read it from bytes; PNG is
            // lossless, so Android ignores the quality value of 100.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, streamresultat)
            val myImagePdf = Image.getInstance(streamresultat.toByteArray())
            // Drawn at 3% of its pixel size with x at 415. y is fixed at 380 instead of derived
            // from ypos; it equals ypos - 60 only because this block always starts at 440.
            myImagePdf.scalePercent(3f)
            myImagePdf.setAbsolutePosition(MIDDLE_X + 120, 380f)
            // An image with an absolute position is placed at that spot on the current page,
            // outside the margin-bound flow.
            rapportFinal!!.add(myImagePdf)

            // Separator at 280; the next section starts at 240.
            ypos -= 160
            sepLine(directContentUnder, ypos)
            ypos -= 40
        }
        // test avancé complet -------------------------------------------------------------------------------------
        if (d!!.testBatterieAvance.isComplete) {
            ColumnText.showTextAligned(
                directContentUnder,
                Element.ALIGN_LEFT,
                Phrase("" + contexte!!.getString(R.string.resultat_test_batterie_avance_pdf), fontVehicule),
                PosLEFT,
                ypos,
                0f
            )
            // table résultat batterie avancé
            val tableResultBatAvance = PdfPTable(2)
            tableResultBatAvance.setTotalWidth(280f)
            tableResultBatAvance.setWidthPercentage(50f)
            tableResultBatAvance.defaultCell.isUseAscender = true
            tableResultBatAvance.defaultCell.isUseDescender = true
            tableResultBatAvance.defaultCell.horizontalAlignment = Element.ALIGN_CENTER

            tableResultBatAvance.addCell(createCell(contexte!!.getString(R.string.type_batterie_dans_pdf), isGray = true, hasBorderLeft = false))
            tableResultBatAvance.addCell(createCell(d!!.typeBatterie.toString(), isGray = true, hasBorderLeft = true))
            tableResultBatAvance.addCell(createCell(contexte!!.getString(R.string.norme_dans_pdf), isGray = false, hasBorderLeft = false))
            tableResultBatAvance.addCell(createCell(d!!.normeBatterie.toString(), isGray = false, hasBorderLeft = true))
            tableResultBatAvance.addCell(createCell(contexte!!.getString(R.string.cca_dans_pdf), isGray = true, hasBorderLeft = false))
            tableResultBatAvance.addCell(createCell(d!!.cca.toString() + " A", isGray = true, hasBorderLeft = true))
            // The 140 is taken off before the table is placed, so the table's position adds it
            // back. With ypos 440 before this line, the table top is at 430, the label at 320, the
            // result at 300 and the image at 380. The separator then falls at 280 and the next
            // section starts at 240.
            ypos -= 140

            // The same clamping and truncation as in the simple block, applied to the advanced
            // test values.
            var socDansTable = d!!.testBatterieAvance.soc!!
            if (socDansTable < 0) {
                socDansTable = 0f
            }
            if (socDansTable > 100) {
                socDansTable = 100f
            }
            val tensSOC = d!!.testBatterieAvance.tensionSOC
            tableResultBatAvance.addCell(createCell(contexte!!.getString(R.string.soc_dans_pdf), isGray = false, hasBorderLeft = false))
            tableResultBatAvance.addCell(createCell(java.lang.String.format("%.2f", tensSOC) + "V " + socDansTable.toLong() + "%", isGray = false, hasBorderLeft = true))
            var sohDansTable = d!!.testBatterieAvance.soh!!
            if (sohDansTable < 0) {
                sohDansTable = 0f
            }
            if (sohDansTable > 100) {
                sohDansTable = 100f
            }
            // As in the simple block, the ampere figure comes from the raw soh, not from the
            // clamped copy.
            val courantSOH = d!!.revertSOH(d!!.testBatterieAvance.soh!!)
            tableResultBatAvance.addCell(createCell(contexte!!.getString(R.string.soh_dans_pdf), isGray = true, hasBorderLeft = false))
            tableResultBatAvance.addCell(createCell(courantSOH.toString() + "A " + sohDansTable.toLong() + "%", isGray = true, hasBorderLeft = true))
            tableResultBatAvance.addCell(createCell("T°C :", isGray = false, hasBorderLeft = false))
            // Temperature with one decimal in the default locale; this sixth row is why the write
            // below asks for rows 0 to 6.
            tableResultBatAvance.addCell(createCell(String.format("%.1f", d!!.testBatterieAvance.temperature) + "°C", isGray = false, hasBorderLeft = true))

            // le tableau part du haut de la section, avant le décalage de 140
            tableResultBatAvance.writeSelectedRows(0, 6, PosLEFT, ypos + 140 - 10, directContentUnder)

            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + contexte!!.getString(R.string.resultat_dans_pdf)), 320f, ypos + 20, 0f)
            val resultat = d!!.testBatterieAvance.resultat!!.toHumanReadable(contexte!!)
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + resultat), 320f, ypos, 0f)

            var bmp: Bitmap
            // The same color choice as the simple section, using the advanced-test drawables.
            if (d!!.testBatterieAvance.resultat!! == TestResult.BatterieChargeeEtOperationnelle) {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_avance_green)
            } else if (d!!.testBatterieAvance.resultat!! == TestResult.BatterieFortementDechargeeARemplacer || d!!.testBatterieAvance.resultat!! == TestResult.BatterieFortementDechargeeARemplacerAuProchainEntretien) {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_avance_red)
            } else {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_avance_orange)
            }
            val streamresultat = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, streamresultat)
            val myImagePdf = Image.getInstance(streamresultat.toByteArray())
            myImagePdf.scalePercent(3f)
            myImagePdf.setAbsolutePosition(MIDDLE_X + 120, ypos + 80)
            rapportFinal!!.add(myImagePdf)

            ypos -= 20
            sepLine(directContentUnder, ypos)
            ypos -= 40
        }
// fin test complet ------------------------------------------------------------------------------------------------

        // résultat test alternateur ---------------------------------------------------------------------------------
        if (d!!.testAlternateur.isComplete) {
            ColumnText.showTextAligned(
                directContentUnder,
                Element.ALIGN_LEFT,
                Phrase("" + contexte!!.getString(R.string.resultat_test_alternateur_pdf), fontVehicule),
                PosLEFT,
                ypos,
                0f
            )
            // table résultat alternateur
            val tableResultAlternateur = PdfPTable(2)
            tableResultAlternateur.setTotalWidth(280f)
            tableResultAlternateur.setWidthPercentage(50f)
            tableResultAlternateur.defaultCell.isUseAscender = true
            tableResultAlternateur.defaultCell.isUseDescender = true
            tableResultAlternateur.defaultCell.horizontalAlignment = Element.ALIGN_CENTER

            // Three voltage rows, each formatted to two decimals with the unit inside the format
            // string.
            tableResultAlternateur.addCell(createCell(contexte!!.getString(R.string.tension_avant_demarrage), isGray = true, hasBorderLeft = false))
            tableResultAlternateur.addCell(createCell(java.lang.String.format("%.2f V", d!!.testAlternateur.tensionAvantDemarrage), isGray = true, hasBorderLeft = true))
            tableResultAlternateur.addCell(createCell(contexte!!.getString(R.string.tension_apres_demarrage), isGray = false, hasBorderLeft = false))
            tableResultAlternateur.addCell(createCell(java.lang.String.format("%.2f V", d!!.testAlternateur.tensionApresDemarrage), isGray = false, hasBorderLeft = true))
            tableResultAlternateur.addCell(createCell(contexte!!.getString(R.string.tension_max_apres_observation), isGray = true, hasBorderLeft = false))
            tableResultAlternateur.addCell(createCell(java.lang.String.format("%.2f V", d!!.testAlternateur.tensionMaxApresObservation), isGray = true, hasBorderLeft = true))

            // Rows 0 to 3 are exactly the three rows added; the table top is at ypos - 10.
            tableResultAlternateur.writeSelectedRows(0, 3, PosLEFT, ypos - 10, directContentUnder)

            // Offsets here follow ypos: the label is at ypos - 80, the result at ypos - 100 and
            // the icon at ypos - 60, so a start of 240 gives 160, 140 and 180. No separator
            // follows this last section.
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + contexte!!.getString(R.string.resultat_dans_pdf)), 320f, ypos - 80, 0f)
            val resultat = d!!.testAlternateur.resultat!!.toHumanReadable(contexte!!)
            ColumnText.showTextAligned(directContentUnder, Element.ALIGN_LEFT, Phrase("" + resultat), 320f, ypos - 100, 0f)

            val bmp: Bitmap
            // Only TestAlternateurOK gets the green icon; every other result shows the red one.
            if (d!!.testAlternateur.resultat!! == TestResult.TestAlternateurOK) {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_alt_green)
            } else {
                bmp = BitmapFactory.decodeResource(contexte!!.resources, R.drawable.test_alt_red)
            }
            val streamresultat = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, streamresultat)
            val myImagePdf = Image.getInstance(streamresultat.toByteArray())
            myImagePdf.scalePercent(3f)
            myImagePdf.setAbsolutePosition(MIDDLE_X + 120, ypos - 60)
            rapportFinal!!.add(myImagePdf)
        }

        // The logo is drawn last, at y 725, between the header blocks and the title.
        if (d!!.garage.logoGarage != null){
            val bitmap = d!!.garage.logoGarage

            val streamLogo = ByteArrayOutputStream()
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, streamLogo)
            val imageLogo = Image.getInstance(streamLogo.toByteArray())
            imageLogo.scalePercent(18f)
            // After scalePercent, plainWidth holds the scaled width, so subtracting half of it
            // centers the logo on MIDDLE_X. A 600-pixel-wide bitmap becomes 108 points wide and
            // starts at 241.
            imageLogo.setAbsolutePosition(MIDDLE_X - (imageLogo.plainWidth/2), 725f)
            rapportFinal!!.add(imageLogo)
        }

    }

    /**
     * Builds one table cell with no borders, left-aligned text and 4 points of padding. isGray
     * adds a light gray background (236), and hasBorderLeft adds a 1-point darker gray (206) line
     * on the left, which separates the value column from the label column.
     */
    fun createCell(txt: String, isGray: Boolean, hasBorderLeft: Boolean): PdfPCell {
        val phrase = Phrase(txt)
        val cell = PdfPCell(phrase)
        if (isGray) {
            cell.setBackgroundColor(BaseColor(236, 236, 236))
        }
        cell.setHorizontalAlignment(Element.ALIGN_LEFT)
        cell.setBorderWidth(0f)
        if (hasBorderLeft) {
            val color = BaseColor(206, 206, 206)
            cell.setBorderWidthLeft(1f)
            cell.setBorderColorLeft(color)
        }
        cell.setPadding(4f)
        return cell
    }

    /**
     * Draws a dotted light-gray rule, 2 points thick with 4-point gaps, straight onto the given
     * canvas from PosLEFT to PosRIGHT at height y. It is not part of the document flow, so the
     * margins do not clip it.
     */
    fun sepLine(canvas: PdfContentByte, y: Float) {

        val lines: DottedLineSeparator = DottedLineSeparator()
        lines.setGap(4f)
        lines.setLineWidth(2f)
        lines.setLineColor(BaseColor.LIGHT_GRAY)
        lines.drawLine(canvas, PosLEFT, PosRIGHT, y)

    }

}
