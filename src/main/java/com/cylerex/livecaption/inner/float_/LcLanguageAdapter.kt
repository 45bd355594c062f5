/*
 * Shows each LcLanguageBean as a TextView row named by the display name of its language code. It
 * marks the row at selectedPosition as selected and passes a tapped row's item to the
 * IItemClickListener. setSelectedPosition and update both change state, then redraw every row.
 */
package com.cylerex.livecaption.inner.float_

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.livecaption.R
import com.cylerex.livecaption.inner.service.LcLanguageBean
import java.util.Locale

interface IItemClickListener {
    fun onClick(item: LcLanguageBean?)
}

/**
 * Lists the languages by display name and marks the selected one; a tap hands its item on.
 */
class LcLanguageAdapter(
    private var languages: List<LcLanguageBean>,
    private val listener: IItemClickListener
) : RecyclerView.Adapter<LcLanguageAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first row is marked until a position is set; a position outside the list
     * marks no row.
     */
    private var selectedPosition = 0

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun update(languages: List<LcLanguageBean>) {
        this.languages = languages
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lc_language_item, parent, false)
        return ViewHolder(view as TextView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = languages[position]
        // A null code becomes an empty tag; the name follows the device's default locale, so "fr"
        // reads "French" under English.
        holder.textView.text = Locale.forLanguageTag(item.code.orEmpty()).displayName
        holder.textView.isSelected = position == selectedPosition
        holder.textView.setOnClickListener { listener.onClick(item) }
    }

    override fun getItemCount(): Int = languages.size
}
