/*
 * Drives ProductsActivity from the agronomist's menu: the list and category chips, the search box,
 * the Room copy shown when the server is unreachable, and the detail screen. names() keeps each
 * row's text up to the first " |", the product name.
 */
package com.alex.biogranapp

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.ui.ProductDetailActivity
import com.alex.biogranapp.ui.ProductsActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class ProductCatalogueTest : AppTestSupport() {

    private fun openCatalogue(): ProductsActivity {
        val menu = signInAgronomist()
        menu.findViewById<View>(R.id.btn_products).performClick()
        return follow(menu, ProductsActivity::class.java)
    }

    private fun ProductsActivity.names() = rowsOf(findViewById<RecyclerView>(R.id.rv_products)).map { it.substringBefore(" |") }

    private fun ProductsActivity.chips() = findViewById<ChipGroup>(R.id.chip_group_categories).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) as Chip }
    }

    @Test
    fun theCatalogueLoadsWithItsCategoriesAndIsSaved() {
        val catalogue = openCatalogue()
        // Loading is asynchronous, so the test waits for the four rows.
        waitUntil { catalogue.names().size == 4 }

        // A row joins name, category, price and stock.
        assertEquals("BioFol Plus | Fertilizantes | S/ 45.50 | Stock: 30", rowsOf(catalogue.findViewById(R.id.rv_products))[0])
        assertEquals(listOf("Todos", "Fertilizantes", "Insecticidas", "Fungicidas"), catalogue.chips().map { it.text.toString() })
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).productDao()
        // The DAO read is awaited with runBlocking, until the saved copy holds all four products.
        waitUntil { runBlocking { dao.getAllProducts() }.size == 4 }
    }

    @Test
    fun theSearchBoxAndTheChipsNarrowTheList() {
        val catalogue = openCatalogue()
        waitUntil { catalogue.chips().size == 4 }
        val search = catalogue.findViewById<TextInputEditText>(R.id.et_search)

        search.setText("NEEM")
        assertEquals(listOf("NeemGuard"), catalogue.names())
        search.setText("fungi")
        assertEquals(listOf("TrichoMax"), catalogue.names())
        // Clearing the search lets the chip checks start from the full list.
        search.setText("")

        // Chip 1 is "Fertilizantes", according to the order checked above.
        catalogue.chips()[1].performClick()
        assertEquals(listOf("BioFol Plus", "Raíz Fuerte"), catalogue.names())
        catalogue.chips()[0].performClick()
        assertEquals(4, catalogue.names().size)
    }

    @Test
    fun withTheServerUnreachableTheSavedCatalogueShows() {
        val catalogue = openCatalogue()
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).productDao()
        // The offline screen reads Room, so the save must finish before the server goes away.
        waitUntil { runBlocking { dao.getAllProducts() }.size == 4 }
        catalogue.finish()

        // The address changes before the second screen is built, so its calls cannot connect.
        pointAtUnreachableServer()
        val offline = Robolectric.buildActivity(ProductsActivity::class.java).setup().get()
        waitForToast("Catálogo Offline")
        waitUntil { offline.names().size == 4 }
        assertEquals(4, offline.chips().size)
    }

    @Test
    fun aRowOpensItsDetail() {
        val catalogue = openCatalogue()
        waitUntil { catalogue.names().size == 4 }
        // Row 2 is NeemGuard, according to the detail checked below.
        catalogue.findViewById<RecyclerView>(R.id.rv_products).getChildAt(2).performClick()
        val detail = follow(catalogue, ProductDetailActivity::class.java)

        // The texts of the detail's container, in layout order.
        assertEquals(
            listOf("NeemGuard", "Insecticidas", "S/ 62.90", "3 unidades", "Lote: L-2303", "Insecticida botánico a base de neem",
                "Uso: 500 mL por cilindro", "Composición: Azadiractina 1.2%", "2026-12-31"),
            textsOf(detail.findViewById<View>(R.id.tv_detail_name).parent as View)
        )
    }

    @Test
    fun theDetailWithoutAProductCloses() {
        // The intent has no "product" extra, and the screen closes itself.
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent()).setup().get()
        assertTrue(detail.isFinishing)
    }
}
