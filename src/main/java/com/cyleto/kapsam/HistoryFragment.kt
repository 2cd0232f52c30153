/*
 * Lists the diagnostics stored in the Room database in a RecyclerView, in the newest-first order
 * that getAll returns, using an inline adapter over that fixed list. Each row shows the report
 * date and the client's name and vehicle registration. Tapping a row rebuilds the report PDF from
 * the stored Diagnostic through PDFCreator and renders it into R.id.pdfView in this fragment's own
 * view.
 */
package com.cyleto.kapsam

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyleto.kapsam.diagnostic.AppDatabase
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.cyleto.kapsam.pdf.PDFCreator
import com.github.barteksc.pdfviewer.PDFView

/**
 * Lists the stored diagnostics; a tap makes that diagnostic's report again and shows it.
 */
class HistoryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Queried once and synchronously when the view is created, so rows added later do not
        // appear until the view is created again.
        val diagnostics = AppDatabase.getAppDatabase(requireContext()).diagDao().getAll()
        val list = view.findViewById<RecyclerView>(R.id.history_list_view)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.history_list_view_item, parent, false)) {}

            override fun getItemCount() = diagnostics.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val d = diagnostics[position]
                holder.itemView.findViewById<TextView>(R.id.textViewDate).text = d.dateRapport.toString()
                // A null name or registration prints as the text null, because the values go
                // through a Kotlin string template.
                holder.itemView.findViewById<TextView>(R.id.textViewClient).text =
                    "${d.informationsClient.nom} ${d.informationsClient.prenom} - ${d.informationsVehicule.immatriculation}"
                holder.itemView.setOnClickListener { showReport(d) }
            }
        }
    }

    fun showReport(d: Diagnostic) {
        val pdfCreator = PDFCreator()
        // The file name is the localized prefix, then the toString of the report date, then .pdf.
        // Two diagnostics with equal dates therefore get the same name.
        pdfCreator.createPDF(getString(R.string.rapport_final_) + d.dateRapport + ".pdf", requireActivity(), requireContext(), d)
        // Called on the same PDFCreator right after createPDF, so that order must be kept.
        pdfCreator.openRenderer(requireView().findViewById<PDFView>(R.id.pdfView))
    }
}
