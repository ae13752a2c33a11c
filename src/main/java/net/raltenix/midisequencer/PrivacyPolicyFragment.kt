package net.raltenix.midisequencer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [PrivacyPolicyFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PrivacyPolicyFragment : Fragment() {

    companion object {
        const val TAG = "privacy_policy_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment PrivacyPolicyFragment.
         */
        @JvmStatic
        fun newInstance() = PrivacyPolicyFragment()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<WebView>(R.id.webview)?.also { it.webViewClient = WebViewClient() }
        view?.findViewById<WebView>(R.id.webview)?.also { it.loadUrl("file:///android_res/raw/midi_sequencer_privacy_policy.html") }
    }
}
