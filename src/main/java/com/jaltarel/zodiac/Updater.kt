/*
 * Checks a GitHub-style releases endpoint for a newer numbered release, downloads the matching APK
 * into the app cache and hands it to the platform PackageInstaller. check does the network request
 * on a worker thread and posts every dialog to the main thread through ui; on confirmation it
 * calls download, which streams the file behind a progress bar, then stores it in pendingApk and
 * calls install. install may stop to ask for the install-apps permission and leave pendingApk set
 * for a later call. The committed session reports back through a PendingIntent to MainActivity
 * with ACTION_INSTALL_STATUS, which must then be handed to onInstallStatus.
 */
package com.jaltarel.zodiac

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Built-in updater: asks the GitHub repository for the newest release. If it is
 * newer than this build, offers to download the APK and starts the standard
 * Android installer.
 *
 * Plain HTTPS calls to the GitHub API plus the platform's PackageInstaller.
 * For private repositories an access token is needed.
 */
class Updater(private val activity: Activity, private val versionCode: Int) {

    /**
     * Main-thread handler: check and download work on background threads, so every dialog and view
     * change goes through here.
     */
    private val ui = Handler(Looper.getMainLooper())
    /** The releases API's root; the system property updater.api points it elsewhere. */
    private val apiRoot = System.getProperty("updater.api", "https://api.github.com").trimEnd('/')
    /**
     * Read by open on every request; an empty token means no Authorization header is sent.
     */
    private var token = ""
    /**
     * Set on the main thread after a complete download, and cleared when a session is started or
     * the permission dialog is cancelled.
     */
    private var pendingApk: File? = null

    /**
     * Opens a connection and follows up to 5 redirects by hand, so the token
     * is only sent to the API's host.
     */
    private fun open(url: String, accept: String): HttpURLConnection {
        // Six passes give the first request plus up to five followed redirects; a sixth redirect
        // answer falls through to the throw.
        var u = URL(url)
        repeat(6) {
            val c = u.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", accept)
            c.setRequestProperty("User-Agent", "DonnieHoroscope/$versionCode")
            // The token goes only to the API's host, so a redirect to a download host never
            // receives the Authorization header.
            if (token.isNotEmpty() && u.host == URL(apiRoot).host) {
                c.setRequestProperty("Authorization", "Bearer $token")
            }
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            // Any status outside 301..308, errors included, is returned still connected, so the
            // caller reads or disconnects it.
            if (c.responseCode !in 301..308) return c
            // Location is resolved against the current URL, so relative redirects work, and the
            // next pass rechecks the host before adding the token.
            u = URL(u, c.getHeaderField("Location"))
            c.disconnect()
        }
        throw Exception("too many redirects")
    }

    /**
     * Posts to the main thread, so it may be called from worker threads.
     */
    private fun message(title: String, text: String) = ui.post {
        AlertDialog.Builder(activity).setTitle(title).setMessage(text)
            .setPositiveButton("OK", null).show()
    }

    // ---- check -------------------------------------------------------------

    fun check(repo: String, token: String) {
        // Stored before open runs, because open reads the field, not this parameter.
        this.token = token
        val apiUrl = "$apiRoot/repos/$repo/releases/latest"
        // Shown directly rather than posted, so check must be called on the main thread.
        val waiting = AlertDialog.Builder(activity).setTitle("Donnie Horoscope")
            .setMessage("Version $versionCode\n\nChecking for updates ...")
            .setCancelable(false).show()

        thread {
            try {
                val conn = open(apiUrl, "application/vnd.github+json")
                val code = conn.responseCode
                // Only a 200 answer's body is read (and closed once read); any other closes here.
                if (code != 200) conn.disconnect()
                ui.post { waiting.dismiss() }
                when (code) {
                    // A 404 is reported as "latest version"; the hint about a token appears only
                    // when none was given.
                    404 -> message(
                        "Donnie Horoscope",
                        "Version $versionCode\n\nYou have the latest version." +
                            if (token.isEmpty())
                                "\n(No updates published yet, or the repository is private and needs an access token: More → Updates, or SETTINGS in the classic look.)"
                            else "\n(No updates published yet.)"
                    )
                    401, 403 -> message(
                        "Update check failed",
                        "GitHub refused the access token (HTTP $code).\n" +
                            "Check the token (More → Updates, or SETTINGS in the classic look): it needs read access to\n$repo"
                    )
                    200 -> {
                        val release = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                        // "v42" and "42" both give 42; a tag such as "v1.2" or an empty one gives
                        // null and the unexpected-tag message.
                        val remote = release.optString("tag_name").removePrefix("v").toIntOrNull()
                        if (remote == null) {
                            message("Update check", "Unexpected release tag \"${release.optString("tag_name")}\".")
                            return@thread
                        }
                        // A remote version equal to or older than this build counts as up to date.
                        if (remote <= versionCode) {
                            message("Donnie Horoscope", "Version $versionCode\n\nYou have the latest version.")
                            return@thread
                        }
                        val assets = release.optJSONArray("assets")
                        var downloadUrl: String? = null
                        var apiAssetUrl: String? = null
                        var apkSize = -1L
                        // Only an asset named exactly for the remote version matches, e.g.
                        // "DonnieHoroscope-v42.apk" for 42; if several match, the last wins. A
                        // missing size leaves -1, which later turns off the size check.
                        if (assets != null) for (i in 0 until assets.length()) {
                            val a = assets.getJSONObject(i)
                            if (a.optString("name") == "DonnieHoroscope-v$remote.apk") {
                                downloadUrl = a.optString("browser_download_url")
                                apkSize = a.optLong("size", -1)
                                // Private repos: path that authenticates itself via token header.
                                apiAssetUrl = a.optString("url")
                            }
                        }
                        // Stays null only when no asset name matched.
                        if (downloadUrl == null) {
                            message("Update check", "Version $remote is published, but its APK is missing.")
                            return@thread
                        }
                        ui.post {
                            AlertDialog.Builder(activity).setTitle("Update available")
                                .setMessage(
                                    "You have version $versionCode.\n" +
                                        "Version $remote is available. Download and install it?"
                                )
                                .setPositiveButton("Download") { _, _ ->
                                    // With a token, use the API asset URL instead of the browser URL.
                                    val url = if (token.isNotEmpty() && apiAssetUrl != null) apiAssetUrl!! else downloadUrl!!
                                    // download asks for application/octet-stream, which the asset
                                    // API URL needs in order to answer with the file instead of
                                    // JSON; open then drops the token on the redirect to the file
                                    // host.
                                    download(remote, url, apkSize)
                                }
                                .setNegativeButton("Not now", null)
                                .show()
                        }
                    }
                    else -> message(
                        "Update check failed",
                        "The update server answered with HTTP $code.\nPlease try again later."
                    )
                }
            } catch (e: Exception) {
                // Also dismissed here because the exception may come before the dismiss in the try
                // block.
                ui.post { waiting.dismiss() }
                message(
                    "Update check failed",
                    "Could not reach the update server.\nPlease check the internet connection.\n\n(${e.javaClass.simpleName}: ${e.message})"
                )
            }
        }
    }

    // ---- download ----------------------------------------------------------

    private fun download(version: Int, url: String, expectedSize: Long) {
        // Progress runs 0..100 as a percentage of the expected size.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val status = TextView(activity).apply { text = "Downloading version $version ..." }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
            addView(status); addView(bar)
        }
        val dialog = AlertDialog.Builder(activity).setTitle("Donnie Horoscope")
            .setView(box).setCancelable(false).show()

        thread {
            try {
                // Download to the cache dir, not external storage (no permission needed).
                val out = File(activity.cacheDir, "update/DonnieHoroscope-v$version.apk")
                out.parentFile?.mkdirs()
                // Removes any earlier file of the same name before writing.
                out.delete()

                val conn = open(url, "application/octet-stream")
                val code = conn.responseCode
                // Checked after redirects are followed, so only the final answer counts.
                if (code != 200) { conn.disconnect(); throw Exception("HTTP $code") }
                // The asset size from the release wins; otherwise Content-Length, which is -1 when
                // unknown, and then the bar never moves.
                val total = expectedSize.takeIf { it > 0 } ?: conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            // Posted once per buffer read; e.g. 3 MiB done of 12 MiB gives
                            // 3·100/12 = 25.
                            if (total > 0) ui.post { bar.progress = (done * 100 / total).toInt() }
                        }
                    }
                }
                // Only checked when the release gave a size; a short or long file fails the
                // download and is never installed.
                if (expectedSize > 0 && out.length() != expectedSize)
                    throw Exception("size mismatch (${out.length()} of $expectedSize bytes)")
                // pendingApk is set on the main thread, the same thread that install and the
                // permission dialog use.
                ui.post {
                    dialog.dismiss()
                    pendingApk = out
                    install()
                }
            } catch (e: Exception) {
                ui.post { dialog.dismiss() }
                message("Download failed", "The update could not be downloaded.\n(${e.message})")
            }
        }
    }

    // ---- install -----------------------------------------------------------

    fun install() {
        // With nothing pending a call does nothing, so install can be called again without effect.
        val apk = pendingApk ?: return
        // From API 26 the app needs the per-app install permission; returning here keeps
        // pendingApk so a later install call can continue after the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("To install updates, allow Donnie Horoscope to install apps.\nThen come back here.")
                .setPositiveButton("Open settings") { _, _ ->
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                    )
                }
                .setNegativeButton("Cancel") { _, _ -> pendingApk = null }
                .show()
            return
        }
        // Cleared before the session starts, so repeated calls never install the same file twice.
        pendingApk = null
        try {
            val installer = activity.packageManager.packageInstaller
            installer.openSession(
                installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                )
            ).use { session ->
                // A failed write or commit abandons the session, so the installer drops its data.
                try {
                    // The declared length is the file size, and the session rejects writes beyond
                    // it.
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    // The installer reports status by launching MainActivity with this action.
                    val intent = Intent(activity, MainActivity::class.java).setAction(ACTION_INSTALL_STATUS)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        // On API 31+ the PendingIntent must be mutable so the installer can add
                        // its status extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val pi = PendingIntent.getActivity(activity, 1, intent, flags)
                    session.commit(pi.intentSender)
                } catch (e: Exception) {
                    session.abandon()
                    throw e
                }
            }
        } catch (e: Exception) {
            // An exception without a message shows the text "null".
            message("Install failed", e.message.toString())
        }
    }

    fun onInstallStatus(intent: Intent) {
        // A missing status extra gives -999, which falls to the failure branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    // Any URI grant flags are stripped before the system intent is launched from
                    // this app.
                    it.removeFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    )
                    // The confirmation screen belongs to the system installer, never to this app.
                    val target = it.resolveActivity(activity.packageManager)
                    // Launched only when the intent resolves to another package; otherwise nothing
                    // happens.
                    if (target != null && target.packageName != activity.packageName) {
                        it.component = target
                        activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            // On success there is nothing to show here.
            PackageInstaller.STATUS_SUCCESS -> { }
            else -> message(
                "Install failed",
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Unknown error"
            )
        }
    }

    /**
     * Action that install puts on the status intent; MainActivity must match it to route the
     * result to onInstallStatus.
     */
    companion object { const val ACTION_INSTALL_STATUS = "com.jaltarel.zodiac.INSTALL_STATUS" }
}
