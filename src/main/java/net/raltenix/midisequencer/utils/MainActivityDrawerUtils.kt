/*
 * Stateless helpers for MainActivity that set up the navigation drawer fragment, fill the project
 * title view and show or hide the purchase layout; each does nothing when the activity or a
 * looked-up view is null.
 */
package net.raltenix.midisequencer.utils

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import net.raltenix.midisequencer.FragmentDrawer
import net.raltenix.midisequencer.MainActivity
import net.raltenix.midisequencer.R

object MainActivityDrawerUtils {

    fun setupDrawer(activity: MainActivity?, drawerLayout: DrawerLayout?, toolbar: Toolbar?) : FragmentDrawer? {
        val drawerFragment = activity
            ?.supportFragmentManager
            ?.findFragmentById(R.id.fragment_navigation_drawer) as FragmentDrawer?
        drawerFragment?.setUp(R.id.fragment_navigation_drawer, drawerLayout, toolbar)
        // The drawer indicator is turned off after setUp; a null result means the activity or
        // drawer fragment was missing.
        drawerFragment?.drawerToggle?.isDrawerIndicatorEnabled = false

        return drawerFragment
    }

    fun refreshProjectTitleTextView(mainActivity: MainActivity?) {
        mainActivity ?: return

        val projectTitleTextView = mainActivity.findViewById<TextView?>(R.id.projectTitleTextView)

        // The generic project label is used when there is no project, no title, or an empty title;
        // for example, title "" shows R.string.project.
        if (mainActivity.mProject != null && mainActivity.mProject.title != null && mainActivity.mProject.title.isNotEmpty()) {
            projectTitleTextView?.text = mainActivity.mProject.title
        } else {
            projectTitleTextView?.text = mainActivity.getString(R.string.project)
        }
    }

    fun showHidePurchaseButton(activity: MainActivity?) {
        val purchaseLayout = activity?.findViewById<View?>(R.id.purchaseLayout) ?: return
        // Premium sets GONE, which also frees the layout's space, unlike INVISIBLE.
        purchaseLayout.visibility = if (MainActivityInAppUtils.isPremiumEnable(activity)) View.GONE else View.VISIBLE
    }
}
