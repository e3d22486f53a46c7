/*
 * Lists agronomists, each with a checkbox for every available start time, and lets the user pick
 * times for one agronomist at a time. The selection lives in the adapter as a row index plus a set
 * of start times, not in the views, so each bind rebuilds the checkboxes from that state. A click
 * updates the state and redraws every row, which clears checks shown on other rows.
 * getSelectedData then reads the result out.
 */
package com.alex.biogranapp.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alex.biogranapp.R
import com.alex.biogranapp.model.AgronomistDisponibilidad
import com.alex.biogranapp.util.PreferenceHelper

class AgronomistAdapter(
    private val agronomos: List<AgronomistDisponibilidad>
) : RecyclerView.Adapter<AgronomistAdapter.AgronomistViewHolder>() {

    // Variables para guardar la selección
    private var selectedAgronomistIndex = -1
    /**
     * Holds the start times chosen for the row at selectedAgronomistIndex, where -1 means none.
     * Being a set, checking the same time twice keeps one entry.
     */
    private val selectedSchedulesSet = mutableSetOf<String>()

    class AgronomistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNombre: TextView = view.findViewById(R.id.tvNombreAgronomo)
        val containerHorarios: LinearLayout = view.findViewById(R.id.containerHorarios)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgronomistViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.agronomist_item, parent, false)
        return AgronomistViewHolder(view)
    }

    override fun onBindViewHolder(holder: AgronomistViewHolder, position: Int) {
        val agronomoData = agronomos[position]
        val context = holder.itemView.context

        // --- OBTENER NOMBRE DE USUARIO ---
        val prefs = PreferenceHelper.defaultPrefs(context)
        val currentUser = prefs.getString("user_name", "Invitado")

        Log.d("AgronomistAdapter", "El usuario $currentUser seleccionó un horario")

        // 1. Poner Nombre
        holder.tvNombre.text = agronomoData.agronomist?.user?.name ?: "Agrónomo Desconocido"

        // 2. Limpiar contenedor
        holder.containerHorarios.removeAllViews()

        // Usamos agronomoData.schedules
        val listaSchedules = agronomoData.schedules ?: emptyList()

        if (listaSchedules.isEmpty()) {
            val tvVacio = TextView(context)
            tvVacio.text = "Sin horarios disponibles"
            holder.containerHorarios.addView(tvVacio)
        } else {
            // 3. Crear CheckBox
            listaSchedules.forEach { item ->
                val checkBox = CheckBox(context)
                checkBox.text = item.start_time
                // A box is checked only when this row is the selected agronomist and its time is
                // in the set, so times picked on another row never show as checked here.
                checkBox.isChecked = (selectedAgronomistIndex == position && selectedSchedulesSet.contains(item.start_time))

                // Lógica de deshabilitar
                if (item.disabled) {
                    checkBox.isEnabled = false
                    checkBox.text = "${item.start_time} (Ocupado)"
                } else {
                    checkBox.isEnabled = true
                }

                // Lógica de clic
                checkBox.setOnClickListener {
                    // Checking a time on a different agronomist first drops the earlier
                    // agronomist's times. For example, if row 0 holds 08:00 and 09:00, checking
                    // 10:00 on row 2 leaves index 2 with set {10:00}.
                    if (checkBox.isChecked) {
                        if (selectedAgronomistIndex != position) {
                            selectedAgronomistIndex = position
                            selectedSchedulesSet.clear()
                        }
                        selectedSchedulesSet.add(item.start_time)
                    } else {
                        selectedSchedulesSet.remove(item.start_time)
                        // Unchecking the last time resets the index to -1, so getSelectedData then
                        // returns a null agronomist.
                        if (selectedSchedulesSet.isEmpty()) {
                            selectedAgronomistIndex = -1
                        }
                    }
                    Log.d("AgronomistAdapter", "Selección actual: Ingeniero index $selectedAgronomistIndex, Horas: $selectedSchedulesSet")
                    // Redraws all rows so boxes on the previously selected row lose their checks
                    // once the selection moves.
                    notifyDataSetChanged()
                }

                holder.containerHorarios.addView(checkBox)
            }
        }
    }

    override fun getItemCount() = agronomos.size

    //obtener datos seleccionados
    fun getSelectedData(): Pair<AgronomistDisponibilidad?, List<String>> {
        // mutableSetOf keeps insertion order, so the returned list gives the times in the order
        // they were checked.
        val agronomist = if (selectedAgronomistIndex != -1) agronomos[selectedAgronomistIndex] else null
        return Pair(agronomist, selectedSchedulesSet.toList())
    }
}
