/*
 * Keeps the main activity's app bar in step with its state: the title, a spinner listing the
 * project's sequences, and a navigation button that either opens the drawer or goes back. Each
 * function returns without effect when the activity, or what it needs from it, is null.
 * refreshSequencesSpinner reads and writes the activity's mSelectedSequenceIndex, and
 * refreshDrawerButton reads the back stack count. Neither watches for changes, so calling them
 * again is what refreshes the bar.
 */
package net.raltenix.midisequencer.utils

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import net.raltenix.midisequencer.MainActivity
import net.raltenix.midisequencer.R

object MainActivityToolbarUtils {

    fun showActionbarTitle(activity: MainActivity?, show: Boolean, title: String?) {
        val actionBar = activity?.supportActionBar ?: return

        if (show) {
            actionBar.title = title
            actionBar.setDisplayShowTitleEnabled(true)
        } else {
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    fun refreshSequencesSpinner(activity: MainActivity?, toolbar: Toolbar?) {
        activity ?: return
        val project = activity.mProject ?: return
        val sequencesSpinner = toolbar?.findViewById<Spinner?>(R.id.sequencesSpinner) ?: return

        val sequencesTitles = ArrayList<String>()
        for (i in 0 until project.sequencesCount) {
            val title = project.getSequence(i)?.title
            if (title != null && title.isNotEmpty()) {
                sequencesTitles.add(title)
            } else {
                // A null or empty title shows as the sequence_with_index string formatted with the
                // 1-based index, so the sequence at index 0 is labelled with 1.
                sequencesTitles.add(activity.getString(R.string.sequence_with_index).format(i + 1))
            }
        }

        val adapter = ArrayAdapter(activity, R.layout.spinner_flat_item, sequencesTitles)
        adapter.setDropDownViewResource(R.layout.spinner_flat_item)
        sequencesSpinner.adapter = adapter

        // An index outside the list, such as -1 or one left from a larger project, keeps the
        // spinner's default selection; false skips the selection animation.
        if (activity.mSelectedSequenceIndex in 0 until sequencesTitles.size) {
            sequencesSpinner.setSelection(activity.mSelectedSequenceIndex, false)
        }

        sequencesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only a change of index updates the activity and refreshes the pads fragment;
                // picking the current index does nothing.
                if (position != activity.mSelectedSequenceIndex) {
                    activity.mSelectedSequenceIndex = position
                    activity.refreshPadsFragment()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    fun refreshDrawerButton(activity: MainActivity?) {
        activity ?: return
        val drawerToggle = activity.drawerFragment?.drawerToggle

        if (MainActivityBackStackUtils.getBackStackEntryCount(activity) > 0) {
            // Back arrow: the navigation button goes back
            drawerToggle?.isDrawerIndicatorEnabled = false
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            drawerToggle?.toolbarNavigationClickListener = View.OnClickListener { activity.onBackPressed() }
        } else {
            // Hamburger: the navigation button opens the drawer
            drawerToggle?.isDrawerIndicatorEnabled = true
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            drawerToggle?.syncState()
        }
    }
}
