/*
 * Runs the booking flow of CreateAppointmentActivity as the customer, for next Monday. openRequest
 * waits for the two hour blocks to load. search types the date straight into the field and presses
 * search. tick clicks the CheckBox with a given label in a given row.
 */
package com.alex.biogranapp

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.DisponibilidadRequest
import com.alex.biogranapp.model.Visit
import com.alex.biogranapp.ui.CreateAppointmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

class RequestVisitTest : AppTestSupport() {
    /**
     * next() always moves past today, so the date is in the future; LocalDate prints it as
     * yyyy-MM-dd.
     */
    private val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).toString()

    private fun openRequest(): CreateAppointmentActivity {
        val menu = signInCustomer()
        menu.findViewById<View>(R.id.btn_solicitar_visita).performClick()
        val request = follow(menu, CreateAppointmentActivity::class.java)
        // Hour blocks load asynchronously, and both must be in the spinner before searching.
        waitUntil { request.findViewById<Spinner>(R.id.spinner_hora_visita).adapter?.count == 2 }
        return request
    }

    private fun CreateAppointmentActivity.search(date: String) {
        findViewById<EditText>(R.id.et_fecha_visita).setText(date)
        findViewById<View>(R.id.btn_buscar).performClick()
    }

    private fun CreateAppointmentActivity.agronomists() = rowsOf(findViewById<RecyclerView>(R.id.rv_agronomos))

    private fun CreateAppointmentActivity.tick(row: Int, time: String) {
        // rowsOf measures and lays out the list first, so the row's children exist for the lookup.
        agronomists()
        val times = findViewById<RecyclerView>(R.id.rv_agronomos).getChildAt(row).findViewById<ViewGroup>(R.id.containerHorarios)
        (0 until times.childCount).map { times.getChildAt(it) as CheckBox }.first { it.text == time }.performClick()
    }

    @Test
    fun aCustomerRequestsAVisit() {
        val request = openRequest()
        request.search(monday)
        waitUntil { request.agronomists().size == 2 }
        // A row's text is the name followed by each offered time.
        assertEquals("Ana Torres | 08:00 | 09:00 | 10:00 | 11:00", request.agronomists()[0])
        assertEquals("Luis Ramos | 09:00 | 10:00 | 11:00", request.agronomists()[1])

        // Two adjacent ticks give 09:00 to 11:00 and 120 minutes, as asserted below.
        request.tick(0, "09:00")
        request.tick(0, "10:00")
        request.findViewById<View>(R.id.btn_siguiente).performClick()
        assertEquals(View.VISIBLE, request.findViewById<View>(R.id.cv_confirmar).visibility)
        assertEquals("Agrónomo: Ana Torres", request.text(R.id.tv_nombre_cliente))
        assertEquals("Fecha: $monday", request.text(R.id.tv_fecha_visita))
        assertEquals("Hora: 09:00 - 11:00", request.text(R.id.tv_hora_visita))
        assertEquals("Duración: 120 min", request.text(R.id.tv_duracion_visita))
        request.findViewById<EditText>(R.id.et_observaciones).setText("Plaga en la papa")
        request.findViewById<View>(R.id.btn_confirmar).performClick()

        waitForToast("¡Visita agendada con éxito!")
        assertTrue(request.isFinishing)
        val api = ApiService.create()
        // A fresh sign-in through the API provides a token for reading the visits back.
        val token = "Bearer " + api.postlogin(CUSTOMER, "cliente123").execute().body()!!.jwt
        val saved = api.getMyVisits(token).execute().body()!!.last()
        // The server returns date-times with seconds, and the trimmed observations are kept.
        assertEquals(listOf("${monday}T09:00:00", "${monday}T11:00:00", "Plaga en la papa"), listOf(saved.startTime, saved.endTime, saved.observations))
        assertEquals(listOf(1, 2, 1), listOf(saved.customerId, saved.agronomistId, saved.status))
    }

    @Test
    fun aTakenTimeCannotBeBooked() {
        val request = openRequest()
        request.search(monday)
        waitUntil { request.agronomists().size == 2 }
        request.tick(1, "10:00")
        request.findViewById<View>(R.id.btn_siguiente).performClick()

        // The same slot is booked directly between pressing Next and Confirm, so the app's request
        // fails.
        val first = ApiService.create().storeVisit(Visit(1, 3, monday, "10:00", "11:00", 60, "")).execute()
        assertTrue(first.isSuccessful)
        request.findViewById<View>(R.id.btn_confirmar).performClick()
        waitForToast("No se pudo agendar la visita: horario no disponible")
        // The screen stays open and the summary stays visible for another choice.
        assertFalse(request.isFinishing)
        assertEquals(View.VISIBLE, request.findViewById<View>(R.id.cv_confirmar).visibility)

        request.search(monday)
        // A new search marks the taken time "(Ocupado)".
        waitUntil { request.agronomists().getOrNull(1) == "Luis Ramos | 09:00 | 10:00 (Ocupado) | 11:00" }
        val taken = ApiService.create().searchDisponibilidad(DisponibilidadRequest(monday, "1")).execute().body()!!
        // Under key "3", only the middle time, 10:00, is disabled.
        assertEquals(listOf(false, true, false), taken.availabilities!!["3"]!!.schedules!!.map { it.disabled })
    }

    @Test
    fun searchingNeedsADateAndGoingOnNeedsATime() {
        val request = openRequest()
        // With no date, the check refuses before any call, so the toast is immediate.
        request.findViewById<View>(R.id.btn_buscar).performClick()
        assertEquals("Seleccione la fecha y el horario", latestToast())

        request.search(monday)
        waitUntil { request.agronomists().size == 2 }
        // Next with no time ticked only toasts, and the summary stays hidden.
        request.findViewById<View>(R.id.btn_siguiente).performClick()
        assertEquals("Seleccione al menos un horario", latestToast())
        assertEquals(View.GONE, request.findViewById<View>(R.id.cv_confirmar).visibility)
    }
}
