/*
 * Lists project files and folders in a RecyclerView and reports taps to a listener as a path plus
 * an action code. Each row shows a folder or a file icon, the name, and stores the file's path in
 * a view tag that the click handlers read back. The overflow button is hidden for catalog entries;
 * for files it opens a popup with rename and delete, and for folders with rename only.
 */
package net.raltenix.midisequencer.adapters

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

import net.raltenix.midisequencer.R

/**
 * A null item list is treated as empty by getItemCount and onBindViewHolder.
 */
class ProjectsAdapter(val context: Context?, private val items: ArrayList<ProjectsAdapterFile>?, val listener: MyOnItemClickListener) :
    RecyclerView.Adapter<ProjectsAdapter.MyViewHolder>() {

    companion object {

        /**
         * These codes are the action argument of MyOnItemClickListener.onItemClick and tell the
         * listener what the user picked.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    override fun getItemCount() = if (items != null) items.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectsAdapter.MyViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.fragment_project_project_adapter_item, parent, false)

        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ProjectsAdapter.MyViewHolder, position: Int) {

        val item = if (items != null) items[position] else null

        // The file stays null only when the list itself is null; every later use is null-safe for
        // that case.
        val file = if (item != null) item.file else null

        if (holder.folderImage != null) {

            holder.folderImage.visibility = if (file != null && file.isDirectory) View.VISIBLE else View.GONE
        }
        if (holder.folderImage != null) {

            // The description joins a localized type word and the file name, so screen readers
            // announce both.
            holder.folderImage.contentDescription = if (context != null) context.getString(R.string.separator_string_dash_string, context.getString(R.string.file_dialog_directory), file?.name) else null
        }
        if (holder.fileImage != null) {

            holder.fileImage.visibility = if (file != null && file.isFile) View.VISIBLE else View.GONE
        }
        if (holder.fileImage != null) {

            holder.fileImage.contentDescription = if (context != null) context.getString(R.string.separator_string_dash_string, context.getString(R.string.file_dialog_file), file?.name) else null
        }
        if (holder.titleView != null) {

            holder.titleView.text = file?.name
        }
        if (holder.view != null) {

            // The click handler reads the path back from this tag instead of from the item, so the
            // reported path is whatever the tag holds when the tap happens.
            holder.view.tag = file?.path
        }
        if (holder.view != null) {

            holder.view.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View?) {

                    listener.onItemClick(holder, view?.tag as String?, ACTION_DEFAULT)
                }
            })
        }
        if (holder.menuImageButton != null) {

            holder.menuImageButton.tag = file?.path
        }
        if (holder.menuImageButton != null) {

            // Catalog entries get no menu, so they cannot be renamed or deleted from this list.
            holder.menuImageButton.visibility = if (item != null && item.fromCatalog) View.GONE else View.VISIBLE
        }
        if (holder.menuImageButton != null) {

            holder.menuImageButton.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View?) {

                    if (context != null) {

                        // isFile and isDirectory are checked on disk when the button is pressed;
                        // if the path no longer exists neither branch runs and no popup shows.
                        if (file != null && file.isFile) {

                            val popup = PopupMenu(context, view!!)
                            popup.menuInflater.inflate(R.menu.fragment_projects_project, popup.menu)
                            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

                                override fun onMenuItemClick(item: MenuItem): Boolean {

                                    popup.dismiss()

                                    when (item.itemId) {

                                        // The view here is the menu button, whose tag was set to
                                        // the file path when the row was bound.
                                        R.id.rename -> listener.onItemClick(holder, view?.tag as String?, ACTION_RENAME)

                                        R.id.delete -> listener.onItemClick(holder, view?.tag as String?, ACTION_DELETE)
                                    }
                                    // Returning true marks every item as handled, including ids
                                    // with no branch above.
                                    return true
                                }
                            })
                            popup.show()
                        }
                        else if (file != null && file.isDirectory) {

                            val popup = PopupMenu(context, view!!)
                            popup.menuInflater.inflate(R.menu.fragment_projects_directory, popup.menu)
                            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

                                override fun onMenuItemClick(item: MenuItem): Boolean {

                                    popup.dismiss()

                                    when (item.itemId) {

                                        // Folders get only a rename action from their menu.
                                        R.id.rename -> listener.onItemClick(holder, view?.tag as String?, ACTION_RENAME)
                                    }
                                    return true
                                }
                            })
                            popup.show()
                        }
                    }
                }
            })
        }
    }

    interface MyOnItemClickListener {

        fun onItemClick(item: MyViewHolder, path: String?, action:Int)
    }

    /**
     * Pairs a file with a flag saying whether it came from the catalog, which hides the row's menu
     * button.
     */
    class ProjectsAdapterFile(val file: File, val fromCatalog:Boolean) {

    }

    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

        /**
         * findViewById returns null when the layout lacks an id, which is why onBindViewHolder
         * checks each of these before use.
         */
        val folderImage = view.findViewById<ImageView>(R.id.folderImage)
        val fileImage = view.findViewById<ImageView>(R.id.fileImage)
        val titleView= view.findViewById<TextView>(R.id.title)
        val menuImageButton = view.findViewById<ImageButton>(R.id.menuImageButton)
    }
}
