/*
 * Unpacks zip files from two sources: unzipFile opens a path and unzipAsset opens a bundled asset.
 * Both hand the stream to unzip, and `use` closes it afterwards. unzip writes each entry under the
 * target folder and creates parent folders as it goes. Any IOException, such as a missing file, a
 * missing asset or a failed write, is logged under the tag ZipHelper and becomes false. Entries
 * already written before such a failure stay on disk.
 */
package com.lorvetix.middle_earth

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip, from a file or from the app's assets, into a folder, folders included. Each
 * answers false when the zip can't be read; a stream without a single zip entry counts as that.
 */
object ZipHelper {

    fun unzipFile(zipPath: String, extractTo: String): Boolean {
        return try {
            FileInputStream(zipPath).use { unzip(it, File(extractTo)) }
        } catch (e: IOException) {
            Log.e("ZipHelper", "Unable to unzip $zipPath", e)
            false
        }
    }

    fun unzipAsset(context: Context, assetName: String, extractTo: String): Boolean {
        return try {
            context.assets.open(assetName).use { unzip(it, File(extractTo)) }
        } catch (e: IOException) {
            Log.e("ZipHelper", "Unable to unzip asset $assetName", e)
            false
        }
    }

    private fun unzip(input: InputStream, extractTo: File): Boolean {
        var unpacked = false
        ZipInputStream(input.buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val target = File(extractTo, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    // An existing file is overwritten. copyTo stops at the end of the current
                    // entry, because ZipInputStream reports end of stream there.
                    FileOutputStream(target).use { zip.copyTo(it) }
                }
                // Set after any entry, folders included, so a valid zip holding only a folder
                // still answers true.
                unpacked = true
                entry = zip.nextEntry
            }
        }
        return unpacked
    }
}
