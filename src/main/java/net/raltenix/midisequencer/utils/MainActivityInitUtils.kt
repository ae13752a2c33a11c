/*
 * Copies the pattern catalog bundled as raw resources into a catalog folder under the activity's
 * external files directory, keeping each file's relative path and creating subfolders as needed.
 * copyLocalCatalog tries every entry even after one fails. Only when all of them were written does
 * it store a true flag in the activity's private preferences, so later code can tell whether a
 * full copy has happened.
 */
package net.raltenix.midisequencer.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import net.raltenix.midisequencer.MainActivity
import net.raltenix.midisequencer.R

object MainActivityInitUtils {

    // Pattern catalog shipped with the app: raw resource -> path in getExternalFilesDir(null)/catalog
    // ("fill" and "over" in a file name put it in the fill and over lists of the catalog dialog)
    private val localCatalog = listOf(
        Pair(R.raw.catalog_drums_rock_beat, "Drums/Rock beat.mid"),
        Pair(R.raw.catalog_drums_rock_beat_fill, "Drums/Rock beat fill.mid"),
        Pair(R.raw.catalog_drums_rock_beat_over, "Drums/Rock beat over.mid"),
        Pair(R.raw.catalog_drums_shuffle, "Drums/Shuffle.mid"),
        Pair(R.raw.catalog_bass_eighths, "Bass/Eighths.mid"),
        Pair(R.raw.catalog_keys_chords, "Keys/Chords.mid")
    )

    fun copyLocalCatalog(activity: MainActivity?): Boolean {
        activity ?: return false
        // getExternalFilesDir returns null when shared storage isn't available; then nothing is
        // copied and no flag is set.
        val externalFilesDir = activity.getExternalFilesDir(null) ?: return false
        val catalogDirectory = File(externalFilesDir, "catalog")

        var wellCopied = true
        for ((resId, relativePath) in localCatalog) {
            val file = File(catalogDirectory, relativePath)
            try {
                val directory = file.parentFile
                // isDirectory is checked first because mkdirs returns false for a folder that
                // already exists; for example the second Drums file finds the Drums folder already
                // made by the first and goes on to copy.
                if (directory != null && !directory.isDirectory && !directory.mkdirs()) {
                    Log.e("MainActivityInitUtils", "copyLocalCatalog can't create '${directory.path}'")
                    wellCopied = false
                    continue
                }
                activity.resources.openRawResource(resId).use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                Log.e("MainActivityInitUtils", "copyLocalCatalog can't copy '${file.path}'", e)
                wellCopied = false
            }
        }

        if (wellCopied) {
            activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), true)
                .apply()
        }

        return wellCopied
    }
}
