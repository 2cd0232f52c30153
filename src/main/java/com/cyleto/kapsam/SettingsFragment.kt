/*
 * Edits the garage settings kept in the default SharedPreferences. onViewCreated fills eight text
 * fields, the logo and the language radio buttons from the stored values, and the save button
 * writes the fields and the language back. The logo is picked separately through
 * ACTION_GET_CONTENT; onActivityResult re-encodes the chosen image as PNG, stores it right away
 * and shows it. The load code and the save code both pair fields with Garage properties by
 * position.
 */
package com.cyleto.kapsam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.cyleto.kapsam.diagnostic.Garage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream

/**
 * Garage details (INFOS_GARAGE, a JSON list of Garage whose first one the report uses), garage
 * logo (LOGO_GARAGE, Base64 image) and language (LANGUE).
 */
class SettingsFragment : Fragment() {
    /**
     * Request code that onActivityResult checks to recognise the result of the logo pick.
     */
    private val pickLogo = 7
    private val gson = Gson()
    /**
     * The order here must match the values list in onViewCreated and the text[0] to text[7]
     * indexes in the save handler, because both pair them by position.
     */
    private val fields = listOf(R.id.nomGarage, R.id.adresse1Garage, R.id.adresse2Garage, R.id.codePostalGarage,
        R.id.villeGarage, R.id.paysGarage, R.id.emailGarage, R.id.telephoneGarage)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // A missing key, invalid JSON or an empty list all fall back to a new Garage, so the
        // screen shows blank fields instead of failing.
        val garage = try {
            gson.fromJson<List<Garage>>(prefs.getString("INFOS_GARAGE", null), object : TypeToken<List<Garage>>() {}.type)?.firstOrNull()
        } catch (e: Exception) { null } ?: Garage()
        val values = listOf(garage.nomGarage, garage.adresse1Garage, garage.adresse2Garage, garage.codePostalGarage,
            garage.villeGarage, garage.paysGarage, garage.emailGarage, garage.telephoneGarage)
        fields.zip(values).forEach { (id, value) -> view.findViewById<EditText>(id).setText(value ?: "") }
        prefs.getString("LOGO_GARAGE", null)?.let { showLogo(Base64.decode(it, Base64.DEFAULT)) }
        // Any stored value other than en, including no value, checks French.
        view.findViewById<RadioButton>(if (prefs.getString("LANGUE", "") == "en") R.id.langue_en else R.id.langue_fr).isChecked = true

        view.findViewById<Button>(R.id.choisirLogoButton).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), pickLogo)
        }
        view.findViewById<Button>(R.id.enregistrerButton).setOnClickListener {
            val text = fields.map { view.findViewById<EditText>(it).text.toString() }
            // Only the text fields are written here. The logo keeps its own key, which is set when
            // an image is picked.
            val saved = Garage().apply {
                nomGarage = text[0]; adresse1Garage = text[1]; adresse2Garage = text[2]; codePostalGarage = text[3]
                villeGarage = text[4]; paysGarage = text[5]; emailGarage = text[6]; telephoneGarage = text[7]
            }
            val langue = if (view.findViewById<RadioGroup>(R.id.langueGroup).checkedRadioButtonId == R.id.langue_en) "en" else "fr"
            // commit writes synchronously, so the new values are stored before loadLocale runs on
            // the next line.
            prefs.edit().putString("INFOS_GARAGE", gson.toJson(listOf(saved))).putString("LANGUE", langue).commit()
            LocalizationHelper().loadLocale(requireActivity())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other request codes, cancelled picks and results that carry no URI.
        if (requestCode != pickLogo || resultCode != Activity.RESULT_OK || uri == null) return
        // If the stream is null or the image does not decode, the method returns and nothing is
        // stored.
        val bitmap = requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putString("LOGO_GARAGE", Base64.encodeToString(png, Base64.DEFAULT)).commit()
        showLogo(png)
    }

    private fun showLogo(bytes: ByteArray) {
        // view is null once the fragment's view has been destroyed; in that case nothing is shown.
        view?.findViewById<ImageView>(R.id.logoGarage)?.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }
}
