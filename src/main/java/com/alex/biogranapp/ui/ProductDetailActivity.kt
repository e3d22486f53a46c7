/*
 * Shows one product's details. onCreate reads a Product stored in the launching Intent under the
 * "product" key. If the extra is missing or holds another type, the activity closes right away.
 * Otherwise setupUI writes each field into its TextView, adding labels such as "Lote:" and the "S/
 * " price prefix. The action bar's up arrow goes through onSupportNavigateUp to the same back
 * handling.
 */
package com.alex.biogranapp.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alex.biogranapp.R
import com.alex.biogranapp.model.Product

class ProductDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail)

        // Configuración de Toolbar (Botón de regreso)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // supportActionBar is null when the theme has no action bar, and then the title and the up
        // arrow are skipped.
        supportActionBar?.title = "Detalle del Producto"

        // Recibir el objeto Product completo del Intent
        val product = intent.getSerializableExtra("product") as? Product

        // The safe cast turns a value of the wrong type into null, so that case also ends in
        // finish.
        if (product != null) {
            setupUI(product)
        } else {
            finish() // cierra la actividad si no se pudo recibir el objeto Product
        }
    }

    /**
     * Must run after setContentView, since every view is looked up by id in that layout.
     */
    private fun setupUI(product: Product) {
        // asignamos los datos a las vistas
        findViewById<TextView>(R.id.tv_detail_name).text = product.name
        findViewById<TextView>(R.id.tv_detail_lote).text = "Lote: ${product.lote}"
        findViewById<TextView>(R.id.tv_detail_description).text = product.description
        findViewById<TextView>(R.id.tv_detail_usage).text = "Uso: ${product.usage_details}"
        findViewById<TextView>(R.id.tv_detail_composition).text = "Composición: ${product.chemical_composition}"
        findViewById<TextView>(R.id.tv_detail_category).text = product.category
        // A stock of 25 shows as "25 unidades".
        findViewById<TextView>(R.id.tv_detail_stock).text = "${product.stock} unidades"
        findViewById<TextView>(R.id.tv_detail_expiration).text = product.expiration_date
        // The price is inserted in its default string form, with no rounding or fixed decimals
        // applied here.
        findViewById<TextView>(R.id.tv_detail_price).text = "S/ ${product.price}"


    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Returning true marks the up navigation as handled.
        return true
    }
}
