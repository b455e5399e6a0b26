package com.elravik.customer.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.elravik.customer.R
import com.elravik.customer.webservices.RestClient
import com.elravik.customer.webservices.models.placessearch.Places
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.maps.model.LatLngBounds
import com.here.android.mpa.common.GeoCoordinate

/**
 * Place suggestions for an AutoCompleteTextView, fetched from the place search while the user
 * types. Each row shows the place title and its vicinity; getItem gives the Places with its
 * position ([latitude, longitude]).
 *
 * geoDataClient, bounds, filter and center are accepted for the callers' signature and are not
 * used: the place search takes only the typed text.
 */
class PlaceAutocompleteAdapter(
    context: Context,
    geoDataClient: GeoDataClient?,
    bounds: LatLngBounds?,
    filter: Any?,
    center: GeoCoordinate?
) : ArrayAdapter<Places>(context, android.R.layout.simple_list_item_2, android.R.id.text1), Filterable {

    private val resultList = ArrayList<Places>()

    override fun getCount(): Int = resultList.size

    override fun getItem(position: Int): Places? = resultList.getOrNull(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView
            ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val item = getItem(position)
        row.findViewById<TextView>(android.R.id.text1)?.text = item?.title
        row.findViewById<TextView>(android.R.id.text2)?.text = item?.vicinity
        return row
    }

    override fun getFilter(): Filter = placesFilter

    private val placesFilter = object : Filter() {

        // Runs on the filter's background thread, so the request is made synchronously.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            val query = constraint?.toString()?.trim()
            if (query.isNullOrEmpty()) {
                return results
            }
            val places = try {
                RestClient.get().places(
                    context.getString(R.string.here_app_id),
                    context.getString(R.string.here_app_code),
                    query
                ).execute().body()?.results
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (places != null) {
                results.values = places
                results.count = places.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            resultList.clear()
            if (results != null && results.count > 0) {
                resultList.addAll(results.values as List<Places>)
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }

        // The field shows only the title when a suggestion is picked.
        override fun convertResultToString(resultValue: Any?): CharSequence {
            return (resultValue as? Places)?.title ?: super.convertResultToString(resultValue)
        }
    }
}
