package com.alex.biogranapp.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.model.VisitResponse

class VisitAdapter(
    private var visits: List<VisitResponse>
) : RecyclerView.Adapter<VisitAdapter.ViewHolder>() {
    // ViewHolder interno para simplificar el acceso a referencias de vista
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvvisitId: TextView = itemView.findViewById(R.id.tv_id)
        val tvagronomoName: TextView = itemView.findViewById(R.id.tv_nombre_agronomo)
        val tvScheduledDate: TextView = itemView.findViewById(R.id.tv_fecha)
        val tvScheduledTime: TextView = itemView.findViewById(R.id.tv_hora_inicio)
        val tvScheduledTimeEnd: TextView = itemView.findViewById(R.id.tv_hora_fin)
        val tvStatusVisit: TextView = itemView.findViewById(R.id.tv_estado)
        val tvObservations: TextView = itemView.findViewById(R.id.tv_observaciones)
        val btnVerDetalles: TextView = itemView.findViewById(R.id.btn_ver_detalles)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_visit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val visit = visits[position]

        // 1. ID y Nombre
        holder.tvvisitId.text = "Cita #${visit.id}"

        // Lógica para mostrar al Cliente o al Agrónomo
        val nombreAMostrar = visit.customer?.name ?:
        visit.agronomist?.user?.name ?: "No asignado"
        // The customer's name takes priority; "No asignado" appears only when both the customer
        // name and the agronomist's user name are null.
        holder.tvagronomoName.text = nombreAMostrar

        // 2. Formatear Fecha (asumiendo que la fecha es algo como "2024-10-20T09:00:00")
        holder.tvScheduledDate.text = visit.date.split("T")[0]

        // 3. Formatear Hora
        holder.tvScheduledTime.text = formatTime(visit.startTime)
        holder.tvScheduledTimeEnd.text = formatTime(visit.endTime)

        // 4. Estado de la Visita (Mapeo a String amigable)
        val statusText = when (visit.status) {
            // Any status other than 1, 2 or 3 is shown as "Pendiente".
            1 -> "Agendado"
            2 -> "Realizado"
            3 -> "Cancelado"
            else -> "Pendiente"
        }
        holder.tvStatusVisit.text = statusText

        // 5. Observaciones
        holder.tvObservations.text = visit.observations

        // 6. Botón para Ver Detalles (navega a VisitDetailsActivity)
        holder.btnVerDetalles.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, VisitDetailsActivity::class.java).apply {
                // Pasamos el ID, el nombre y la fecha
                putExtra("VISIT_ID", visit.id)
                // This falls back to "Cliente", unlike the displayed name, which falls back to the
                // agronomist's name first.
                putExtra("CLIENT_NAME", visit.customer?.name ?: "Cliente")
                // split(...)[0] never throws: without a "T" the whole date string is passed.
                putExtra("DATE", visit.date.split("T")[0])
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount() = visits.size

    // Reemplaza la lista y refresca la vista
    fun updateVisits(newVisits: List<VisitResponse>) {
        this.visits = newVisits
        // Every row is rebound, since no per-item change is computed.
        notifyDataSetChanged()
    }

    private fun formatTime(dateTime: String): String {
        return try {
            // "2026-01-01T08:00:00" -> ["2026-01-01", "08:00:00"]
            val time = dateTime.split("T")[1]
            // If dateTime has no "T", or its time part is shorter than five characters, the
            // exception is caught and the raw string is shown unchanged.
            time.substring(0, 5) // Extrae "08:00"
        } catch (e: Exception) {
            dateTime
        }
    }
}
