/*
 * Shows a product catalog in a list, filled from two sources started together in onCreate: a Room
 * read of cached products and a Retrofit request to the server. A cached list is shown only if the
 * server's list has not already been shown, and a successful server response replaces the list and
 * is written back to Room. Each load rebuilds the category chips from the products it shows. Both
 * the search box and the checked chip send a string to productAdapter.filter, so whichever changed
 * last sets the filter.
 */
package com.alex.biogranapp.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.data.local.entities.ProductEntity
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.Product
import com.alex.biogranapp.ui.adapter.ProductAdapter
import com.alex.biogranapp.util.PreferenceHelper
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductsActivity : AppCompatActivity() {

    private val apiService by lazy { ApiService.create() }
    private val database by lazy { AppDatabase.getDatabase(this) }
    private lateinit var productAdapter: ProductAdapter
    private lateinit var chipGroupCategories: ChipGroup

    // Set once the server's list is shown, so a slower cache read does not replace it.
    private var shownFromServer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products)

        supportActionBar?.apply {
            title = "Catálogo"
            setDisplayHomeAsUpEnabled(true)
        }

        val rvProducts = findViewById<RecyclerView>(R.id.rv_products)
        val etSearch = findViewById<TextInputEditText>(R.id.et_search)
        chipGroupCategories = findViewById(R.id.chip_group_categories)

        // The adapter must exist before the two loads start, because both of their callbacks call
        // it.
        productAdapter = ProductAdapter(emptyList())
        rvProducts.layoutManager = LinearLayoutManager(this)
        rvProducts.adapter = productAdapter

        // Cargamos datos inmediatamente al abrir
        loadFromLocalDatabase()
        loadProducts()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                productAdapter.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // Carga desde la base de datos local (Room)
    private fun loadFromLocalDatabase() {
        // The coroutine runs on the main thread, and only the DAO read moves to IO, so the
        // shownFromServer check and the UI updates happen on the main thread.
        lifecycleScope.launch {
            val localProducts = withContext(Dispatchers.IO) {
                database.productDao().getAllProducts()
            }

            // An empty cache leaves the list as it is. A cache read that finishes after the server
            // response is dropped here.
            if (localProducts.isNotEmpty() && !shownFromServer) {
                val models = localProducts.map { it.toProductModel() }
                productAdapter.updateProducts(models)
                setupCategoryChips(models)
            }
        }
    }

    private fun loadProducts() {
        val prefs = PreferenceHelper.defaultPrefs(this)
        val token = "Bearer " + prefs.getString("jwt", "")

        // The Retrofit callbacks run on the main thread, so they can touch the adapter and chips
        // directly.
        apiService.getProducts(token).enqueue(object : Callback<List<Product>> {
            override fun onResponse(call: Call<List<Product>>, response: Response<List<Product>>) {
                // A response that is not successful, or that has no body, changes nothing and
                // shows no toast.
                if (response.isSuccessful) {
                    response.body()?.let { products ->
                        // Actualizamos la vista con lo que llegó del servidor
                        shownFromServer = true
                        productAdapter.updateProducts(products)
                        setupCategoryChips(products)

                        // Guardamos en local para poder mostrar el catálogo sin conexión
                        saveToLocalDatabase(products)
                    }
                }
            }

            override fun onFailure(call: Call<List<Product>>, t: Throwable) {
                // La petición falló (por ejemplo, sin internet).
                // Como ya habíamos llamado a loadFromLocalDatabase() en el onCreate,
                // el catálogo ya está visible con lo que se guardó anteriormente.
                Toast.makeText(this@ProductsActivity, "Catálogo Offline", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun saveToLocalDatabase(products: List<Product>) {
        // The mapping and the insert both run on the IO dispatcher, and the coroutine is tied to
        // the activity's lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            val entities = products.map { it.toProductEntity() }
            database.productDao().insertProducts(entities)
            Log.d("OFFLINE_DEBUG", "Productos sincronizados localmente")
        }
    }

    private fun setupCategoryChips(products: List<Product>) {
        val categories = products.map { it.category }.distinct().filter { it.isNotEmpty() }
        chipGroupCategories.removeAllViews()

        chipGroupCategories.addView(createChip("Todos").apply { isChecked = true })
        categories.forEach { chipGroupCategories.addView(createChip(it)) }

        chipGroupCategories.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) productAdapter.filter("")
            else {
                // Only the first checked id is used, so any other checked chips are ignored.
                val chip = findViewById<Chip>(checkedIds.first())
                productAdapter.filter(if (chip.text == "Todos") "" else chip.text.toString())
            }
        }
    }

    private fun createChip(label: String) = Chip(this).apply {
        text = label
        isCheckable = true
        setChipBackgroundColorResource(R.color.btn_color)
        setTextColor(resources.getColor(android.R.color.white))
    }

    // Métodos de conversión
    private fun Product.toProductEntity() = ProductEntity(id, lote, name, description, category, usage_details, chemical_composition, price, stock, expiration_date)

    /**
     * The constructor arguments are positional, so their order must match the declaration order of
     * Product and ProductEntity.
     */
    private fun ProductEntity.toProductModel() = Product(id, lote, name, description, category, usageDetails, chemicalComposition, price, stock, expirationDate)

    override fun onSupportNavigateUp(): Boolean { onBackPressed(); return true }
}
