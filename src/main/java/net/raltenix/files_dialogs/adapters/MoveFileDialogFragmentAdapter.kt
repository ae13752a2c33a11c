/*
 * Lists a folder's entries in a RecyclerView, each row showing a folder or file icon, the name and
 * a menu button. Binding stores the item's path as the tag of both the row view and the menu
 * button. Every click is forwarded to the single listener with that path and an action code. A tap
 * on the row sends ACTION_DEFAULT, and the popup menu sends ACTION_DELETE, ACTION_RENAME or
 * ACTION_MOVE. The popup opens only for regular files, and only when a context was given. A null
 * item array shows an empty list.
 */
package net.raltenix.files_dialogs.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.files_dialogs.R

class MoveFileDialogFragmentAdapter(
    val context: Context?,
    private val items: Array<File>?,
    val listener: MyOnItemClickListener
) : RecyclerView.Adapter<MoveFileDialogFragmentAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        // A null array counts as zero rows.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_fragment_move_file_adapter_item, parent, false)
        // viewType is always 0 here, because getItemViewType is not overridden.
        return MyViewHolder(view, viewType)

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = items?.get(position)

        val folderImage = holder.folderImage
        // An entry that is neither a directory nor a regular file, such as one that no longer
        // exists, shows neither icon.
        folderImage?.visibility = if (file != null && file.isDirectory) ImageView.VISIBLE else ImageView.GONE

        val fileImage = holder.fileImage
        fileImage?.visibility = if (file != null && file.isFile) ImageView.VISIBLE else ImageView.GONE

        val titleView = holder.titleView
        titleView?.text = file?.name


        // Assign tag to the whole view, to be able to get the card that is being clicked
        holder.view.tag = file?.path
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The path is read from the clicked view's tag, which is reset on every bind, so a
                // recycled holder reports its current item.
                listener.onItemClick(holder, view?.tag as String?, ACTION_DEFAULT)
            }
        })

        // Assign tag to the menuImageButton, to be able to get the card that is being clicked
        val menuImageButton = holder.menuImageButton
        menuImageButton?.tag = file?.path
        menuImageButton?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {

                if (context != null) {

                    if (file != null && file.isFile) {
                        // The clicked menu button anchors the popup.
                        val menu = PopupMenu(context, view!!)
                        menu.menuInflater.inflate(R.menu.filedialog_file, menu.menu)
                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                // Dismiss the popup
                                menu.dismiss()
                                when (item.itemId) {
                                    // Here view is the menu button, whose tag holds the same path
                                    // as the row.
                                    R.id.delete -> listener.onItemClick(holder, view?.tag as String?, ACTION_DELETE)
                                    R.id.rename -> listener.onItemClick(holder, view?.tag as String?, ACTION_RENAME)
                                    R.id.move -> listener.onItemClick(holder, view?.tag as String?, ACTION_MOVE)
                                }
                                // Returning true marks every menu item as handled, including ids
                                // not matched above.
                                return true
                            }
                        })
                        // Show the popup
                        menu.show()
                    } else if (file != null && file.isDirectory) {
                    }


                }
            }
        })
    }

    /**
     * Views are looked up once per holder. Each is nullable because findViewById returns null when
     * the layout lacks the id, which is why binding uses safe calls.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val folderImage: ImageView? = view.findViewById(R.id.folderImage)
        val fileImage: ImageView? = view.findViewById(R.id.fileImage)
        val titleView: TextView? = view.findViewById(R.id.title)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)
    }

    // Interfaces
    interface MyOnItemClickListener {
        /**
         * action is one of the companion constants; path is null only when the bound item was
         * null.
         */
        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }


    companion object {
        /**
         * Codes passed as the action argument of onItemClick.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }
}
