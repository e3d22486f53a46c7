/*
 * Runs a three-step booking of a visit: choose a date and an hour block, search for free
 * agronomists, then tick times and confirm. onCreate loads the hour blocks into the spinner.
 * searchAgronomists sends the date and block id and fills the list with a new AgronomistAdapter.
 * showConfirmation turns that adapter's selection into selectedVisit and fills the summary.
 * storeVisit posts selectedVisit with the typed observations. agronomistAdapter and selectedVisit
 * carry state between the steps. cvSiguiente and cvConfirmar are shown or hidden as each step
 * completes, and every network call is an asynchronous Retrofit enqueue.
 */
package com.alex.biogranapp.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.BloqueHoras
import com.alex.biogranapp.model.DisponibilidadRequest
import com.alex.biogranapp.model.DisponibilidadResponse
import com.alex.biogranapp.model.Visit
import com.alex.biogranapp.util.PreferenceHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.util.Calendar
import java.util.Locale

class CreateAppointmentActivity : AppCompatActivity() {

    private val apiService by lazy { ApiService.create() }
    /**
     * Null until the first search answers, and replaced by every search, so ticks from an earlier
     * result are dropped.
     */
    private var agronomistAdapter: AgronomistAdapter? = null
    /**
     * Written by showConfirmation and read by storeVisit; while null, the confirm button does
     * nothing.
     */
    private var selectedVisit: Visit? = null

    /**
     * These lazy lookups resolve on first access, so none may be read before setContentView in
     * onCreate.
     */
    private val etFechaVisita by lazy { findViewById<EditText>(R.id.et_fecha_visita) }
    private val spinnerHoraVisita by lazy { findViewById<Spinner>(R.id.spinner_hora_visita) }
    private val cvSiguiente by lazy { findViewById<CardView>(R.id.cv_siguiente) }
    private val cvConfirmar by lazy { findViewById<CardView>(R.id.cv_confirmar) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_appointment)

        findViewById<RecyclerView>(R.id.rv_agronomos).layoutManager = LinearLayoutManager(this)

        etFechaVisita.setOnClickListener { showDatePicker() }
        findViewById<Button>(R.id.btn_buscar).setOnClickListener { searchAgronomists() }
        findViewById<Button>(R.id.btn_siguiente).setOnClickListener { showConfirmation() }
        findViewById<Button>(R.id.btn_confirmar).setOnClickListener { storeVisit() }

        // Until this answer arrives the spinner has no adapter, so a search made meanwhile finds
        // no block and only shows a toast.
        loadHourBlocks()
    }

    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        // The picker opens on today; its month is zero-based like Calendar's, so passing it
        // straight to set keeps the date right.
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            // Locale.US keeps the digits ASCII; this text is the date sent by both the search and
            // the stored visit.
            etFechaVisita.setText(SimpleDateFormat(getString(R.string.date_format), Locale.US).format(calendar.time))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun loadHourBlocks() {
        apiService.getHourBlocks().enqueue(object : Callback<List<BloqueHoras>> {
            override fun onResponse(call: Call<List<BloqueHoras>>, response: Response<List<BloqueHoras>>) {
                // BloqueHoras.toString is its label, which the spinner shows.
                val blocks = response.body().orEmpty()
                // An HTTP error gives a null body, so the spinner is left empty rather than
                // failing.
                spinnerHoraVisita.adapter = ArrayAdapter(
                    this@CreateAppointmentActivity, android.R.layout.simple_spinner_dropdown_item, blocks
                )
            }

            override fun onFailure(call: Call<List<BloqueHoras>>, t: Throwable) {
                Toast.makeText(this@CreateAppointmentActivity, "Error de red: no se cargaron los horarios", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun searchAgronomists() {
        val date = etFechaVisita.text.toString()
        val block = spinnerHoraVisita.selectedItem as? BloqueHoras
        if (date.isEmpty() || block == null) {
            Toast.makeText(this, "Seleccione la fecha y el horario", Toast.LENGTH_SHORT).show()
            return
        }

        // "hour" carries the id of the chosen hour block.
        apiService.searchDisponibilidad(DisponibilidadRequest(date, block.id.toString()))
            .enqueue(object : Callback<DisponibilidadResponse> {
                override fun onResponse(call: Call<DisponibilidadResponse>, response: Response<DisponibilidadResponse>) {
                    // Only the map's values are kept, in its iteration order; its keys are
                    // dropped.
                    val agronomists = response.body()?.availabilities?.values?.toList().orEmpty()
                    // Both an error and an empty answer toast, yet the list is still rebuilt
                    // below, so an older result is cleared.
                    if (!response.isSuccessful || agronomists.isEmpty()) {
                        Toast.makeText(this@CreateAppointmentActivity, "No hay agrónomos disponibles", Toast.LENGTH_SHORT).show()
                    }
                    agronomistAdapter = AgronomistAdapter(agronomists)
                    findViewById<RecyclerView>(R.id.rv_agronomos).adapter = agronomistAdapter
                    // Next appears only with results, and the summary stays hidden until Next is
                    // pressed again.
                    cvSiguiente.visibility = if (agronomists.isEmpty()) View.GONE else View.VISIBLE
                    cvConfirmar.visibility = View.GONE
                }

                override fun onFailure(call: Call<DisponibilidadResponse>, t: Throwable) {
                    Toast.makeText(this@CreateAppointmentActivity, "Error de red: intente de nuevo", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun showConfirmation() {
        // Before any search there is no adapter, and the fallback pair leads into the toast below.
        val (agronomist, times) = agronomistAdapter?.getSelectedData() ?: Pair(null, emptyList())
        val agronomistId = agronomist?.agronomist?.id
        if (agronomistId == null || times.isEmpty()) {
            Toast.makeText(this, "Seleccione al menos un horario", Toast.LENGTH_SHORT).show()
            return
        }

        // Each time opens a one-hour slot: the visit runs from the earliest to the end of the latest.
        val startTime = LocalTime.parse(times.min())
        // min and max compare the strings, which orders them by time for zero-padded HH:mm. Ticks
        // 09:00 and 10:00 give 09:00 to 11:00, 120 minutes; ticks 08:00 and 11:00 give 08:00 to
        // 12:00, spanning the unticked hours too.
        val endTime = LocalTime.parse(times.max()).plusHours(1)
        val duration = Duration.between(startTime, endTime).toMinutes().toInt()
        val date = etFechaVisita.text.toString()
        // -1 when no session id is stored; it is sent as the customer id as is.
        val userId = PreferenceHelper.get(PreferenceHelper.defaultPrefs(this), "user_id", -1)

        selectedVisit = Visit(userId, agronomistId, date, startTime.toString(), endTime.toString(), duration, "")
        findViewById<TextView>(R.id.tv_nombre_cliente).text = "Agrónomo: ${agronomist.agronomist.user?.name}"
        findViewById<TextView>(R.id.tv_fecha_visita).text = "Fecha: $date"
        // LocalTime prints HH:mm when the seconds are zero, for example "09:00 - 11:00".
        findViewById<TextView>(R.id.tv_hora_visita).text = "Hora: $startTime - $endTime"
        findViewById<TextView>(R.id.tv_duracion_visita).text = "Duración: $duration min"
        cvConfirmar.visibility = View.VISIBLE
    }

    private fun storeVisit() {
        // The copy keeps the confirmed times and adds the trimmed observations; without a
        // confirmed visit nothing is sent.
        val visit = selectedVisit?.copy(observations = findViewById<EditText>(R.id.et_observaciones).text.toString().trim())
            ?: return

        apiService.storeVisit(visit).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Any non-2xx answer is reported as the slot being unavailable, and the screen
                // stays open for another try.
                if (response.isSuccessful) {
                    Toast.makeText(this@CreateAppointmentActivity, "¡Visita agendada con éxito!", Toast.LENGTH_SHORT).show()
                    // The menu is still below this screen.
                    finish()
                } else {
                    Toast.makeText(this@CreateAppointmentActivity, "No se pudo agendar la visita: horario no disponible", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Toast.makeText(this@CreateAppointmentActivity, "Error de red: intente de nuevo", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
