/*
 * Shows each entry of a list of color strings as a color swatch in a spinner. Both the selected
 * view and each drop-down row are stock Android spinner layouts whose background is the color
 * parsed from the string at that position.
 */
package net.raltenix.midisequencer.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SpinnerColorAdapter(context: Context?, textViewResourceId: Int, val strings: List<String>) : ArrayAdapter<Any>(context!!, textViewResourceId) {

    /**
     * Count and items come from strings, so the base adapter's own item list is never used.
     */
    override fun getCount() = strings.size

    override fun getItem(position: Int) = strings[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var convertView = convertView
        if(convertView == null) {

            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false)
            val textView = convertView as TextView?
            if(textView!= null) {

                // Blank spaces give the text view width, so the background color shows as a
                // visible swatch.
                textView.text = "                    "
            }
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            convertView?.setBackgroundColor(Color.parseColor(strings[position]))
        }

        return convertView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): TextView? {

        // A new row is inflated on every call, and convertView is ignored.
        val textView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false) as TextView
        textView.setBackgroundColor(Color.parseColor(strings[position]))
        return textView
    }
}
