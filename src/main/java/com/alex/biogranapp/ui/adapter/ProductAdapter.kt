/*
 * Shows products in a RecyclerView with a text filter. products keeps the full list, and
 * shownProducts is the filtered list that binding and the count read. query remembers the last
 * filter so updateProducts can reapply it. Tapping a row opens ProductDetailActivity with that
 * product.
 */
package com.alex.biogranapp.ui.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.model.Product
import com.alex.biogranapp.ui.ProductDetailActivity

class ProductAdapter(
    private var products: List<Product>
) : RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

    private var query = ""
    /**
     * Starts as the full list; query "" matches everything, since any text contains "".
     */
    private var shownProducts: List<Product> = products

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_product_name)
        val tvCategory: TextView = itemView.findViewById(R.id.tv_product_category)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_product_price)
        val tvStock: TextView = itemView.findViewById(R.id.tv_product_stock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_product, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the filtered list, not products.
        val product = shownProducts[position]
        holder.tvName.text = product.name
        holder.tvCategory.text = product.category
        holder.tvPrice.text = "S/ ${product.price}"
        holder.tvStock.text = "Stock: ${product.stock}"

        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, ProductDetailActivity::class.java)
            // The whole product travels under "product"; the tests read it back as a serializable
            // extra.
            intent.putExtra("product", product)
            context.startActivity(intent)
        }
    }

    override fun getItemCount() = shownProducts.size

    // Reemplaza la lista, conservando el filtro actual
    fun updateProducts(newProducts: List<Product>) {
        products = newProducts
        // Reapplying the stored query keeps an active search across a refresh.
        filter(query)
    }

    /**
     * Keeps the products whose name or category contains the text, ignoring case; "" shows all.
     */
    fun filter(text: String) {
        query = text
        // For example, "NEEM" keeps a product named "NeemGuard", because case is ignored.
        shownProducts = products.filter {
            it.name.contains(text, ignoreCase = true) || it.category.contains(text, ignoreCase = true)
        }
        // Every row is rebound, since the filtered list may change anywhere.
        notifyDataSetChanged()
    }
}
