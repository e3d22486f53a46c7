package com.alex.biogranapp

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.CustomerData
import com.alex.biogranapp.model.Visit
import com.alex.biogranapp.model.VisitResponse
import com.alex.biogranapp.ui.AgronomistScheduleActivity
import com.alex.biogranapp.ui.AgronomistScheduleAdapter
import com.alex.biogranapp.ui.AppointmentsActivity
import com.alex.biogranapp.ui.VisitDetailsActivity
import com.alex.biogranapp.ui.VisitsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

class VisitsTest : AppTestSupport() {
    private val year = LocalDate.now().year
    /**
     * A getter, so each read asks AppDatabase for the database of the current Robolectric
     * application.
     */
    private val visitDao get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).visitDao()

    private fun openVisits(): VisitsActivity {
        val menu = signInCustomer()
        menu.findViewById<View>(R.id.btn_mis_visitas).performClick()
        return follow(menu, VisitsActivity::class.java)
    }

    private fun openAgenda(email: String = AGRONOMIST): AgronomistScheduleActivity {
        val menu = signIn(email, "agro123")
        menu.findViewById<View>(R.id.btn_mis_visitas).performClick()
        return follow(menu, AgronomistScheduleActivity::class.java)
    }

    private fun Activity.rows(list: Int) = rowsOf(findViewById<RecyclerView>(list))

    /** Taps "Ver detalles" on the row of the visit and opens the details screen. */
    private fun Activity.openDetails(list: Int, visitId: Int): VisitDetailsActivity {
        // Row texts join a row's views with " | ", so "Cita #4 |" matches only visit 4 and not
        // visit 40; the row index is then used as a child index, which holds only while every row
        // is laid out as a child.
        val row = rows(list).indexOfFirst { it.startsWith("Cita #$visitId |") }
        findViewById<RecyclerView>(list).getChildAt(row).findViewById<View>(R.id.btn_ver_detalles).performClick()
        return follow(this, VisitDetailsActivity::class.java)
    }

    private fun bearer(api: ApiService, email: String, password: String) =
        "Bearer " + api.postlogin(email, password).execute().body()!!.jwt

    private fun serverStatusOf(visitId: Int, email: String, password: String): Int {
        val api = ApiService.create()
        val token = bearer(api, email, password)
        // Joining both lists lets one helper serve either role: the list for the other role comes
        // back empty, and first throws if the visit is in neither.
        val visits = api.getMyVisits(token).execute().body()!! + api.getAgronomistVisits(token).execute().body()!!
        return visits.first { it.id == visitId }.status
    }

    @Test
    fun aCustomerSeesTheirVisitsAndTheyAreSaved() {
        val visits = openVisits()
        waitUntil { visits.rows(R.id.rvw_visitas).size == 4 }

        assertEquals(
            "Cita #1 | Ana Torres | $year-01-15 | 09:00 | 10:00 | Realizado | Hojas amarillas en el maíz | Ver detalles",
            visits.rows(R.id.rvw_visitas)[0]
        )
        // Field 5 of a row is the status label; the seed has statuses 2, 1, 3, 1, shown in this
        // order.
        assertEquals(listOf("Realizado", "Agendado", "Cancelado", "Agendado"), visits.rows(R.id.rvw_visitas).map { it.split(" | ")[5] })
        waitUntil { runBlocking { visitDao.getVisitsByCustomer(1) }.size == 4 }
    }

    @Test
    fun offlineTheSavedVisitsShow() {
        val visits = openVisits()
        // Waiting for all four cached rows before finishing is needed, or the offline screen below
        // could find an empty table.
        waitUntil { runBlocking { visitDao.getVisitsByCustomer(1) }.size == 4 }
        visits.finish()

        pointAtUnreachableServer()
        // A fresh activity, so its load runs against the unreachable server and must fall back to
        // Room.
        val offline = Robolectric.buildActivity(VisitsActivity::class.java).setup().get()
        waitForToast("Modo Offline activo")
        waitUntil { offline.rows(R.id.rvw_visitas).size == 4 }
    }

    @Test
    fun verDetallesOpensTheVisit() {
        val visits = openVisits()
        waitUntil { visits.rows(R.id.rvw_visitas).size == 4 }
        // Visit 4 is seeded on June 10 of the current year.
        val details = visits.openDetails(R.id.rvw_visitas, 4)

        assertEquals(4, details.intent.getIntExtra("VISIT_ID", -1))
        assertEquals("Fecha: $year-06-10", details.text(R.id.tv_detail_date))
        assertEquals("Cliente: Cliente", details.text(R.id.tv_detail_client))
    }

    @Test
    fun theAgendaFiltersByStatusAndReloadsOnPull() {
        val agenda = openAgenda()
        waitUntil { agenda.rows(R.id.rv_agronomist_visits).size == 3 }
        assertEquals("Carlos Quispe", agenda.rows(R.id.rv_agronomist_visits)[0].split(" | ")[1])

        // Agronomist 2's seeded statuses are 2, 1, 1, so "scheduled" gives 2, "completed" 1,
        // "cancelled" 0 and "all" 3; the chips are clicked in order and each count is read right
        // after its click.
        val chips = listOf(R.id.chip_scheduled to 2, R.id.chip_completed to 1, R.id.chip_cancelled to 0, R.id.chip_all to 3)
        for ((chip, count) in chips) {
            agenda.findViewById<View>(chip).performClick()
            assertEquals(count, agenda.rows(R.id.rv_agronomist_visits).size)
        }

        val saved = ApiService.create().storeVisit(Visit(1, 2, "2031-03-03", "09:00", "10:00", 60, "")).execute()
        assertTrue(saved.isSuccessful)
        val swipe = agenda.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The pull gesture is imitated by calling the listener held in the library's private
        // field; renaming that field in a newer SwipeRefreshLayout breaks this step.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both conditions are needed: the fourth row shows that the reload ran, and the stopped
        // spinner shows that it ended.
        waitUntil { agenda.rows(R.id.rv_agronomist_visits).size == 4 && !swipe.isRefreshing }
    }

    @Test
    fun offlineTheAgendaShowsOnlyThisAgronomistsSavedVisits() {
        val other = openAgenda(OTHER_AGRONOMIST)
        // Agronomist 3 has only visit 3, so its cache holds one row.
        waitUntil { runBlocking { visitDao.getVisitsByAgronomist(3) }.size == 1 }
        other.finish()
        // Preferences are cleared before the second sign-in, so nothing from the first
        // agronomist's session is left in them.
        prefs().edit().clear().commit()
        openAgenda().finish()
        waitUntil { runBlocking { visitDao.getVisitsByAgronomist(2) }.size == 3 }

        pointAtUnreachableServer()
        val offline = Robolectric.buildActivity(AgronomistScheduleActivity::class.java).setup().get()
        waitForToast("Modo Offline activo")
        waitUntil { offline.rows(R.id.rv_agronomist_visits).size == 3 }
        // Visit 3 is cached for agronomist 3 only and must not show on agronomist 2's offline
        // agenda, although both are in the same table.
        assertFalse(offline.rows(R.id.rv_agronomist_visits).any { it.startsWith("Cita #3 |") })
    }

    @Test
    fun anAgronomistReportsAndFinishesAVisit() {
        val agenda = openAgenda()
        waitUntil { agenda.rows(R.id.rv_agronomist_visits).size == 3 }
        val done = agenda.openDetails(R.id.rv_agronomist_visits, 1)
        val prescriptions = done.findViewById<LinearLayout>(R.id.container_prescriptions)
        // Visit 1 is the one visit seeded with a consultation: this diagnosis and one prescription
        // of product 1, dosage "2", every 15 days.
        waitUntil { done.text(R.id.et_diagnosis) == "Deficiencia de nitrógeno" && prescriptions.childCount == 1 }
        // The first three texts of the prescription row are product, dosage and frequency.
        assertEquals(listOf("BioFol Plus", "2", "Cada 15 días"), textsOf(prescriptions).take(3))
        done.finish()

        val details = agenda.openDetails(R.id.rv_agronomist_visits, 2)
        // The add button's visibility marks the form as editable and loaded for this scheduled
        // visit.
        waitUntil { (details.findViewById<View>(R.id.btn_add_prescription)).isShown }
        details.findViewById<EditText>(R.id.et_diagnosis).setText("Estrés hídrico")
        // Two rows are added and the second is removed, so exactly one row is left to fill in.
        repeat(2) { details.findViewById<View>(R.id.btn_add_prescription).performClick() }
        val container = details.findViewById<LinearLayout>(R.id.container_prescriptions)
        container.getChildAt(1).findViewById<View>(R.id.btn_remove_prescription).performClick()
        assertEquals(1, container.childCount)
        val product = container.getChildAt(0).findViewById<AutoCompleteTextView>(R.id.ac_product_name)
        // The product adapter is filled from the catalogue of four products.
        waitUntil { product.adapter.count == 4 }
        // Picked from the dropdown, then written over with another product's name.
        product.setText("BioF")
        // Typing "BioF" narrows the suggestions to BioFol Plus alone.
        waitUntil { product.adapter.count == 1 }
        product.showDropDown()
        // The dropdown's list is reached through AutoCompleteTextView's private popup field so
        // that a real item click can be made.
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }
        (popup.get(product) as ListPopupWindow).listView!!.apply { performItemClick(adapter.getView(0, null, this), 0, 0) }
        assertEquals("BioFol Plus", product.text.toString())
        product.setText("NeemGuard")
        container.getChildAt(0).apply {
            findViewById<EditText>(R.id.et_dosage).setText("2")
            findViewById<EditText>(R.id.et_frequency).setText("Semanal")
        }
        details.findViewById<View>(R.id.btn_finish_visit).performClick()

        waitForToast("¡Visita completada con éxito!")
        assertTrue(details.isFinishing)
        assertEquals(2, serverStatusOf(2, AGRONOMIST, "agro123"))
        val api = ApiService.create()
        assertEquals(3, api.getVisitDetails(bearer(api, AGRONOMIST, "agro123"), 2).execute().body()!!.prescriptions!!.single().productId)
        // The local row must also move to status 2, not only the server's.
        waitUntil { runBlocking { visitDao.getVisitById(2) }?.status == 2 }
    }

    @Test
    fun finishingIsRefusedUntilTheReportIsComplete() {
        val agenda = openAgenda()
        waitUntil { agenda.rows(R.id.rv_agronomist_visits).size == 3 }
        // Visit 4 is scheduled and has no consultation, so the form starts empty.
        val details = agenda.openDetails(R.id.rv_agronomist_visits, 4)
        val finish = details.findViewById<View>(R.id.btn_finish_visit)

        finish.performClick()
        assertEquals("El diagnóstico es obligatorio para finalizar", latestToast())
        details.findViewById<EditText>(R.id.et_diagnosis).setText("Roya")
        details.findViewById<View>(R.id.btn_add_prescription).performClick()
        val row = details.findViewById<LinearLayout>(R.id.container_prescriptions).getChildAt(0)
        waitUntil { row.findViewById<AutoCompleteTextView>(R.id.ac_product_name).adapter.count == 4 }
        // Each case breaks one field of product, dosage and frequency while the earlier fields are
        // valid, so each message shows that its check is reached and refuses the save.
        val refusals = listOf(
            Triple("Abono X", "1", "Diaria") to "Seleccione un producto válido de la lista",
            Triple("TrichoMax", "2.5", "Diaria") to "La dosis debe ser un número entero",
            Triple("TrichoMax", "1", "") to "La frecuencia es obligatoria"
        )
        for ((input, message) in refusals) {
            row.findViewById<AutoCompleteTextView>(R.id.ac_product_name).setText(input.first)
            row.findViewById<EditText>(R.id.et_dosage).setText(input.second)
            row.findViewById<EditText>(R.id.et_frequency).setText(input.third)
            finish.performClick()
            assertEquals(message, latestToast())
        }
        assertFalse(details.isFinishing)
        // The visit is still scheduled on the server after every refusal.
        assertEquals(1, serverStatusOf(4, AGRONOMIST, "agro123"))
    }

    @Test
    fun aCustomerSeesTheReportReadOnlyAndCanCancel() {
        val visits = openVisits()
        waitUntil { visits.rows(R.id.rvw_visitas).size == 4 }
        val details = visits.openDetails(R.id.rvw_visitas, 2)

        assertFalse(details.findViewById<View>(R.id.et_diagnosis).isEnabled)
        assertFalse(details.findViewById<View>(R.id.btn_finish_visit).isEnabled)
        assertEquals(View.GONE, details.findViewById<View>(R.id.btn_add_prescription).visibility)
        // The customer's view of the still-scheduled visit 2 is read-only, yet it offers
        // cancelling.
        details.findViewById<View>(R.id.btn_cancel_visit).performClick()

        waitForToast("Visita cancelada")
        assertTrue(details.isFinishing)
        // Cancelling sets status 3 on the server.
        assertEquals(3, serverStatusOf(2, CUSTOMER, "cliente123"))
    }

    @Test
    fun theAppointmentsScreenShowsItsThreeAppointments() {
        val appointments = Robolectric.buildActivity(AppointmentsActivity::class.java).setup().get()
        assertEquals(
            listOf("1 | Ana Torres | 12/12/2023 | 10:00 AM", "2 | Luis Ramos | 15/12/2023 | 11:00 AM", "3 | Carla Vega | 16/12/2023 | 08:00 AM"),
            appointments.rows(R.id.rv_visitas)
        )
    }

    @Test
    fun theScheduleAdapterNamesTheCustomer() {
        // Built by position: the customer object is set and the fields after it are null, so the
        // adapter has only the customer to name.
        val visit = VisitResponse(
            7, 1, 2, "2026-03-02T00:00:00", "2026-03-02T09:00:00", "2026-03-02T10:00:00", 60, "Riego", 1,
            CustomerData(1, "Carlos Quispe", "c@x.test", null, null), null, null, null, null, null
        )
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        // Without a layout manager the RecyclerView lays out no rows, and rowsOf would find none.
        list.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(list.context)
        list.adapter = AgronomistScheduleAdapter(listOf(visit))

        // The adapter labels rows "Visita #id", unlike the "Cita #id" rows that openDetails
        // searches for.
        assertEquals("Visita #7", rowsOf(list)[0].split(" | ")[0])
        assertEquals("Cliente: Carlos Quispe", rowsOf(list)[0].split(" | ")[1])
    }
}
