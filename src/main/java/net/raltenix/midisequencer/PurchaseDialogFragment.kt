/*
 * Shows a dialog listing in-app purchase products, with a spinning wait image until loading ends.
 * onCreateView inflates the layout, starts the spinner and calls requestInAppBillingInfo, which
 * resets purchaseItems and runs a background thread that hands control back to the UI thread.
 * There the spinner is hidden and refreshItems rebuilds one row per PurchaseItem inside
 * itemsLayout, reading the shared list, cached activity and rootView.
 */
package net.raltenix.midisequencer

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment

class PurchaseDialogFragment : DialogFragment() {

    /**
     * Rows are drawn from this list in order; requestInAppBillingInfo swaps in a fresh empty list
     * before each load.
     */
    private var purchaseItems: ArrayList<PurchaseItem> = ArrayList()

    private var itemsLayout: LinearLayout? = null

    /**
     * The price is shown as the given string, while purchased decides whether the row shows the
     * status image or the price.
     */
    inner class PurchaseItem(val productId: String?, val type: String,
                             val price: String, val price_amount_micros: String, val price_currency_code: String,
                             val title: String, val description: String) {
        var purchased: Boolean = false
    }

    var mActivity: MainActivity? = null
    var rootView: View? = null

    companion object {
        const val TAG = "purchase_dialog_fragment"
        @JvmStatic fun newInstance(): PurchaseDialogFragment {
            val fragment = PurchaseDialogFragment()
            return fragment
        }
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Cached for later calls; stays null if the fragment has no activity yet.
        mActivity = activity as MainActivity?
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = dialog
        // A window feature must be requested before the dialog's content is set; dialog is null
        // when the fragment is shown embedded.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rootView = inflater.inflate(R.layout.dialog_fragment_purchase, container, false)
        val titleTextView: TextView? = rootView?.findViewById(R.id.dialogTitleTextView)
        titleTextView?.text = getString(R.string.purchase)
        val waitImageView: ImageView? = rootView?.findViewById(R.id.waitImageView)
        val rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate)
        waitImageView?.startAnimation(rotation)
        itemsLayout = rootView?.findViewById(R.id.itemsLayout)
        // Called after rootView and itemsLayout are assigned, since the posted UI work reads both.
        requestInAppBillingInfo()
        return rootView
    }

    private fun requestInAppBillingInfo() {
        purchaseItems = ArrayList()
        // Work runs off the main thread; only the runOnUiThread block touches views.
        val request = Thread {
            val productIds = ArrayList<String>()
            productIds.add("premium")
            val query = Bundle()
            query.putStringArrayList("ITEM_ID_LIST", productIds)
            // Skips the UI update if the fragment was detached while the thread ran, leaving the
            // spinner running.
            if (activity != null) {
                mActivity?.runOnUiThread {
                    val waitImageView = rootView?.findViewById(R.id.waitImageView) as ImageView?
                    waitImageView?.clearAnimation()
                    waitImageView?.visibility = View.GONE
                    // requestOwnedInAppBilling already calls refreshItems, so rows are built
                    // twice; removeAllViews at the top of refreshItems keeps them from doubling.
                    requestOwnedInAppBilling()
                    refreshItems()
                }
            }
        }
        request.start()
    }

    fun requestOwnedInAppBilling() {
        Log.d("Volcano", "Volcano PurchaseDialogFragment::requestOwnedInAppBilling")
        refreshItems()
    }

    fun refreshItems() {
        itemsLayout?.removeAllViews()
        val noItemTextView: TextView? = rootView?.findViewById(R.id.noItemTextView)
        // With zero items the empty-state text is visible; with one or more it is hidden.
        noItemTextView?.visibility = if (purchaseItems.size > 0) View.GONE else View.VISIBLE
        val errorTextView: TextView? = rootView?.findViewById(R.id.errorTextView)
        // Without an attached activity no rows are built and only the error text shows.
        if (activity == null) {
            errorTextView?.visibility = View.VISIBLE
        } else {
            errorTextView?.visibility = View.GONE
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (item in purchaseItems) {
                // Passing itemsLayout as parent with attach false gives the row its layout params;
                // it is added explicitly at the loop's end.
                val itemLayout = inflater.inflate(R.layout.dialog_fragment_purchase_item, itemsLayout, false) as LinearLayout

                // Purchased rows get no click listener; an unpurchased row only reacts, with a
                // toast, when its productId is null.
                if (!item.purchased) {
                    itemLayout.setOnClickListener {
                        if (item.productId == null) {
                            Toast.makeText(activity, "Product id for " + item.title + " is null", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                val titleTextView = itemLayout.findViewById(R.id.titleTextView) as TextView
                titleTextView.text = item.title
                val descriptionTextView = itemLayout.findViewById(R.id.descriptionTextView) as TextView
                descriptionTextView.text = item.description
                val priceTextView = itemLayout.findViewById(R.id.priceTextView) as TextView
                priceTextView.text = item.price
                val statut = itemLayout.findViewById(R.id.statutImageView) as ImageView
                if (item.purchased) {
                    statut.visibility = View.VISIBLE
                    priceTextView.visibility = View.GONE
                }
                else {
                    statut.visibility = View.GONE
                    priceTextView.visibility = View.VISIBLE
                }
                itemsLayout?.addView(itemLayout)
            }
        }
    }

    /**
     * Linear scan returning the index of the first item whose productId equals the argument, or -1
     * if none; an item with a null productId never matches.
     */
    private fun getPurchaseItemIndexFromProductId(productId: String) : Int {
        for (i in 0 until purchaseItems.size) {
            if (purchaseItems[i].productId == productId) {
                return i
            }
        }
        return -1
    }
}
