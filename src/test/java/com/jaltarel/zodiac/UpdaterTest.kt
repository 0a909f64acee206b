/*
 * Tests the update check against Releases, a local server that serves tag folders made under a
 * temporary directory. check points the updater at that server through the updater.api property,
 * starts the activity, and presses Check on the More page with a repository and a token. Results
 * arrive off the main thread, so await polls the main looper until the expected dialog or install
 * session shows up. The tests cover the download, the installer session, the unknown-sources
 * permission detour, and the install status intents that come back through the activity.
 */
package com.jaltarel.zodiac

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.jaltarel.zodiac.Host.click
import com.jaltarel.zodiac.Host.edit
import com.jaltarel.zodiac.stubs.Releases
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Kept so stop can close the server after each test. It is null when a test never calls check.
     */
    private var server: Releases? = null
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()
    /**
     * Holds 100,000 bytes whose pattern repeats every 251 bytes, so a truncated or shifted
     * download does not compare equal.
     */
    private val apk = ByteArray(100_000) { (it % 251).toByte() }

    @After fun stop() { server?.close() }

    /**
     * Lays out tmp/owner/app/<tag>/ with the given files, matching the owner/app repository typed
     * in check.
     */
    private fun release(tag: String, vararg files: Pair<String, ByteArray>) =
        File(tmp.root, "owner/app/$tag").apply { mkdirs() }.also { d -> for ((n, b) in files) File(d, n).writeBytes(b) }

    /**
     * serverToken is what the server accepts and token is what gets typed. canInstall sets whether
     * the package manager allows install requests, and is applied before Check is pressed.
     */
    private fun check(token: String = "", serverToken: String = "", canInstall: Boolean = true) {
        server = Releases(tmp.root, serverToken).also { System.setProperty("updater.api", it.url) }
        ctl = Host.start("night")
        shadowOf(a.packageManager).setCanRequestPackageInstalls(canInstall)
        val root = Host.modern(a).root
        click(root, "More")
        edit(root, "Repository").setText("owner/app"); edit(root, "Access token").setText(token)
        click(root, "Check")
    }

    /**
     * Idles the main looper and checks up to 500 times with 20 ms sleeps, about 10 seconds in all,
     * so work on other threads can finish. On timeout it fails the test naming what was awaited.
     */
    private fun await(what: String, ok: () -> Boolean) {
        repeat(500) { Host.idle(); if (ok()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    private fun dialog(title: String): AlertDialog {
        // Only a showing dialog with exactly this title counts, so an earlier dialog left on
        // screen does not end the wait.
        await(title) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title && it.isShowing } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun message(title: String) = shadowOf(dialog(title)).message.toString()

    private fun latest(): String {
        // The answer is recognised by the word latest in its message rather than by a title.
        await("the answer") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && "latest" in shadowOf(it).message } == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test fun aNewerReleaseIsDownloadedAndCommitted() {
        // v167 is one above the app's own version, which theSameVersionIsTheLatest shows to be
        // 166.
        release("v167", "DonnieHoroscope-v167.apk" to apk)
        check()
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the session") { a.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // The APK is downloaded to cache/update under its asset name before the session is
        // written.
        assertArrayEquals(apk, File(a.cacheDir, "update/DonnieHoroscope-v167.apk").readBytes())
        val id = a.packageManager.packageInstaller.allSessions.single().sessionId
        // Once the shadow installer reports success, the status comes back as an activity start
        // with ACTION_INSTALL_STATUS, and the typed repository is kept as a setting.
        shadowOf(a.packageManager.packageInstaller).setSessionSucceeds(id)
        Host.idle()
        assertEquals(Updater.ACTION_INSTALL_STATUS, shadowOf(a).nextStartedActivity.action)
        assertEquals("owner/app", a.setting(ModernUi.KEY_REPO))
    }

    @Test fun theSameVersionIsTheLatest() {
        release("v166", "DonnieHoroscope-v166.apk" to apk)
        check()
        assertEquals("Version 166\n\nYou have the latest version.", latest())
    }

    @Test fun noRelease() {
        check()
        assertTrue(latest().contains("No updates published yet, or the repository is private"))
    }

    @Test fun aRefusedToken() {
        release("v167", "DonnieHoroscope-v167.apk" to apk)
        // The typed token differs from the one the server accepts, so the server answers 401 and
        // the failure dialog reports it.
        check(token = "wrong", serverToken = "s3cret")
        assertTrue(message("Update check failed").startsWith("GitHub refused the access token (HTTP 401)"))
    }

    @Test fun anUnexpectedTag() {
        // A tag that is not v followed by a whole number is rejected, with the tag quoted in the
        // message.
        release("v1.2", "DonnieHoroscope-v1.2.apk" to apk)
        check()
        assertEquals("Unexpected release tag \"v1.2\".", message("Update check"))
    }

    @Test fun aReleaseWithoutItsApk() {
        release("v170", "notes.txt" to ByteArray(3))
        check(token = "s3cret", serverToken = "s3cret")
        assertEquals("Version 170 is published, but its APK is missing.", message("Update check"))
    }

    @Test fun installingUnknownAppsNotAllowedYet() {
        release("v167", "DonnieHoroscope-v167.apk" to apk)
        // With installs not permitted, accepting the update leads to the Permission needed dialog
        // and then the system settings screen. Once permission is granted, pause and resume go on
        // to create exactly one session.
        check(canInstall = false)
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog("Permission needed").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        ctl.pause().resume(); Host.idle()
        assertEquals(1, a.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun aFailedWriteAbandonsTheSession() {
        release("v167", "DonnieHoroscope-v167.apk" to apk)
        check(canInstall = false)
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog("Permission needed").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        // Deleting the download before resuming makes writing the session fail. The session must
        // then be abandoned, leaving none.
        File(a.cacheDir, "update/DonnieHoroscope-v167.apk").delete()     // the cache was cleared meanwhile
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        ctl.pause().resume()
        dialog("Install failed")
        assertEquals(0, a.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun theInstallersStatusComesBackThroughTheActivity() {
        ctl = Host.start("night")
        fun status(s: Int) = Intent(a, MainActivity::class.java).setAction(Updater.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, s)
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // A success status shows no new dialog.
        ctl.newIntent(status(PackageInstaller.STATUS_SUCCESS)); Host.idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === before)
        ctl.newIntent(status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"))
        assertEquals("disk full", message("Install failed"))
        // Registering a resolver for the confirm action lets the intent carried by the
        // pending-user-action status be started, and the started component is the one registered
        // here.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        shadowOf(a.packageManager).addResolveInfoForIntent(confirm, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.packageinstaller"; name = "Confirm" }
        })
        ctl.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)); Host.idle()
        assertEquals("com.android.packageinstaller", shadowOf(a).nextStartedActivity.component!!.packageName)
    }
}
