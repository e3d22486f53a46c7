/*
 * Shows a read-only list of visits, one card for each VisitResponse, with its id, customer name,
 * date, time range and observations. It keeps no selection or click state, and each bind only
 * formats the visit at that position.
 */
package com.alex.biogranapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alex.biogranapp.R
import com.alex.biogranapp.model.VisitResponse

class AgronomistScheduleAdapter(private val visits: List<VisitResponse>) : RecyclerView.Adapter<AgronomistScheduleAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvId = view.findViewById<TextView>(R.id.tv_id)
        val tvCustomerName = view.findViewById<TextView>(R.id.tv_nombre_agronomo)
        val tvDate = view.findViewById<TextView>(R.id.tv_fecha)
        val tvTime = view.findViewById<TextView>(R.id.tv_hora_inicio)
        val tvObservations = view.findViewById<TextView>(R.id.tv_observaciones)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_visit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val visit = visits[position]
        holder.tvId.text = "Visita #${visit.id}"
        // A missing customer object shows Desconocido instead.
        holder.tvCustomerName.text = "Cliente: ${visit.customer?.name ?: "Desconocido"}"
        // Keeps only the text before the first T, dropping the time part of the timestamp.
        holder.tvDate.text = visit.date.split("T")[0]
        // Takes the text after the T and its first five characters, so a value ending T08:30:00
        // becomes 08:30. Both times must contain a T followed by at least five characters, or the
        // index or substring call throws.
        holder.tvTime.text = "${visit.startTime.split("T")[1].substring(0,5)} - ${visit.endTime.split("T")[1].substring(0,5)}"
        holder.tvObservations.text = visit.observations
    }

    override fun getItemCount() = visits.size
}
