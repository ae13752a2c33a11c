package net.raltenix.midisequencer

import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment

/**
 * Fragment used to display about information
 */
class HelpAboutFragment : Fragment() {

    /**
     * Method called on creating view of the about fragment
     * @param inflater instance of the fragment layout inflater
     * @param container reference to the parent container
     * @param savedInstanceState retrieved fragment saved state
     * @return created view of the fragment view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)

        // Inflating the layout for this fragment
        return(inflater.inflate(R.layout.fragment_help_about, container, false))
    }

    /**
     * Method called on resuming of the about fragment
     */
    override fun onResume() {
        super.onResume()

        view!!.findViewById<Button>(R.id.userManualButton).setOnClickListener {
            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(activity!!, Uri.parse("http://www.sequencer-maker.example/midi-sequencer/user-manual.html"))
        }

        view!!.findViewById<Button>(R.id.faqButton).setOnClickListener {
            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(activity!!, Uri.parse("http://www.sequencer-maker.example/midi-sequencer/faq.html"))
        }

        val aboutText = view!!.findViewById<TextView>(R.id.aboutText)
        aboutText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        const val TAG = "help_about_fragment"
        @JvmStatic fun newInstance(): HelpAboutFragment = HelpAboutFragment()
    }
}
