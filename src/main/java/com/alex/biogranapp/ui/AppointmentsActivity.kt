/*
 * Shows a fixed list of three appointments, built in onCreate and handed to AppointmentAdapter
 * inside a vertical RecyclerView. Edge-to-edge drawing is on, so an insets listener pads the root
 * view by the system bar sizes to keep content out from under them. setContentView must run before
 * the findViewById calls that depend on that layout.
 */
package com.alex.biogranapp.ui

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.model.Appointment

class AppointmentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_appointments)
        // Each dispatch overwrites the padding rather than adding to it, so repeated inset changes
        // do not pile up.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // Returning the insets unchanged lets child views still receive them.
            insets
        }

        val rvVisitas = findViewById<RecyclerView> (R.id.rv_visitas)
        // Without a layout manager the RecyclerView lays out no items.
        rvVisitas.layoutManager = LinearLayoutManager(this)

        // Dates and times are plain strings shown exactly as written here.
        val appointments = ArrayList<Appointment>()
        appointments.add(Appointment(1, "Ana Torres", "12/12/2023","10:00 AM"))
        appointments.add(Appointment(2, "Luis Ramos", "15/12/2023","11:00 AM"))
        appointments.add(Appointment(3, "Carla Vega", "16/12/2023","08:00 AM"))

        rvVisitas.adapter = AppointmentAdapter(appointments)
    }
}
