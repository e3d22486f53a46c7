/*
 * Shows a list of appointments in a RecyclerView. onCreateViewHolder inflates one item_appointment
 * row per holder, the ViewHolder looks up that row's four TextViews, and onBindViewHolder fills
 * them from the appointment at the given position. The list passed in is kept as is and
 * getItemCount reads its current size.
 */
package com.alex.biogranapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.model.Appointment

class AppointmentAdapter (private val appointments: ArrayList<Appointment>) : RecyclerView.Adapter<AppointmentAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with false uses the parent's layout params without attaching the row,
        // because RecyclerView attaches rows itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment, parent, false)
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val appointment = appointments[position]
        // The id goes through toString so the text shows the number itself.
        holder.tvappointmentId.text = appointment.id.toString()
        holder.tvagronomoName.text = appointment.agronomoName
        holder.tvScheduledDate.text = appointment.scheduledDate
        holder.tvScheduledTime.text = appointment.scheduledTime
    }
    override fun getItemCount():Int{
        return appointments.size
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        /**
         * These lookups run once per holder, so recycled rows reuse them on every later bind.
         */
        val tvappointmentId: TextView = itemView.findViewById(R.id.tv_id)
        val tvagronomoName: TextView = itemView.findViewById(R.id.tv_nombre_agronomo)
        val tvScheduledDate: TextView = itemView.findViewById(R.id.tv_fecha)
        val tvScheduledTime: TextView = itemView.findViewById(R.id.tv_hora)
    }
}
