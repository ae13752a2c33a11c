/*
 * Asks the user to confirm before finishing an activity, but only when a stored boolean preference
 * is on; otherwise the activity finishes at once. The dialog carries a checkbox from an inflated
 * layout, and pressing quit reads that box, may switch the preference off, then finishes the
 * activity.
 */
package net.raltenix.quit_confirm

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

object QuitConfirmHelper {
    fun quitConfirm(activity: FragmentActivity?) {
        showQuitConfirm(activity)
    }

    private fun showQuitConfirm(activity: FragmentActivity?) {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        var box: CheckBox? = null

        // The default of false means that until the key is stored, no dialog appears and the
        // activity just finishes.
        val askQuit = settings.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)
        if (activity != null && askQuit) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.quit_confirm_message))

            val checkBoxView = View.inflate(activity, R.layout.dialog_quit_confirm, null)
            // If the layout lacks this view, box stays null and quitting never changes the
            // preference.
            box = checkBoxView?.findViewById(R.id.rememberCheckBox)

            builder.setView(checkBoxView)
            builder.setCancelable(true)
            builder.setPositiveButton(
                    activity.getString(R.string.quit_confirm_quit)) { dialog, _ ->
                run {
                    // The preference is updated before finish so the checked choice is saved as
                    // the activity closes.
                    update(activity, settings, box)
                    dialog.dismiss()
                    activity.finish()
                }
            }

            // Cancel only dismisses the dialog, leaving both the activity and the preference
            // unchanged.
            builder.setNegativeButton(
                    activity.getString(R.string.quit_confirm_cancel)) { dialog, _ -> run { dialog.dismiss() } }

            val dialog = builder.create()
            dialog.show()

        } else {
            // Reached when the preference is off or the activity is null; with a null activity
            // nothing happens.
            activity?.finish()
        }
    }

    // Turns the quit confirmation off when the "remember" box is checked.
    private fun update(activity: FragmentActivity?, settings: SharedPreferences, box: CheckBox?) {
        box?.let {
            if (it.isChecked) {
                val editor = settings.edit()
                editor.putBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)
                editor.apply()
            }
        }
    }
}
