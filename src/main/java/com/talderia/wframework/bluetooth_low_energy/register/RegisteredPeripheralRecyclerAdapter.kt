/*
 * Shows each registered Bluetooth Low Energy peripheral from the PeripheralCentralManager
 * singleton as a list row, with connect, remove, locate, interface and test actions and an inline
 * rename editor. Displayed names come from the default SharedPreferences, keyed by the
 * peripheral's original name, and are copied into Peripheral.renommage on every bind. The adapter
 * hooks the manager's discovery and registration callbacks so that the whole list redraws when the
 * registry changes. Row actions go to callback properties that the host assigns. sharedPref is
 * only set during binding, so the save and remove helpers need a bind to have happened first.
 */
package com.talderia.wframework.bluetooth_low_energy.register

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.talderia.wframework.R
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

/**
 * Takes the row layout resource and the view ids that the view holder looks up, so the adapter
 * works with any layout that has those views.
 */
class RegisteredPeripheralRecyclerAdapter(
    val resource: Int,
    val textViewNameId: Int,
    val textViewMACId: Int,
    val buttonConnectId: Int,
    val buttonRemoveId: Int,
    val buttonLocateId: Int,
    val buttonInterfaceId: Int,
    val buttonTestId: Int,
    val buttonTest2Id: Int,
    var buttonChangeNameId: Int,
    var editTextNameId: Int,
    var validerNameId: Int,
    var reloadNameId: Int)
    : RecyclerView.Adapter<RegisteredPeripheralViewHolder>() {

    /**
     * Holds the most recently inflated row. Binding and the rename handlers reuse its context and
     * window token.
     */
    var view : View? = null
    var sharedPref: SharedPreferences? = null
    var imm: InputMethodManager? = null
    /**
     * One counter is shared by every row, so taps on different names all count toward the same
     * threshold.
     */
    var nameClickedForDebug : Int = 0

    // Contexte du dernier parent ayant créé une vue
    var contexte : Context? = null

    // Callbacks
    var onLocateClicked: (Peripheral) -> Unit = {}
    var onInterfaceClicked: (Peripheral) -> Unit = {}
    var onTestClicked: (Peripheral) -> Unit = {}
    var onTest2Clicked: (Peripheral) -> Unit = {}
    var onNameChanged: (Peripheral) -> Unit = {}
    /**
     * Runs at the start of each bind, before the adapter sets its own texts and listeners, so the
     * adapter's settings override anything the host sets here.
     */
    var onBindItem: (Peripheral, View) -> Unit = { _, _ -> }

    init {

        // Assigning replaces any handler the manager already had. Each event triggers a full
        // redraw rather than an update of a single item.
        PeripheralCentralManager.instance.onPeripheralDiscovered =
            { _ -> notifyDataSetChanged() }

        PeripheralCentralManager.instance.onPeripheralRegistered =
            { _ -> notifyDataSetChanged() }

        PeripheralCentralManager.instance.onPeripheralUnregistered =
            { _ -> notifyDataSetChanged() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegisteredPeripheralViewHolder {

        view = LayoutInflater.from(parent.context)
            .inflate(resource, parent, false)
        contexte = parent.context
        return RegisteredPeripheralViewHolder(view!!, textViewNameId, textViewMACId, buttonConnectId, buttonRemoveId, buttonLocateId, buttonInterfaceId, buttonTestId, buttonTest2Id, buttonChangeNameId, editTextNameId, validerNameId, reloadNameId)
    }

    override fun getItemCount(): Int {
        // The count follows the manager's live list, so the positions given to onBindViewHolder
        // index that same list.
        return PeripheralCentralManager.instance.registeredPeripherals.size
    }

    override fun onBindViewHolder(holder: RegisteredPeripheralViewHolder, position: Int) {

        var p = PeripheralCentralManager.instance.registeredPeripherals[position]
        var contexte = view!!.context
        onBindItem(p, holder.itemView)

        // Récupération si besoin du nom donné par l'utilisateur
        sharedPref = PreferenceManager.getDefaultSharedPreferences(contexte)
        // The name is reset first so that a recycled row with no saved rename shows the original
        // name. getString returns the empty default when no rename is stored.
        p.renommage = p.name
        if(sharedPref!!.getString(p.name,"")!=""){
            p.renommage = sharedPref!!.getString(p.name,"").toString()
            holder.buttonReloadName.visibility = View.VISIBLE
        } else {
            holder.buttonReloadName.visibility = View.GONE
        }

        holder.txtName.text = p.renommage
        holder.txtName.setOnClickListener{
            // After ten taps on names in total, across all rows, the grandparent of the test
            // button is made visible.
            nameClickedForDebug++
            if(nameClickedForDebug >= 10){
                (holder.btnTest.parent.parent as View).visibility =View.VISIBLE
            }
        }


        holder.txtMAC.text = p.address

        // On rend les boutons visibles seulement pour les adresses MAC commençant par 34:81:F4
        if(p.address.startsWith("34:81:F4")){

            holder.btnConnect.visibility = View.VISIBLE
            holder.btnInterface.visibility = View.VISIBLE
            holder.btnTest.visibility = View.VISIBLE
            holder.btnTest2.visibility = View.VISIBLE

            holder.btnConnect.setOnClickListener {
                PeripheralCentralManager.instance.connectTo(holder.itemView.context, p)
            }

            holder.btnInterface.setOnClickListener {
                onInterfaceClicked(p)
            }

            holder.btnTest.setOnClickListener {
                onTestClicked(p)
            }

            holder.btnTest2.setOnClickListener {
                onTest2Clicked(p)
            }
        }
        else{
            holder.btnConnect.visibility = View.GONE
            holder.btnInterface.visibility = View.GONE
            holder.btnTest.visibility = View.GONE
            holder.btnTest2.visibility =View.GONE
        }

        // GESTION DE LA MODIFIACTION DES NOMS
        // Click sur le boutton de renommage
        holder.buttonChangeName.setOnClickListener{

            holder.txtName.visibility = View.GONE
            // Swaps the label for an editor filled with the current displayed name. The text is
            // selected so that typing replaces it, and the soft keyboard opens.
            holder.editTextName.setText(p.renommage)
            holder.buttonChangeName.visibility =View.GONE;
            holder.buttonReloadName.visibility = View.GONE;
            holder.buttonValidateName.visibility = View.VISIBLE;
            holder.editTextName.visibility = View.VISIBLE;

            holder.editTextName.requestFocus();
            holder.editTextName.selectAll();
            imm = this.view!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm!!.showSoftInput(holder.editTextName, InputMethodManager.RESULT_SHOWN)
        }
        // Click sur le boutton de validation du nouveau nom
        holder.buttonValidateName.setOnClickListener{
            // A new name is kept only if it is not empty and differs from the original. For
            // example, renaming "Sensor" to "Kitchen" stores the key "Sensor" with the value
            // "Kitchen". Otherwise the editor just closes.
            if(!TextUtils.isEmpty(holder.editTextName.text) && holder.editTextName.text.toString() != p.name){
                holder.buttonReloadName.visibility = View.VISIBLE

                // On change le nom à l'affichage
                p.renommage = holder.editTextName.text.toString()
                holder.txtName.text = p.renommage

                // On sauvegarde le nom dans les SharedPreferences
                saveRegisteredName(contexte,p.name,p.renommage)
            }

            holder.txtName.visibility = View.VISIBLE;
            holder.editTextName.visibility = View.GONE;
            holder.buttonValidateName.visibility = View.GONE;
            holder.buttonChangeName.visibility =View.VISIBLE;
            // imm is set by the rename button's handler, which is the only path that makes the
            // validate button visible.
            imm!!.hideSoftInputFromWindow(this.view!!.windowToken, 0)
        }

        // Click sur le boutton de réinitialisation du nom du pérhiphérique
        holder.buttonReloadName.setOnClickListener{
            // On change le nom à l'affichage
            holder.txtName.text = p.name
            // Restores the original name and deletes the stored rename, so later binds also show
            // the original name.
            p.renommage = p.name;

            holder.txtName.visibility = View.VISIBLE;
            holder.editTextName.visibility = View.GONE;
            holder.buttonValidateName.visibility = View.GONE;
            holder.buttonChangeName.visibility =View.VISIBLE;
            holder.buttonReloadName.visibility = View.GONE;

            removeRegisteredName(contexte,p.name)
        }



        holder.btnRemove.setOnClickListener {
            AlertDialog.Builder(holder.itemView.context)
                .setMessage(it.context.getString(R.string.etes_vous_certain_de_vouloir_retirer_1) + p.renommage + it.context.getString(R.string.etes_vous_certain_de_vouloir_retirer_2))
                .setCancelable(false)
                .setPositiveButton("Oui") { _, _ ->
                    PeripheralCentralManager.instance.unregisterPeripheral(holder.itemView.context, p)
                    // The saved rename is deleted too, so the same peripheral starts with its
                    // original name if it is registered again.
                    removeRegisteredName(contexte, p.name)
                    p.renommage = p.name;
                }
                .setNegativeButton("Non", null)
                .show()
        }

        holder.btnLocate.setOnClickListener {
            onLocateClicked(p)
        }
    }

    /**
     * Uses the sharedPref from the last bind and writes synchronously with commit. Renames are
     * keyed by original name, so two peripherals with the same name share one rename.
     */
    fun saveRegisteredName(context : Context, peripheralName: String, nouveauNom: String){
        val editor = sharedPref!!.edit()
        editor.putString(peripheralName, nouveauNom)
        editor.commit()
    }

    /**
     * Deletes the rename key; removing a key that is absent changes nothing.
     */
    fun removeRegisteredName(context: Context,peripheralName: String){
        val editor = sharedPref!!.edit()
        editor.remove(peripheralName)
        editor.commit()
    }

}
