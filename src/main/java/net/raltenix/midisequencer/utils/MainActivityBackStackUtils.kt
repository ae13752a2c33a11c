/*
 * Ties the main activity's fragment back stack to its toolbar: a listener refreshes the drawer
 * button on each stack change, and the stack size is reported, or 0 without an activity.
 */
package net.raltenix.midisequencer.utils

import net.raltenix.midisequencer.MainActivity

object MainActivityBackStackUtils {

    fun setupBackStack(activity: MainActivity?) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        fragmentManager.addOnBackStackChangedListener { MainActivityToolbarUtils.refreshDrawerButton(activity) }
    }

    fun getBackStackEntryCount(activity: MainActivity?): Int {
        val fragmentManager = activity?.supportFragmentManager ?: return 0
        return fragmentManager.backStackEntryCount
    }
}
