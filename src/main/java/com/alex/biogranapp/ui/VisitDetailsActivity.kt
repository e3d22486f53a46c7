/*
 * Shows one visit's details and prescriptions, and lets users whose stored role is 2 edit and
 * submit them. onCreate reads the visit id and role, locks the inputs for other roles, starts the
 * product catalog request and reads the Room cache at the same time. When the catalog call
 * returns, whether it succeeds or fails, the server's copy of the visit is loaded. That copy
 * replaces the fields and prescription rows and is then written back to Room. Each prescription is
 * an inflated row inside containerPrescriptions, and its product field's tag carries a product id.
 * Finishing or cancelling validates every row, posts the visit, then stores the new status locally
 * and closes the screen.
 */
package com.alex.biogranapp.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.alex.biogranapp.R
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.data.local.entities.PrescriptionEntity
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.LoadVisitResponse
import com.alex.biogranapp.model.Product
import com.alex.biogranapp.util.PreferenceHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VisitDetailsActivity : AppCompatActivity() {
    private val apiService by lazy { ApiService.create() }
    private val database by lazy { AppDatabase.getDatabase(this) }
    /**
     * Stays -1 when the intent has no VISIT_ID extra. The server load and the status update both
     * stop on -1, but the local read still queries with it.
     */
    private var visitId: Int = -1
    private lateinit var containerPrescriptions: LinearLayout
    /**
     * True only when the stored user_role equals 2. It decides whether the fixed fields and every
     * prescription row are editable.
     */
    private var isAgronomist: Boolean = false
    /**
     * Empty until the catalog request succeeds. Every name-to-id and id-to-name lookup searches
     * this list, so before it arrives no row can get a product id.
     */
    private var products: List<Product> = emptyList()

    // Set once the server's data is shown, so a slower local read does not replace it.
    private var shownFromServer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visit_details)

        visitId = intent.getIntExtra("VISIT_ID", -1)
        containerPrescriptions = findViewById(R.id.container_prescriptions)

        val prefs = PreferenceHelper.defaultPrefs(this)
        // A missing role reads as 0, which makes the user a non-agronomist.
        val userRole = prefs.getInt("user_role", 0)
        isAgronomist = (userRole == 2)

        Log.d("VISIT_DEBUG", "Cargando detalle de visita ID: $visitId - Rol: $userRole")

        // Configuración inicial de la UI
        findViewById<TextView>(R.id.tv_detail_client).text = "Cliente: ${intent.getStringExtra("CLIENT_NAME")}"
        findViewById<TextView>(R.id.tv_detail_date).text = "Fecha: ${intent.getStringExtra("DATE")}"

        // isAgronomist must be set before this call and before any row is added, since both read
        // it.
        setupUIByRole()
        fetchProductCatalog()

        // Local and server loads write the same views; the local data shows only until the server's
        // does. The server load starts once the catalog is in, since it names products by id.
        loadFromLocalDatabase() // Carga instantánea desde Room

        findViewById<Button>(R.id.btn_add_prescription).setOnClickListener { addPrescriptionView() }
        // Status 2 finishes the visit and status 3 cancels it. setupUIByRole never disables the
        // cancel button, so every role can cancel.
        findViewById<Button>(R.id.btn_finish_visit).setOnClickListener { updateVisitStatus(2) }

        findViewById<Button>(R.id.btn_cancel_visit).setOnClickListener { updateVisitStatus(3) }
    }

    /**
     * Both branches show the prescriptions panel. For non-agronomists it stays read-only because
     * its inputs are disabled and the finish button is dimmed to half opacity.
     */
    private fun setupUIByRole() {
        val layoutRecetas = findViewById<LinearLayout>(R.id.layout_prescriptions)
        if (!isAgronomist) {
            findViewById<EditText>(R.id.et_diagnosis).apply { isEnabled = false; isFocusable = false }
            findViewById<EditText>(R.id.et_treatment).apply { isEnabled = false; isFocusable = false }
            findViewById<EditText>(R.id.et_notes).apply { isEnabled = false; isFocusable = false }
            findViewById<Button>(R.id.btn_add_prescription).visibility = View.GONE
            findViewById<Button>(R.id.btn_finish_visit).apply { isEnabled = false; alpha = 0.5f }
            layoutRecetas.visibility = View.VISIBLE
        } else {
            layoutRecetas.visibility = View.VISIBLE
        }
    }

    private fun fetchProductCatalog() {
        val prefs = PreferenceHelper.defaultPrefs(this)
        // The header value is the stored jwt with a "Bearer " prefix, built the same way before
        // each request.
        val token = "Bearer ${prefs.getString("jwt", "")!!}"

        apiService.getProducts(token).enqueue(object : Callback<List<Product>> {
            override fun onResponse(call: Call<List<Product>>, response: Response<List<Product>>) {
                if (response.isSuccessful) {
                    // A successful response with a null body counts as an empty catalog.
                    products = response.body() ?: emptyList()
                    // Rows built from the cache before the catalog arrived have empty dropdowns
                    // and no tag, so they are updated here.
                    refreshAllDropdowns()
                }
                // This runs for any response, including non-2xx codes, so the visit load never
                // waits on a successful catalog.
                loadVisitDataFromServer() // Sincronización con API
            }
            // On failure the catalog stays empty, so dropdowns offer nothing and no product id can
            // be resolved.
            override fun onFailure(call: Call<List<Product>>, t: Throwable) { loadVisitDataFromServer() }
        })
    }

    private fun getProductNames(): List<String> = products.map { it.name }

    /**
     * Trims the input and compares case-insensitively, taking the first match. For example, " urea
     * " finds "Urea". If two products share a name, the earlier one wins.
     */
    private fun resolveProductByName(name: String): Product? {
        return products.find { it.name.equals(name.trim(), ignoreCase = true) }
    }

    /**
     * Returns null when the id is not in the catalog, for example while the catalog is still
     * empty.
     */
    private fun resolveProductNameById(id: Int): String? {
        return products.find { it.id == id }?.name
    }

    private fun refreshAllDropdowns() {
        for (i in 0 until containerPrescriptions.childCount) {
            val row = containerPrescriptions.getChildAt(i)
            val acProduct = row.findViewById<AutoCompleteTextView>(R.id.ac_product_name)
            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, getProductNames())
            acProduct.setAdapter(adapter)
            // Vincular el tag con el producto que coincide con el texto actual
            val currentText = acProduct.text.toString()
            val matched = resolveProductByName(currentText)
            // When the text matches no product, the row keeps whatever tag it had before.
            if (matched != null) acProduct.tag = matched.id
        }
    }

    // Carga desde la base de datos local (Offline First)
    @SuppressLint("SetTextI18n")
    private fun loadFromLocalDatabase() {
        lifecycleScope.launch {
            // The DAO call runs on IO, and the lines after it run back on lifecycleScope's main
            // dispatcher, where views may be touched.
            val localVisit = withContext(Dispatchers.IO) {
                database.visitDao().getVisitById(visitId)
            }
            // shownFromServer is checked after the read finishes, because the server response can
            // arrive while the read is still running.
            localVisit?.takeUnless { shownFromServer }?.let {
                findViewById<EditText>(R.id.et_diagnosis).setText(it.diagnosis ?: "")
                findViewById<EditText>(R.id.et_treatment).setText(it.treatment ?: "")
                findViewById<EditText>(R.id.et_notes).setText(it.notes ?: "")
            }

            val localPrescriptions = withContext(Dispatchers.IO) {
                database.prescriptionDao().getPrescriptionsByVisitId(visitId)
            }
            // The flag is checked again because this second read can also be overtaken. An empty
            // cached list leaves the current rows alone.
            if (localPrescriptions.isNotEmpty() && !shownFromServer) {
                // The container is cleared first so the cached rows are not added twice.
                containerPrescriptions.removeAllViews()
                localPrescriptions.forEach { p ->
                    addPrescriptionView(p.productName, p.dosage, p.frequency)
                }
            }
        }
    }

    // Sincroniza con el servidor
    private fun loadVisitDataFromServer() {
        // With no id, nothing is requested and the screen keeps whatever the cache supplied.
        if (visitId == -1) return
        val prefs = PreferenceHelper.defaultPrefs(this)
        val token = "Bearer ${prefs.getString("jwt", "")!!}"

        apiService.getVisitDetails(token, visitId).enqueue(object : Callback<LoadVisitResponse> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<LoadVisitResponse>, response: Response<LoadVisitResponse>) {
                if (response.isSuccessful) {
                    // A null body returns before the flag is set, so the cached data may still
                    // fill the screen.
                    val data = response.body() ?: return
                    // The flag is set before the views are written, so a local read that finishes
                    // later skips its writes.
                    shownFromServer = true
                    findViewById<EditText>(R.id.et_diagnosis).setText(data.diagnosis ?: "")
                    findViewById<EditText>(R.id.et_treatment).setText(data.treatment ?: "")
                    findViewById<EditText>(R.id.et_notes).setText(data.notes ?: "")

                    containerPrescriptions.removeAllViews()
                    // A null prescription list leaves the container empty. An id missing from the
                    // catalog gets the placeholder name and no tag.
                    data.prescriptions?.forEach { p ->
                        addPrescriptionView(resolveProductNameById(p.productId) ?: "Producto desconocido", p.dosage, p.frequency)
                    }
                    // Mirrors the server copy into Room so that the next local read starts from
                    // it.
                    updateLocalVisitDetails(data)
                }
            }
            // On failure the screen keeps the cached data, or stays empty if there was none.
            override fun onFailure(call: Call<LoadVisitResponse>, t: Throwable) {
                Log.e("API_ERROR", "Error de sincronización: ${t.message}")
            }
        })
    }

    private fun updateLocalVisitDetails(apiData: LoadVisitResponse) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Actualizar datos de la visita
            val current = database.visitDao().getVisitById(visitId)
            // Only a visit already in the cache is updated. No visit row is created here.
            current?.let {
                val updated = it.copy(diagnosis = apiData.diagnosis, treatment = apiData.treatment, notes = apiData.notes)
                database.visitDao().insertVisits(listOf(updated))
            }
            // Actualizar recetas: Limpiar y guardar nuevas
            database.prescriptionDao().deletePrescriptionsByVisitId(visitId)
            val localEntities = apiData.prescriptions?.map { p ->
                PrescriptionEntity(
                    visitId = visitId,
                    productName = resolveProductNameById(p.productId) ?: "Producto desconocido",
                    dosage = p.dosage,
                    frequency = p.frequency
                )
            } ?: emptyList()
            database.prescriptionDao().insertPrescriptions(localEntities)
        }
    }

    private fun addPrescriptionView(product: String = "", dosage: String = "", frequency: String = "") {
        // The row is inflated without attaching it, and it is added to the container only after it
        // is fully set up.
        val view = LayoutInflater.from(this).inflate(R.layout.item_prescription, containerPrescriptions, false)
        val acProduct = view.findViewById<AutoCompleteTextView>(R.id.ac_product_name)
        val etDosage = view.findViewById<EditText>(R.id.et_dosage)
        val etFreq = view.findViewById<EditText>(R.id.et_frequency)
        val btnRemove = view.findViewById<ImageButton>(R.id.btn_remove_prescription)

        // Takes the names in the catalog at this moment, which is an empty list if the catalog has
        // not loaded yet.
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, getProductNames())
        acProduct.setAdapter(adapter)

        // Resolver product_id cuando el usuario selecciona del dropdown
        // The pick is read from the list shown, whose adapter refreshAllDropdowns may have replaced.
        acProduct.setOnItemClickListener { parent, _, position, _ ->
            val selected = parent.getItemAtPosition(position) as? String
            val matched = selected?.let { resolveProductByName(it) }
            // A pick that resolves to nothing sets the tag to null, clearing any earlier id.
            acProduct.tag = matched?.id
        }

        if (product.isNotEmpty()) {
            // Passing false as the filter flag sets the text without opening the suggestion list.
            acProduct.setText(product, false)
            val matched = resolveProductByName(product)
            // If the catalog is not loaded yet, the tag stays unset until refreshAllDropdowns or
            // the name lookup at submit time.
            if (matched != null) acProduct.tag = matched.id
        }
        etDosage.setText(dosage)
        etFreq.setText(frequency)

        if (!isAgronomist) {
            acProduct.isEnabled = false; etDosage.isEnabled = false; etFreq.isEnabled = false
            btnRemove.visibility = View.GONE
        } else {
            // Removes only this row's view. Nothing is deleted from Room until a server load
            // rewrites the cache.
            btnRemove.setOnClickListener { containerPrescriptions.removeView(view) }
        }
        containerPrescriptions.addView(view)
    }

    /**
     * All checks run before anything is sent. The first failing check shows a toast and aborts the
     * whole submission.
     */
    private fun updateVisitStatus(newStatus: Int) {
        val diagnosis = findViewById<EditText>(R.id.et_diagnosis).text.toString()
        val treatment = findViewById<EditText>(R.id.et_treatment).text.toString()
        val notes = findViewById<EditText>(R.id.et_notes).text.toString()

        if (visitId == -1) { Toast.makeText(this, "ID de visita inválido", Toast.LENGTH_SHORT).show(); return }

        // A diagnosis is required only to finish. Cancelling with status 3 may send an empty
        // diagnosis.
        if (diagnosis.trim().isEmpty() && newStatus == 2) {
            Toast.makeText(this, "El diagnóstico es obligatorio para finalizar", Toast.LENGTH_SHORT).show()
            return
        }

        val prescriptionsList = mutableListOf<Map<String, Any>>()
        for (i in 0 until containerPrescriptions.childCount) {
            val row = containerPrescriptions.getChildAt(i)
            val acProduct = row.findViewById<AutoCompleteTextView>(R.id.ac_product_name)
            val pName = acProduct.text.toString().trim()
            val pDose = row.findViewById<EditText>(R.id.et_dosage).text.toString().trim()
            val pFreq = row.findViewById<EditText>(R.id.et_frequency).text.toString().trim()

            // Rows with a blank product name are skipped, even when their dose or frequency is
            // filled in.
            if (pName.isNotEmpty()) {
                // Intentar primero por ID guardado en tag, si aún nombra el producto escrito; fallback por nombre
                val productId = (acProduct.tag as? Int)?.takeIf { resolveProductNameById(it).equals(pName, ignoreCase = true) }
                    ?: resolveProductByName(pName)?.id

                if (productId == null) {
                    Toast.makeText(this, "Seleccione un producto válido de la lista", Toast.LENGTH_SHORT).show()
                    return
                }
                // The dose must parse as an Int: "10" is accepted, while "10.5" or a blank dose is
                // rejected.
                val doseInt = pDose.toIntOrNull()
                if (doseInt == null) {
                    Toast.makeText(this, "La dosis debe ser un número entero", Toast.LENGTH_SHORT).show()
                    return
                }
                if (pFreq.isEmpty()) {
                    Toast.makeText(this, "La frecuencia es obligatoria", Toast.LENGTH_SHORT).show()
                    return
                }
                prescriptionsList.add(mapOf("product_id" to productId, "dosage" to doseInt, "frequency" to pFreq))
            }
        }

        val prefs = PreferenceHelper.defaultPrefs(this)
        val token = "Bearer ${prefs.getString("jwt", "")!!}"

        // Prescriptions may be an empty list when every row was blank or there were no rows.
        val data = mapOf(
            "status" to newStatus,
            "diagnosis" to diagnosis,
            "treatment" to treatment,
            "notes" to notes,
            "prescriptions" to prescriptionsList
        )

        Log.d("API_SEND", "Enviando Visita $visitId: $data")
        Toast.makeText(this, "Guardando información...", Toast.LENGTH_SHORT).show()

        apiService.completeVisit(token, visitId, data).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // The local status is written only after the server accepts the update, and
                    // the screen then closes.
                    updateLocalStatus(newStatus)
                    val msg = if (newStatus == 3) "Visita cancelada" else "¡Visita completada con éxito!"
                    Toast.makeText(this@VisitDetailsActivity, msg, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    val errorMsg = response.errorBody()?.string()
                    Log.e("API_ERROR", "Error ${response.code()}: $errorMsg")
                    Toast.makeText(this@VisitDetailsActivity, "Error en servidor: ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }
            // Nothing is stored locally when the request fails, so a finish or cancel requires a
            // connection.
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("API_FAILURE", "Fallo total: ${t.message}")
                Toast.makeText(this@VisitDetailsActivity, "Error de red: requiere internet para finalizar", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun updateLocalStatus(status: Int) {
        // NonCancellable: the screen finishes right after, and this write must outlive it.
        lifecycleScope.launch(Dispatchers.IO + NonCancellable) {
            // Only a visit already in the cache gets the new status, and only its status field
            // changes.
            val current = database.visitDao().getVisitById(visitId)
            current?.let {
                val updated = it.copy(status = status)
                database.visitDao().insertVisits(listOf(updated))
            }
        }
    }
}
