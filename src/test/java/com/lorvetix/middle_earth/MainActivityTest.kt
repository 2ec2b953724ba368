/*
 * Sends each channel method through Dart and checks both the reply text and what the app left
 * behind: files, preferences and started intents. JUnit builds a new instance per test, so each
 * test has its own local Drive server, closed after it. Each test also gets a lazily built Dart
 * that signs in as one test account. Replies are compared as the strings Dart.call prints, so
 * true, null and Unit appear as text and maps as JSON.
 */
package com.lorvetix.middle_earth

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DriveServer
import java.io.File

/** Each job through MainActivity and the channel, as the start joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Started and published before dart is first read, so the activity's Drive requests reach this
     * server.
     */
    private val server = DriveServer().also { System.setProperty("drive.rootUrl", it.url) }
    private val dart by lazy { Dart("reader@example.org") }
    private val files by lazy { dart.activity.filesDir }
    /**
     * The folder that screenshots are saved to and pruned from.
     */
    private val history by lazy { File(dart.activity.getDir("flutter", Context.MODE_PRIVATE), "historyImages") }

    @After
    fun stopServer() = server.close()

    /**
     * Gives the first reply line without its prefix, for example "true" or "error NO_BACKUP: …".
     */
    private fun reply(method: String, argument: Any? = null, side: Dart = dart) =
        side.call(method, argument).first { it.startsWith("reply: ") }.removePrefix("reply: ")

    @Test
    fun takeScreenShotSavesTheTopOfTheScreen() {
        assertEquals("true", reply("takeScreenShot", "a"))
        val saved = BitmapFactory.decodeFile(File(history, "a.png").path)
        val screen = dart.activity.resources.displayMetrics
        // The saved image keeps the top 92% of the screen's height at full width. A
        // 2000-pixel-high screen, for example, gives (2000 * 0.92).toInt() = 1840 rows.
        assertEquals((screen.heightPixels * 0.92).toInt(), saved.height)
        assertEquals(screen.widthPixels, saved.width)
    }

    @Test
    fun takeScreenShotDropsTheOldestOfFifteen() {
        history.mkdirs()
        // File i gets the modification time i seconds, so 1.png is the oldest. The contents are
        // empty because only names and times matter.
        for (i in 1..15) File(history, "$i.png").apply { writeText("") }.setLastModified(i * 1000L)
        assertEquals("true", reply("takeScreenShot", "new"))
        // With fifteen already present, adding one drops 1.png and leaves 2 to 15 plus new.png.
        assertEquals((2..15).map { "$it.png" }.toSet() + "new.png", history.list()!!.toSet())
    }

    @Test
    fun removeScreenShotDeletesAMatchOrAnswersFalse() {
        // Before any screenshot exists there is nothing to match.
        assertEquals("false", reply("removeScreenShot", "a"))
        reply("takeScreenShot", "a")
        assertEquals("true", reply("removeScreenShot", "a"))
        assertFalse(File(history, "a.png").exists())
        assertEquals("false", reply("removeScreenShot", "zzz"))
    }

    @Test
    fun extractAssetsZipUnpacksAnAsset() {
        // The bundled guidelines.zip holds guidelines/chapter.zip, which the next test unpacks in
        // turn.
        assertEquals("true", reply("extractAssetsZip", mapOf("name" to "guidelines.zip", "path" to "$files/out")))
        assertTrue(File(files, "out/guidelines/chapter.zip").isFile)
        // A missing asset raises an IOException inside ZipHelper, which becomes false.
        assertEquals("false", reply("extractAssetsZip", mapOf("name" to "missing.zip", "path" to "$files/out")))
    }

    @Test
    fun extractAndDeleteZipUnpacksThenDeletesTheZip() {
        reply("extractAssetsZip", mapOf("name" to "guidelines.zip", "path" to files.path))
        val zip = File(files, "guidelines/chapter.zip")
        assertEquals("true", reply("extractAndDeleteZip", mapOf("zipPath" to zip.path, "extractionPath" to "$files/x")))
        assertEquals("Chapter two\n", File(files, "x/chapter/two.txt").readText())
        assertTrue(File(files, "x/chapter/one.txt").isFile)
        assertFalse(zip.exists())
        // The zip was deleted by the first call, so a second call fails to open it.
        assertEquals("false", reply("extractAndDeleteZip", mapOf("zipPath" to zip.path, "extractionPath" to "$files/x")))
        val notZip = File(files, "notes.txt").apply { writeText("not a zip") }
        // A file that is not a zip yields no entries, which counts as failure. The file is left in
        // place, so deletion happens only after a successful unpack.
        assertEquals("false", reply("extractAndDeleteZip", mapOf("zipPath" to notZip.path, "extractionPath" to "$files/y")))
        assertTrue(notZip.exists())
    }

    @Test
    fun cleanUpDeletedGuidelineDeletesAFolderAndAllItHolds() {
        File(files, "guide/pages").mkdirs()
        File(files, "guide/pages/one.txt").writeText("1")
        // The handler answers with Kotlin's Unit, which Dart.call prints as "Unit". name is a full
        // path, not a bare name.
        assertEquals("Unit", reply("cleanUpDeletedGuideline", mapOf("name" to "$files/guide")))
        assertFalse(File(files, "guide").exists())
    }

    @Test
    fun isChangingFromOldModularBuildReadsTheStoredVersion() {
        assertEquals("false", reply("isChangingFromOldModularBuild"))
        // commit writes synchronously, so the next call already sees version 3. With no value
        // stored, the answer is false.
        dart.activity.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit().putInt("appVersion", 3).commit()
        assertEquals("true", reply("isChangingFromOldModularBuild"))
    }

    @Test
    fun getNotesAndBookmarksToRestoreGivesEveryOldRow() {
        // The first read creates the empty tables through onCreate.
        assertEquals("""{"notes":[],"bookmarks":[]}""", reply("getNotesAndBookmarksToRestore"))
        NotesDbHelper(dart.activity).writableDatabase.use { db ->
            db.insert("notes", null, ContentValues().apply { put("text", "Rivendell") })
            db.insert("bookmarks", null, ContentValues().apply { put("title", "Moria") })
        }
        // The ids are strings because readRows reads every column as text.
        assertEquals("""{"notes":[{"id":"1","text":"Rivendell"}],"bookmarks":[{"id":"1","title":"Moria"}]}""",
            reply("getNotesAndBookmarksToRestore"))
    }

    @Test
    fun deleteModularResourcesEmptiesTheFilesFolder() {
        File(files, "modules/a").mkdirs()
        File(files, "b.txt").writeText("b")
        assertEquals("true", reply("deleteModularResources"))
        // The files folder itself remains, but it is emptied.
        assertEquals(0, files.list()!!.size)
    }

    @Test
    fun uploadBackupToGoogleDriveSignsInAndUploads() {
        // The sign-in runs inside this call and Dart answers it with the test account. The stored
        // email and the later read show that the upload went through.
        assertEquals("false", reply("uploadBackupToGoogleDrive", mapOf("data" to """{"v":1}""")))
        val preferences = dart.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("reader@example.org", preferences.getString("flutter.SIGN_IN_PREFERENCE", null))
        assertEquals("""{"v":1}""", reply("getBackupFromGoogleDrive"))
    }

    @Test
    fun getBackupFromGoogleDriveGivesTheNewestBackup() {
        // Before any upload, the app-data folder lists nothing and the app answers with this
        // error.
        assertEquals("error NO_BACKUP: No backup file on Google Drive.", reply("getBackupFromGoogleDrive"))
        reply("uploadBackupToGoogleDrive", mapOf("data" to """{"v":1}"""))
        reply("uploadBackupToGoogleDrive", mapOf("data" to """{"v":2}"""))
        // The listing is requested newest first, so the second upload wins.
        assertEquals("""{"v":2}""", reply("getBackupFromGoogleDrive"))
    }

    @Test
    fun withoutAnAccountNothingIsUploadedAndTheRestoreFails() {
        val noAccount = Dart(null)
        // Dart(null) answers the sign-in without an email, so it fails. The message may come back
        // as the reply or as a log line, and either counts.
        assertTrue(noAccount.call("uploadBackupToGoogleDrive", mapOf("data" to "{}")).any { it.contains("Unable to sign in.") })
        assertTrue(reply("getBackupFromGoogleDrive", side = noAccount).startsWith("error SIGN_IN_FAILED"))
    }

    @Test
    fun jumpToExternalAppOpensAUrlOrAnInstalledApp() {
        val url = dart.call("jumpToExternalApp", mapOf("identifier" to "Https://example.org"))
        // The identifier is used as given, capital H included.
        assertTrue(url.any { it.startsWith("started: Intent { act=android.intent.action.VIEW dat=Https://example.org") })
        val app = dart.call("jumpToExternalApp", mapOf("identifier" to "com.lorvetix.middle_earth"))
        // Robolectric's package manager knows the app's own package, whose launch intent resolves
        // to MainActivity.
        assertTrue(app.any { it.contains("cmp=com.lorvetix.middle_earth/.MainActivity") })
        // An unknown package starts nothing.
        assertTrue(dart.call("jumpToExternalApp", mapOf("identifier" to "com.nothing.here")).none { it.startsWith("started") })
    }

    @Test
    fun restoreDataFromAutoBackupWithoutABackupAnswersNothing() {
        assertEquals("Nothing", reply("restoreDataFromAutoBackup"))
    }

    @Test
    fun autoBackupIsRestoredExactly() {
        assertEquals("true", reply("autoBackup", mapOf("data" to """{"notes":[1,2,3]}""")))
        // The second backup replaces the first, and the non-ASCII é must come back unchanged.
        assertEquals("true", reply("autoBackup", mapOf("data" to """{"n":"café"}""")))
        assertEquals("""{"n":"café"}""", reply("restoreDataFromAutoBackup"))
    }

    @Test
    fun checkAppInstalledOrNot() {
        assertEquals("true", reply("checkAppInstalledOrNot", mapOf("identifier" to "com.lorvetix.middle_earth")))
        assertEquals("false", reply("checkAppInstalledOrNot", mapOf("identifier" to "com.nothing.here")))
    }

    @Test
    fun shareTweetWithoutTwitterShowsADialog() {
        val lines = dart.call("shareTweet", mapOf("msg" to "hi ", "url" to "https://example.org"))
        // The reply comes first, as success(null), followed by the dialog's title.
        assertEquals(listOf("reply: null", "dialog: Twitter app is not installed"), lines)
    }

    @Test
    fun shareTweetOpensTwitterComposer() {
        val composer = ComponentName("com.twitter.android", "com.twitter.android.ShareActivity")
        val packages = shadowOf(dart.activity.packageManager)
        // Registers an activity under the Twitter package that accepts text/plain shares, so the
        // app's check finds Twitter installed.
        packages.addActivityIfNotPresent(composer)
        packages.addIntentFilterForActivity(composer, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
        })
        val lines = dart.call("shareTweet", mapOf("msg" to "hi ", "url" to "https://example.org"))
        // The share goes to the composer activity, not to the ShareActivity registered above.
        assertTrue(lines.any { it.contains("cmp=com.twitter.android/com.twitter.composer.ComposerActivity") })
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        assertEquals("notImplemented", reply("noSuchMethod"))
    }
}
