/*
 * Serves one Flutter method channel for this activity, and each call name routes to a helper that
 * works on app storage, system intents or Google Drive. Most calls reply at once, but a Drive
 * restore saves its reply in pendingResult, starts Google sign-in, and answers later from the
 * Drive listeners once onActivityResult has passed the result to handleSignInResult. An upload
 * works the same way, except that the JSON waits in backupData and the call replies false before
 * any upload happens. The request code chosen at sign-in decides the branch taken afterwards, and
 * restClient is rebuilt on each successful sign-in. Screenshots go to a folder capped at 15
 * images, and local auto-backups go to backups.json, with writes guarded by a lock shared across
 * activity instances.
 */
package com.lorvetix.middle_earth;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.lorvetix.middle_earth.drive.DriveClient;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

class MainActivity : FlutterActivity() {


     /**
      * The Dart side must create a MethodChannel with this exact name for its calls to reach the
      * handler registered in onCreate.
      */
     private val screenShotChannelName: String = "flutter.native/screenShot"
     private var googleSignInClient: GoogleSignInClient? = null
     /**
      * The two request codes come back through onActivityResult and pick the upload or restore
      * branch in handleSignInResult.
      */
     private val uploadRequestCode = 100
     private val restoreRequestCode = 101
     private var restClient: DriveClient? = null
     private val tag = "MainActivity"
     /**
      * Only the restore call sets this. A second restore call made before the first one finishes
      * replaces it, so only the latest caller gets the backup or the error.
      */
     private var pendingResult: MethodChannel.Result? = null
     /**
      * Holds the JSON from the last upload call until uploadBackupJson sends it after sign-in.
      */
     private var backupData = ""

     fun getPendingResult(): MethodChannel.Result? {
         return pendingResult
     }

     fun setPendingResult(result: MethodChannel.Result?){
         pendingResult = result
     }

     fun getTag(): String {
         return tag
     }

     /**
      * Shared by every MainActivity instance, so two saveBackupLocally calls never write
      * backups.json at the same time.
      */
     companion object {
         private val LOCK = Object()

         val lock: Any
             get() = LOCK
     }

     /**
      * If sign-in returns no data intent, nothing happens, and a waiting restore call gets no
      * reply.
      */
     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
         super.onActivityResult(requestCode, resultCode, data)

         when (requestCode) {
             uploadRequestCode -> if (data != null) {
                 handleSignInResult(data,uploadRequestCode)
             }
             restoreRequestCode -> if (data != null) {
                 handleSignInResult(data,restoreRequestCode)
             }
         }
     }

     /**
      * Saves the image off the main thread, then replies with the boolean from saveHistoryImage in
      * onPostExecute, which runs back on the main thread.
      */
     inner class SaveScreenshotTask(private  val bitmap: Bitmap,private val imageName: String,private val result: MethodChannel.Result) : AsyncTask<Void, Void, Boolean>() {
         override fun doInBackground(vararg params: Void) : Boolean {
             return saveHistoryImage(bitmap, imageName);
         }

         override fun onPostExecute(saved: Boolean) {
             result.success(saved)
         }
     }

     /**
      * Sorts by ascending modification time, so after a sort index 0 is the oldest file.
      */
     internal object FileAgeComparator: Comparator<File> {
         override fun compare(file: File, otherFile: File): Int {
             return file.lastModified().compareTo(otherFile.lastModified())
         }
     }

     /**
      * googleSignInClient must be built here, because startSignIn dereferences it with !! for
      * every later Drive call.
      */
     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
         googleSignInClient = GoogleSignIn.getClient(this, signInOptions)

         val binaryMessenger = flutterEngine!!.dartExecutor.binaryMessenger
         MethodChannel(binaryMessenger, screenShotChannelName).setMethodCallHandler { call, result ->
             when {
                 call.method == "takeScreenShot" -> {
                     // The frame is captured on the main thread, while the slower PNG encoding and
                     // file write run in SaveScreenshotTask.
                     val bitmap = flutterEngine!!.renderer.getBitmap()
                     val imageName = call.arguments.toString()
                     SaveScreenshotTask(bitmap, imageName, result).execute()
                 }
                 call.method == "removeScreenShot" -> {
                     val imageName = call.arguments.toString()
                     result.success(removeHistoryImage(imageName))
                 }
                 call.method == "extractAssetsZip" -> {
                     val zipName =  call.argument<String>("name").toString()
                     val path =  call.argument<String>("path").toString()
                     result.success(extractAssetsZip(zipName,path))
                 }
                 call.method == "extractAndDeleteZip" -> {
                     val zipPath = call.argument<String>("zipPath").toString()
                     val extractionPath = call.argument<String>("extractionPath").toString()
                     result.success(extractAndDeleteZip(zipPath,extractionPath))
                 }
                 // Replies with Unit whether or not each file could be deleted.
                 call.method == "cleanUpDeletedGuideline" -> {
                     val fileOrDirectory = call.argument<String>("name").toString()
                     deleteRecursively(File(fileOrDirectory))
                     result.success(
                         Unit
                     )
                 }
                 // True when the AppInfo preferences hold a non-zero appVersion.
                 call.method == "isChangingFromOldModularBuild" -> {
                     result.success(hasStoredAppVersion())
                 }
                 call.method == "getNotesAndBookmarksToRestore" -> {
                     val notesAndBookmarks = getNotesAndBookmarks();
                     result.success(notesAndBookmarks)
                 }
                 call.method == "deleteModularResources" -> {
                     result.success(deleteAllFiles())
                 }
                 // The reply is always false, because the upload only starts after sign-in and its
                 // result is only logged.
                 call.method == "uploadBackupToGoogleDrive" -> {
                     val jsonBackup = call.argument<String>("data").toString()
                     result.success(uploadBackupToDrive(jsonBackup))
                 }
                 call.method == "getBackupFromGoogleDrive" -> {
                     // No reply is sent here; the backup content, or an error, reaches Flutter later
                     // through pendingResult, after sign-in and the Drive read finish.
                     this.pendingResult = result
                     startRestoreSignIn()
                 }
                 // identifier is either an https URL or a package name (see openUrlOrApp). The
                 // reply is null whether or not anything was opened.
                 call.method == "jumpToExternalApp" -> {
                    val url = call.argument<String>("identifier").toString();
                     openUrlOrApp(url)
                     result.success(null)
                 }
                 call.method == "autoBackup" -> {
                     val backup = call.argument<String>("data").toString()
                     result.success(saveBackupLocally(backup))
                 }
                 call.method == "restoreDataFromAutoBackup" -> {
                     result.success(readAutoBackup())
                 }
                 call.method == "checkAppInstalledOrNot" -> {
                     val packageName = call.argument<String>("identifier").toString();
                     result.success(isAppInstalled(packageName))
                 }
                 call.method == "shareTweet" -> {
                     val msg = call.argument<String>("msg").toString()
                     val url = call.argument<String>("url").toString()
                     callShareTweet(msg,url)
                     result.success(null)
                 } else -> {
                 result.notImplemented()
                 }
             }
         }
     }

     private fun callShareTweet( msg: String, url: String) {
         try {
             val tweet = msg + url
             val tweetIntent = Intent(Intent.ACTION_SEND)
             tweetIntent.putExtra(Intent.EXTRA_TEXT, tweet)
             tweetIntent.type = "text/plain"
             val packManager = activity.packageManager
             val resolvedInfoList = packManager.queryIntentActivities(
                 tweetIntent,
                 PackageManager.MATCH_DEFAULT_ONLY
             )

             var wasPackageFound = false
             for (resolveInfo in resolvedInfoList) {
                 // A prefix match also accepts packages whose names extend this one. The first
                 // match in resolver order is used, and its composer activity is targeted
                 // directly.
                 if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                     wasPackageFound = true
                     tweetIntent.setClassName(
                         resolveInfo.activityInfo.packageName,
                         "com.twitter.composer.ComposerActivity"
                     )
                     break
                 }
             }
             if (wasPackageFound) {
                 tweetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                 tweetIntent.addFlags(Intent.FLAG_FROM_BACKGROUND)
                 startActivity(tweetIntent)
             } else {
                 val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                 builder.setTitle("Twitter app is not installed")
                 builder.create().show()
                 return
             }
         } catch (e: Exception) {
             print(e)
             val builder: AlertDialog.Builder = AlertDialog.Builder(this)
             builder.setTitle("Please try again later")
             builder.create().show()
         }
     }

     /**
      * The result comes back to onActivityResult under the given requestCode.
      */
     private fun startSignIn(requestCode: Int) {
         val intent = googleSignInClient!!.signInIntent
         startActivityForResult(intent, requestCode)
     }

     private fun startRestoreSignIn() {
         startSignIn(restoreRequestCode)
     }

     /**
      * The JSON must be stored before sign-in starts, because uploadBackupJson reads backupData
      * after sign-in.
      */
     private fun uploadBackupToDrive(backupJson:String): Boolean {
         backupData = backupJson
         startSignIn(uploadRequestCode)
         return false
     }

     /**
      * Sends Flutter a map with the keys "notes" and "bookmarks", each a list of string maps read
      * through NotesDbHelper.
      */
     private fun getNotesAndBookmarks(): MutableMap<String, ArrayList<MutableMap<String, String>>> {
         val notesDbHelper = NotesDbHelper(getContext())
         return mutableMapOf(
             "notes" to notesDbHelper.getNotes(),
             "bookmarks" to notesDbHelper.getBookmarks()
         )
     }

     /**
      * On success, saves the account email, builds a Drive service with appdata and file scopes,
      * and then uploads or starts the restore lookup depending on requestCode. On failure, only a
      * restore gets an error reply, because an upload call has already replied.
      */
     private fun handleSignInResult(signInIntent: Intent,requestCode: Int) {
         GoogleSignIn.getSignedInAccountFromIntent(signInIntent)
             .addOnSuccessListener { googleAccount ->
                 Log.d(tag, "Signed in as " + googleAccount.email)

                 // Use the authenticated account to sign in to the Drive service.

                 val preferences: SharedPreferences = getSharedPreferences(
                     "FlutterSharedPreferences",
                     Context.MODE_PRIVATE
                 )

                 // Don't forget to put the "flutter." prefix!
                 val editor: SharedPreferences.Editor = preferences.edit()
                 // The shared_preferences plugin keeps its values in FlutterSharedPreferences with
                 // this prefix, so Dart can read the email under SIGN_IN_PREFERENCE.
                 editor.putString("flutter.SIGN_IN_PREFERENCE", googleAccount.email)
                 editor.apply()
                 val credential =
                     GoogleAccountCredential.usingOAuth2(this, setOf(DriveScopes.DRIVE_APPDATA,DriveScopes.DRIVE_FILE))
                 // Ties the OAuth2 credential to the account that just signed in.
                 credential.selectedAccount = googleAccount.account
                 try {
                     val googleDriveService = Drive.Builder(
                         AndroidHttp.newCompatibleTransport(),
                         GsonFactory.getDefaultInstance(),
                         credential
                     )
                         .setApplicationName("com.example.guideapp")
                         // Drive's own address unless the drive.rootUrl setting names another server.
                         .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                         .build()

                     // Replaced on every sign-in. The later Drive helpers read this field.
                     restClient = DriveClient(googleDriveService)
                     if (requestCode == restoreRequestCode) {
                         // Restore: look up the backup file on Drive and read it
                         getBackupFileId()
                     } else {
                         // Upload the pending backup as Backup.json
                         uploadBackupJson()
                     }
                 } catch (e: UserRecoverableAuthIOException) {
                     // Relaunches the consent screen with the same request code, so the user's
                     // answer comes back through onActivityResult and the same branch runs again.
                     startActivityForResult(
                         e.intent,
                         requestCode
                     )
                 }
             }
             .addOnFailureListener { e ->
                 Log.e(
                     tag,
                     "Unable to sign in.", e
                 )
                 if (requestCode == restoreRequestCode) {
                     pendingResult?.error("SIGN_IN_FAILED", e.message, null)
                 }
             }
     }

     /**
      * Writes the stored backupData as Backup.json. Nothing happens if restClient is null,
      * failures are only logged, and no one is told about success.
      */
     private fun uploadBackupJson() {
         restClient?.let {
             it.writeFile("Backup.json", backupData)
                 .addOnFailureListener { exception ->
                     Log.e(
                         tag,
                         "Unable to save file via REST.", exception
                     )
                 }
         }
     }

     /**
      * The file id is passed to readDriveFile from inside the success listener. The caller in
      * handleSignInResult ignores the return value.
      */
     private fun getBackupFileId(): String {
     var fileId = "";
         restClient?.let {
             Log.d(tag, "Querying for files.");

             it.getAppDataFolder()
                 .addOnSuccessListener { fileList ->
                     if (fileList.files.isNullOrEmpty()) {
                         pendingResult?.error("NO_BACKUP", "No backup file on Google Drive.", null)
                     } else {
                         fileId = fileList.files[0].id
                         readDriveFile(fileId)
                     }
                 }
                 .addOnFailureListener { exception ->
                     Log.e(
                         tag,
                         "Unable to query files.", exception
                     )
                     pendingResult?.error("QUERY_FAILED", exception.message, null)
                 }
         }
         return fileId
     }

     /**
      * Reads the file as a name and content pair and completes the waiting restore call with the
      * content. Both are logged at verbose level.
      */
     private fun readDriveFile(fileId: String) {
         restClient?.let {
             Log.d(tag, "Reading file $fileId")
             it.readFile(fileId)
                 .addOnSuccessListener { nameAndContent ->
                     val name = nameAndContent.first
                     val content = nameAndContent.second

                     Log.v(tag, name)
                     Log.v(tag, content)

                     pendingResult?.success(content)
                 }
                 .addOnFailureListener { exception ->
                     Log.e(
                         tag,
                         "Couldn't read file.", exception
                     )
                     pendingResult?.error("READ_FAILED", exception.message, null)
                 }
         }
     }

     /**
      * Adds ".png" only if the name contains it nowhere, so "page1" becomes "page1.png" but
      * "a.png.bak" stays as it is. The image is cropped to the top 92% of its height, so a
      * 2000-pixel-high capture is saved 1840 pixels high. getDir("flutter") gives the private
      * app_flutter folder.
      */
     private fun saveHistoryImage(image: Bitmap, fileName: String): Boolean {
         var fileName = fileName
         if (!fileName.contains(".png")) {
             fileName += ".png"
         }
         val path = getDir("flutter", Context.MODE_PRIVATE)
         val imagePath = File(path, "historyImages")
         if (!imagePath.exists()) {
             imagePath.mkdirs()
         }
         val outputStream: FileOutputStream = openHistoryStream(imagePath, fileName)
         try {
             val width = image.getWidth()
             val height = image.getHeight()
             val resizedHeight: Int = (height * 0.92).toInt()
             val resizedImage: Bitmap = Bitmap.createBitmap(image, 0, 0, width, resizedHeight)
             // PNG is lossless, so the quality value 100 has no effect here.
             resizedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
             outputStream.close()

             return true
         } catch (e: IOException) {
             e.printStackTrace()
         }
         return false
     }

     // Keeps at most 15 history images by deleting the oldest before adding a new one.
     private fun openHistoryStream(imagePath: File, fileName: String): FileOutputStream {
         var outputStream: FileOutputStream
         // At 15 or more files, exactly one file is deleted, the oldest. If the new name matches
         // an existing file, that file is overwritten, so 15 files minus one deleted leaves 14
         // after the write.
         if (imagePath.listFiles().size < 15) {
             outputStream = FileOutputStream("${imagePath}/${fileName}")
         } else {
             val files: Array<File> = imagePath.listFiles()
             Arrays.sort(files, FileAgeComparator)
             val fileToBeDeleted = files[0]
             fileToBeDeleted.delete()

             outputStream = FileOutputStream("${imagePath}/${fileName}")
         }
         return outputStream
     }

     /**
      * Matches by substring of the file URI, so the name "1" becomes "1.png" and also matches
      * "11.png". Only the first match in listFiles order is deleted, and the reply is true as soon
      * as a match exists, whatever delete returns.
      */
     private fun removeHistoryImage(fileName: String): Boolean {
         var itemFound = false
         var fileName = fileName
         if (!fileName.contains(".png")) {
             fileName += ".png"
         }
         val path = getDir("flutter", Context.MODE_PRIVATE)
         // No historyImages folder yet, as before the first screenshot, means no match.
         val historyImages = File(path, "historyImages").listFiles() ?: return false
         for (file: File in historyImages) {
             val fileUri = file.toURI().toString()
             if (fileUri.contains(fileName)) {
                 itemFound = true
                 break
             }
         }
         if (itemFound) {
             val arrayOfItemToRemove = arrayListOf<File>()
             for (file: File in historyImages) {
                 val fileUri = file.toURI().toString()
                 if (fileUri.contains(fileName)) {
                     arrayOfItemToRemove.add(file)
                 }
             }
             arrayOfItemToRemove[0].delete()
             return true
         }
         return false
     }

     /**
      * The https check ignores case. Anything else, including http URLs, is treated as a package
      * name, and nothing happens when no launch intent exists for it.
      */
     private fun openUrlOrApp(url: String) {
         if (url.startsWith("https://",true)) {
             startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
         } else {
             val intent = packageManager.getLaunchIntentForPackage(url)
             if (intent != null) {
                 startActivity(intent)
             }
         }
     }

     /**
      * zipName is a full path. The zip is deleted only after a successful unzip, and the reply is
      * the result of that delete, so a successful extraction whose delete fails replies false.
      */
     private fun extractAndDeleteZip(zipName:String,extractTo:String): Boolean {
        val success = ZipHelper.unzipFile(zipName, extractTo)
         if (success) {
             val zipFile = File(zipName)
             return zipFile.delete()
         }
         return false
     }

     private fun extractAssetsZip(zipName:String,extractTo:String): Boolean {
         return ZipHelper.unzipAsset(getApplicationContext(), zipName, extractTo)
     }

     /**
      * getPackageInfo throws NameNotFoundException for a package it cannot find, which becomes
      * false.
      */
     private fun isAppInstalled(packageName: String): Boolean {
         val pm = packageManager
         try {
             pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
             return true
         } catch (e: PackageManager.NameNotFoundException) {
             return false
         }
     }

     /**
      * Joins the lines of backups.json with their line breaks removed. If the file is missing or
      * cannot be read, the string "Nothing" is returned, so Flutter has to tell that sentinel
      * apart from real backup data.
      */
     private fun readBackupFile(): String? {
         val ret = "Nothing"
         var inputStream: InputStream? = null
         try {
             inputStream = this.openFileInput("backups.json")
             if ( inputStream != null ) {
                 val inputStreamReader = InputStreamReader(inputStream)
                 val bufferedReader = BufferedReader(inputStreamReader)
                 var receiveString: String? = ""
                 val stringBuilder = StringBuilder()
                 receiveString = bufferedReader.readLine()
                 while (receiveString != null) {
                     stringBuilder.append(receiveString)
                     receiveString = bufferedReader.readLine()
                 }
                 return  stringBuilder.toString()
             }
         }
         catch (e: FileNotFoundException) {
             Log.e("login activity", "File not found: " + e.toString())
         } catch (e: IOException) {
             Log.e("login activity", "Can not read file: " + e.toString())
         } finally {
             if (inputStream != null) {
                 try {
                     inputStream.close()
                 } catch (e: IOException) {
                     e.printStackTrace()
                 }
             }
         }
         return ret
     }

     private fun readAutoBackup(): String? {
        return readBackupFile()
     }

     /**
      * The write happens under the shared lock and clears the old content first, so a shorter
      * backup leaves no trailing bytes from the previous one. Exceptions propagate, and otherwise
      * the reply is true.
      */
     private fun saveBackupLocally(backup: String): Boolean {
         synchronized(lock) {
             val file = File(filesDir, "backups.json")
             val randomAccessFile =
                 RandomAccessFile(file, "rw")
             // rw for reading and Writing
             // Cut to the new backup's length, written as UTF-8 so no character loses its high byte.
             randomAccessFile.setLength(0)
             randomAccessFile.write(backup.toByteArray(Charsets.UTF_8))
             randomAccessFile.close()
             // Tells the Android backup service that app data changed, so it can schedule a backup
             // pass.
             val backupManager = BackupManager(this);
             backupManager.dataChanged();
         }
         return true
     }

     /**
      * Clears every entry in filesDir, including backups.json from saveBackupLocally, and replies
      * true whatever the outcome.
      */
     private fun deleteAllFiles(): Boolean {
         filesDir.listFiles()?.forEach {
             deleteRecursively(it)
         }
         return true
     }

     /**
      * Deletes children depth-first before the folder itself, because File.delete cannot remove a
      * folder that is not empty. A null listing is skipped, and failed deletions are ignored.
      */
     private fun deleteRecursively(fileOrDirectory: File) {
         if (fileOrDirectory.isDirectory) {
             fileOrDirectory.listFiles()?.forEach {
                 child -> deleteRecursively(child)
             }
         }
         fileOrDirectory.delete()
     }

     /**
      * The default of 0 stands for "absent", so a stored value of 0 reads the same as no value at
      * all.
      */
     private fun hasStoredAppVersion(): Boolean {
         val sharedPref = getSharedPreferences("AppInfo",Context.MODE_PRIVATE)
         val appVersion: Int = sharedPref.getInt("appVersion", 0)
         return appVersion != 0
     }
 }
