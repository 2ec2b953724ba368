/*
 * Wraps three Drive v3 requests (create, list and get) so that each returns a Task. Every body
 * runs on AsyncTask's shared thread pool, so callers attach listeners and never block on the
 * network. Any exception thrown by the Drive client fails the Task instead of reaching the caller
 * directly. Files are created in the appDataFolder space and listed from it.
 */
package com.lorvetix.middle_earth.drive

import android.os.AsyncTask
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

/**
 * Writes and reads the app's files in the Drive app-data folder through the Drive REST API. Each
 * request runs off the main thread; the Task's listeners run on the main thread.
 */
class DriveClient(private val driveService: Drive) {

    private val executor = AsyncTask.THREAD_POOL_EXECUTOR
    private val appDataFolder = "appDataFolder"

    fun writeFile(name: String, content: String): Task<File> {
        return Tasks.call(executor) {
            // Every call creates a new file. An upload under an existing name is kept beside the
            // older file rather than replacing it, which is why listings are ordered by time.
            val metadata = File().setName(name).setParents(listOf(appDataFolder))
            val media = ByteArrayContent.fromString("application/json", content)
            val request = driveService.files().create(metadata, media)
            // One multipart request carries the metadata and the content together.
            request.mediaHttpUploader.isDirectUploadEnabled = true
            request.execute()
        }
    }

    /** Lists the app-data folder, newest first. */
    fun getAppDataFolder(): Task<FileList> {
        return Tasks.call(executor) {
            // No page token is followed, so only the first page of the listing is returned.
            driveService.files().list().setSpaces(appDataFolder).setOrderBy("modifiedTime desc").execute()
        }
    }

    fun readFile(fileId: String): Task<Pair<String, String>> {
        return Tasks.call(executor) {
            // Two requests are made: the first fetches the metadata for the name, and the second
            // downloads the content, which is decoded as UTF-8.
            val name = driveService.files().get(fileId).execute().name
            val content = driveService.files().get(fileId).executeMediaAsInputStream().use {
                it.reader(Charsets.UTF_8).readText()
            }
            Pair(name, content)
        }
    }
}
