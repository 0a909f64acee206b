package com.jaltarel.zodiac

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import com.jaltarel.zodiac.engine.ChartZip
import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.modern.Atlas
import com.jaltarel.zodiac.modern.Theme
import com.jaltarel.zodiac.ui.App
import com.jaltarel.zodiac.ui.Assets
import com.jaltarel.zodiac.ui.BitmapFont
import com.jaltarel.zodiac.ui.Lsb
import com.jaltarel.zodiac.ui.Platform
import com.jaltarel.zodiac.ui.Rsi
import com.jaltarel.zodiac.ui.Tab
import java.io.File

class MainActivity : Activity(), Platform {
    // Modern-mode PDF export defers its save to the Android file picker:
    // the rendered PDF is cached and written out only to the Uri the user chooses.
    private var modern: ModernUi? = null
    private var pdfFile: File? = null
    // The app-private chart folder, created on demand.
    private val privateDir: File by lazy {
        (getExternalFilesDir("horoscopes") ?: File(filesDir, "horoscopes")).apply { mkdirs() }
    }
    // The chart folder in the public Documents directory.
    private fun sharedDir(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        CHART_FOLDER
    )
    /**
     * API 30+ needs "All files access"; older versions need WRITE_EXTERNAL_STORAGE.
     */
    fun sharedAllowed(): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED

    // Where charts are actually read and written. Falls back to privateDir while
    // file access has not been granted.
    private fun horDir(): File =
        if (sharedAllowed()) sharedDir().apply { mkdirs() } else privateDir
    fun chartFolderText(): String = if (sharedAllowed())
        "Documents/$CHART_FOLDER" else "the app's own storage (allow file access to use Documents/$CHART_FOLDER)"

    private fun askForSharedFolder() {
        // The flag is set before the dialog is shown, so the question comes at most once, whatever
        // the answer.
        if (sharedAllowed() || setting("storage.asked") == "1") return
        setSetting("storage.asked", "1")
        dlg()
            .setTitle("Chart folder")
            .setMessage(
                "Star Dial can keep your charts in Documents/$CHART_FOLDER. " +
                        "There they stay when the app is reinstalled, you can see them in a file " +
                        "manager, and .HOR files you copy into that folder appear in the app.\n\n" +
                        "Android asks for \"All files access\" for this. The app only uses that one folder."
            )
            .setPositiveButton("Allow") { _, _ -> requestShared() }
            .setNegativeButton("Not now", null).show()
            .also { modern?.style(it) }
    }

    fun requestShared() {
        if (Build.VERSION.SDK_INT >= 30) {
            // Some devices lack the per-package settings screen. The fallback opens the general
            // all-files-access list.
            runCatching {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")
                ))
            }.onFailure {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whatever the request code. migrateCharts returns at once if access is still
        // missing.
        migrateCharts()
    }

    // Charts left in the app-private folder are moved to Documents. A file is
    // removed from the old place only after the new copy was read back and
    // matches byte for byte.
    private fun migrateCharts() {
        if (!sharedAllowed()) return
        // Null when the folder cannot be listed; then nothing is moved.
        val src = privateDir.listFiles()
            ?.filter { it.isFile && it.name.uppercase(java.util.Locale.ROOT).endsWith(".HOR") }
            ?: return
        if (src.isEmpty()) return
        val dst = sharedDir().apply { mkdirs() }
        var moved = 0
        var failed = 0
        for (f in src) runCatching {
            val bytes = f.readBytes()
            // The target listing is read again for each file, because earlier files in this loop
            // add names to it.
            val taken = dst.listFiles()?.map { it.name.uppercase(java.util.Locale.ROOT) }?.toSet().orEmpty()
            // An identical chart is already there: just drop the old copy.
            val sameThere = dst.listFiles()?.firstOrNull { it.name.equals(f.name, true) }
            // An identical chart under the same name counts as moved, and only the private copy is
            // deleted.
            if (sameThere != null && sameThere.readBytes().contentEquals(bytes)) {
                f.delete(); moved++; return@runCatching
            }
            // Names are upper-cased, and a different chart with the same name gets a free name, so
            // nothing in Documents is overwritten.
            val name = ChartZip.freeName(f.name.uppercase(java.util.Locale.ROOT), taken)
            val out = File(dst, name)
            out.writeBytes(bytes)
            // The private copy is deleted only if the read-back matches, so a short or failed
            // write leaves the original in place.
            if (out.readBytes().contentEquals(bytes)) { f.delete(); moved++ } else failed++
        }.onFailure { failed++ }
        toast("Moved $moved chart(s) to Documents/$CHART_FOLDER" +
                if (failed > 0) ", $failed left in place" else "")
        // Refresh the chart list.
        modern?.show(ModernUi.Page.CHARTS)
    }

    /**
     * Opened on first use, the first location pick.
     */
    private val atlas by lazy {
        Atlas(assets.open("atlas/cities.tsv"), assets.open("atlas/countries.bin"))
    }

    override val versionCode by lazy {
        val p = packageManager.getPackageInfo(packageName, 0)
        // Only the low 32 bits of longVersionCode are kept.
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode.toInt() else p.versionCode
    }
    // Package installer integration.
    lateinit var updater: Updater
    private val settings by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    private lateinit var view: ScreenView
    private lateinit var frame: FrameLayout
    private var app: App? = null
    private var picker: MapPicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        updater = Updater(this, versionCode)
        // Skins: "classic", or the modern "day" / "night".
        val skin = setting(KEY_SKIN) ?: "night"
        if (skin == "classic") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            window.setSoftInputMode(
                if (Build.VERSION.SDK_INT >= 30) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            )
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= 28) {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            val assets = Assets(
                BitmapFont(asset("fonts/ibm8x14.bin"), 14),
                BitmapFont(asset("fonts/ibm8x8.bin"), 8),
                BitmapFont(asset("fonts/zodiac8x8.bin"), 8, 32),
                BitmapFont(asset("fonts/small6.bin"), 6, 32),
                BitmapFont(asset("fonts/big14.bin"), 14, 32),
                Rsi.parse(asset("icons.rsi")),
            )
            view = ScreenView(this)
            app = App(assets, Lsb(asset("screens.lsb")), this).also { view.app = it }
            setRoot(view)
            // Must follow the App construction; restoreState does nothing while app is null. The
            // modern skin restores inside startModern instead.
            restoreState()
            handleIntent(intent)
            // Posted so the dialog appears once the activity is on screen.
            frame.post { askForSharedFolder() }
        } else {
            startModern(if (skin == "day") Theme.DAY else Theme.NIGHT)
            handleIntent(intent)
            frame.post { askForSharedFolder() } // after the activity is on screen
        }
    }

    private fun asset(name: String): ByteArray = assets.open(name).use { it.readBytes() }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars reappear when focus is lost, for example behind a dialog. Immersive mode is applied
        // again each time, and only in the classic skin.
        if (hasFocus && app != null) immersive()
    }

    private fun immersive() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else @Suppress("DEPRECATION") run {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    override fun onResume() {
        super.onResume()
        updater.install()
        // Picks up file access granted in system settings while the app was paused.
        migrateCharts()
    }

    override fun onPause() {
        super.onPause()
        // Saved on every pause so the chart survives recreate() and process death.
        saveState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // Open-in/share of a chart file: a single VIEW or SEND delivery.
    private fun handleIntent(i: Intent?) {
        // Installer status delivered back to this activity.
        if (i?.action == Updater.ACTION_INSTALL_STATUS) updater.onInstallStatus(i)
        val uri = when (i?.action) {
            Intent.ACTION_VIEW -> i?.data
            Intent.ACTION_SEND -> i?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        } ?: return
        // Clearing the action keeps recreate() from importing the same file again, because the
        // activity keeps this intent.
        i?.action = null
        // Posted so the import, and any dialog it opens, runs after the content view is attached.
        frame.post { importUris(listOf(uri)) }
    }

    private var importDone: (() -> Unit)? = null

    // ---- the modern skin -----------------------------------------------
    private fun startModern(theme: Theme) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Solid theme-coloured system bars, with light-bar icons on the day theme.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.statusBarColor = theme.bg
        window.navigationBarColor = theme.surface
        @Suppress("DEPRECATION")
        if (theme == Theme.DAY) window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            (if (Build.VERSION.SDK_INT >= 26) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0))
        val ui = ModernUi(this, theme).also { modern = it }
        setRoot(ui.root)
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true)
            window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        }
        val sp = getSharedPreferences("state", MODE_PRIVATE)
        // ISO-8859-1 maps every byte 0..255 to one char and back unchanged, so binary .HOR bytes
        // survive a round trip through a String preference.
        val hor = sp.getString("hor", null)?.toByteArray(Charsets.ISO_8859_1)?.let {
            runCatching { Horoscope.fromHor(it) }.getOrNull()
        }
        ui.restore(hor, sp.getString("houses", null), sp.getString("page", null))
    }

    // ---- state persistence (our own keys; the chart *list* is files, never here) ----
    fun saveState() {
        val e = getSharedPreferences("state", MODE_PRIVATE).edit()
        // The classic session wins if both exist. Only one of them exists per start.
        val hor = app?.horoscope ?: modern?.horoscope
        // Stored as ISO-8859-1 so restore can turn the chars back into the same bytes.
        if (hor != null) e.putString("hor", String(hor.toHor(), Charsets.ISO_8859_1))
        // Classic first, then modern, then "Placidus".
        e.putString("houses", app?.main?.houseSystemName ?: modern?.houseSystem ?: "Placidus")
        app?.let { e.putString("tab", it.main.tab.name) }
        modern?.let { e.putString("page", it.currentPage) }
        e.apply()
    }

    private fun restoreState() {
        val a = app ?: return
        val sp = getSharedPreferences("state", MODE_PRIVATE)
        sp.getString("houses", null)?.let { a.main.houseSystemName = it }
        // An unknown stored tab name is ignored.
        sp.getString("tab", null)?.let { runCatching { a.main.tab = Tab.valueOf(it) } }
        sp.getString("hor", null)?.let {
            runCatching { a.setHoroscope(Horoscope.fromHor(it.toByteArray(Charsets.ISO_8859_1))) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // An open map picker takes the back press before either skin.
        picker?.let { frame.removeView(it); picker = null; if (app != null) redraw(); return }
        // Each skin gets the back press first.
        if (app?.back() == true) return
        if (modern?.back() == true) return
        // Back never ends the app from classic. It switches to the modern night skin, which asks
        // before finishing.
        if (app != null) {
            switchSkin("night")
            return
        }
        // The exit question is reached only in the modern skin, when nothing else took the back
        // press.
        dlg()
            .setMessage("End Star Dial?")
            .setPositiveButton("END") { _, _ -> finish() }
            .setNegativeButton("CONTINUE", null).show()
    }

    override fun showKeyboard(show: Boolean) {
        if (app != null) view.showKeyboard(show)
    }

    override fun exit() {
        saveState()
        finish()
    }

    override fun redraw() {
        if (app != null) view.redraw()
    }

    /**
     * Recreate into another skin: "classic" or a modern "day"/"night".
     * The session is saved first and restored on the next start.
     * "modern" picks the last modern look (or night).
     */
    override fun switchSkin(skin: String) {
        saveState()
        // "modern" resolves to the last stored modern look, or "night" if none is stored.
        val s = if (skin == "modern") setting(KEY_MODERN) ?: "night" else skin
        // KEY_MODERN only ever holds "day" or "night".
        if (s != "classic") setSetting(KEY_MODERN, s) // remember the last modern look
        setSetting(KEY_SKIN, s)
        recreate() // onCreate applies the skin choice
    }

    private fun setRoot(v: View) {
        // A new frame is made on every call, and later post() calls and picker views use this one.
        frame = FrameLayout(this)
        frame.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(frame)
    }

    override fun pickLocation(date: String, time: String, done: (Atlas.Picked) -> Unit) {
        // Only one picker at a time; a second request is ignored.
        if (picker != null) return
        // The classic skin always gets the night picker. The modern skin follows its last look.
        val theme = if (app == null && setting(KEY_MODERN) == "day") Theme.DAY else Theme.NIGHT
        if (app != null) view.showKeyboard(false)
        picker = MapPicker(this, atlas, theme, date, time,
            {
                picker?.let { frame.removeView(it) }
                picker = null
                if (app != null) redraw() // classic layer repaint
            },
            done,
        ).also {
            // Keep the search field above the classic-mode keyboard: re-apply the
            // keyboard inset as bottom padding (cleared again when the keyboard closes).
            if (app != null && Build.VERSION.SDK_INT >= 30) it.setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(0, 0, 0, insets.getInsets(WindowInsets.Type.ime()).bottom)
                // The insets are passed on unconsumed.
                insets
            }
        }
        frame.addView(picker, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** Render and write the current chart's PDF into the app cache; null if no chart or failure. */
    private fun makePdf(): File? {
        val m = modern ?: return null
        val chart = m.chart ?: run { toast("Cast a chart first"); return null }
        return runCatching { PdfExport.write(this, chart, m.houseSystem, versionCode) }
            .onFailure { toast("PDF failed: ${it.message}") }.getOrNull()
    }

    /** Share the PDF via the system share sheet. */
    fun sharePdf() {
        val f = makePdf() ?: return
        val uri = PdfExport.uri(f)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "${f.nameWithoutExtension} – horoscope")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The stream is also put in ClipData so the read grant covers it.
        send.clipData = android.content.ClipData.newRawUri(f.name, uri)
        startActivity(Intent.createChooser(send, "Share horoscope PDF"))
    }

    /** Save the PDF to a location the user picks (Storage Access Framework). */
    fun savePdf() {
        // Kept in a field because the chosen Uri arrives later in onActivityResult (request 8).
        pdfFile = makePdf() ?: return
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, pdfFile!!.name),
            8
        )
    }

    private fun savePdfTo(u: Uri) {
        val f = pdfFile ?: return
        runCatching { contentResolver.openOutputStream(u)?.use { out -> f.inputStream().use { it.copyTo(out) } } }
            .onSuccess { toast("PDF saved") }
            .onFailure { toast("Could not save the PDF") }
    }

    // ---- .HOR files: the horDir(), one per chart -----------------------
    override fun listHoroscopes(): List<String> = horDir()
        .listFiles()
        ?.filter { it.isFile && it.name.uppercase(java.util.Locale.ROOT).endsWith(".HOR") }
        ?.map { it.name.uppercase(java.util.Locale.ROOT) }
        ?.sorted()
        ?: emptyList()

    // Name comparisons are case-insensitive: a fresh "X.HOR" next to an
    // existing "x.hor" is the same chart, not a second one.
    // A chart name always denotes a file directly inside horDir().
    private fun file(name: String): File {
        val dir = horDir()
        // An existing file whose name differs only in case is reused, so writes replace it rather
        // than add a second file.
        dir.listFiles()?.firstOrNull { it.name.equals(name, true) }?.let { return it }
        val f = File(dir, name)
        // A name holding "/" or ".." that resolves outside horDir() throws. The callers below
        // catch this and return null or false.
        require(f.canonicalFile.parentFile == dir.canonicalFile) { "Not a chart name: $name" }
        return f
    }

    /**
     * Null for an invalid name or a missing file.
     */
    override fun readHoroscope(name: String): ByteArray? =
        runCatching { file(name) }.getOrNull()?.takeIf { it.exists() }?.readBytes()

    override fun writeHoroscope(name: String, data: ByteArray) =
        runCatching { file(name).writeBytes(data) }.isSuccess

    override fun deleteHoroscope(name: String): Boolean =
        runCatching { file(name).delete() }.getOrDefault(false)

    /** Import a chart pack (.zip) into the .HOR folder; reports importDone when finished. */
    fun importChartPack(done: () -> Unit) {
        importDone = done
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/zip", "application/x-zip-compressed", "application/x-zip"))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            7
        )
    }

    /**
     * Let the user pick one or more .HOR files or chart packs;
     * each is validated and copied into the app's .HOR folder.
     */
    override fun importHoroscopes(done: () -> Unit) {
        importDone = done
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 7
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes: 8 saves the PDF, 10 saves the zip, 7 imports. Any cancel, including one
        // on 8 or 10, reaches the check below and clears importDone.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            data?.data?.let { savePdfTo(it) }
            return
        }
        if (requestCode == 10 && resultCode == RESULT_OK) {
            data?.data?.let { saveZipTo(it) }
            return
        }
        if (requestCode != 7 || resultCode != RESULT_OK || data == null) {
            importDone = null; return
        }
        val uris = buildList {
            val clip = data.clipData
            // With multiple selection the Uris come in ClipData. A single pick may also set data,
            // and distinct() removes the repeat.
            for (k in 0 until (clip?.itemCount ?: 0)) add(clip!!.getItemAt(k).uri)
            data.data?.let { add(it) }
        }.distinct()
        importUris(uris)
    }

    /** Dialog builder in the app's dialog theme. */
    private fun dlg(): AlertDialog.Builder = AlertDialog.Builder(
        this, modern?.dialogTheme() ?: android.R.style.Theme_Material_Dialog_Alert
    )

    private fun showDlg(b: AlertDialog.Builder) = b.show().also { modern?.style(it) }

    /**
     * Read and validate picked URIs (.HOR files or charts.zip packs), then import.
     * Identical files (same name and bytes already in the chart list) are treated
     * as the same chart and dropped; when the remaining charts clash with a
     * *different* chart already named the same, the user decides: replace,
     * keep both, or skip (the common case imports with no dialog at all).
     */
    fun importUris(uris: List<Uri>) {
        val candidates = mutableListOf<Pair<String, ByteArray>>()
        val skipped = mutableListOf<String>()
        for (uri in uris) runCatching {
            // Used when the provider gives no display name. It lacks ".HOR", so such a file
            // imports only if its MIME type names zip.
            var name = "IMPORT"
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) name = c.getString(0) ?: name }
            val mimeType = contentResolver.getType(uri).orEmpty()
            // A file counts as a pack by its extension or its MIME type.
            val isZip = name.lowercase(java.util.Locale.ROOT).endsWith(".zip") ||
                mimeType.contains("zip")
            contentResolver.openInputStream(uri)?.use { input ->
                if (!isZip) {
                    // Bounded read: anything over 16384 bytes is not a chart.
                    val buf = java.io.ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    var n: Int
                    // The loop stops once more than 16384 bytes are buffered, so a longer file
                    // leaves up to 16384 + 4096 bytes behind. A 20000-byte file stops at 20480
                    // bytes and is rejected below. A file of exactly 16384 bytes is read whole and
                    // passes the size check.
                    while (input.read(chunk).also { n = it } > 0 && buf.size() <= 16384) {
                        buf.write(chunk, 0, n)
                    }
                    val bytes = buf.toByteArray()
                    when {
                        !name.uppercase(java.util.Locale.ROOT).endsWith(".HOR") ->
                            skipped += "$name: not a .HOR or .zip file"
                        bytes.size > 16384 || !ChartZip.valid(bytes) ->
                            skipped += "$name: not a readable chart"
                        else -> candidates += ChartZip.dosName(name) to bytes
                    }
                } else {
                    val pack = ChartZip.read(input)
                    candidates += pack.charts
                    skipped += pack.skipped.map { "$name: $it" }
                }
            }
        }.onFailure { skipped += "could not read a file (${it.javaClass.simpleName})" }

        // Drop charts already held with exactly the same bytes: importing the
        // same file again should not pile up duplicates. "Identical" means
        // name + bytes both match.
        var alreadyHeld = 0
        val fresh = candidates.filter { (name, bytes) ->
            val held = readHoroscope(name)
            if (held != null && held.contentEquals(bytes)) { alreadyHeld++; false } else true
        }.distinctBy { it.first to it.second.contentHashCode() }

        // Identical charts were dropped above, so every name still held here belongs to a
        // different chart.
        val clashes = fresh.count { (name, _) -> readHoroscope(name) != null }
        if (clashes == 0) {
            runImport(fresh, skipped, alreadyHeld, mode = 0)
            return
        }
        // Not cancelable: one of the three buttons always runs runImport, which reports to
        // importDone.
        dlg()
            .setTitle("$clashes chart(s) have the same name")
            .setMessage("Charts with these names already exist but differ. What should happen with them?")
            .setPositiveButton("Replace") { _, _ -> runImport(fresh, skipped, alreadyHeld, mode = 0) }
            .setNeutralButton("Keep both") { _, _ -> runImport(fresh, skipped, alreadyHeld, mode = 1) }
            .setNegativeButton("Skip") { _, _ -> runImport(fresh, skipped, alreadyHeld, mode = 2) }
            .setCancelable(false).show().also { modern?.style(it) }
    }

    /** mode: 0 replace, 1 keep both (free name), 2 skip same-named charts */
    private fun runImport(
        fresh: List<Pair<String, ByteArray>>,
        skipped: MutableList<String>,
        alreadyHeld: Int, mode: Int
    ) {
        var added = 0; var replaced = 0; var renamed = 0; var kept = 0
        for ((name, bytes) in fresh) {
            // Re-checked for each chart because an earlier write in this loop can create the
            // clash, e.g. two picked charts with the same name but different bytes.
            val clash = readHoroscope(name) != null
            if (!clash) {
                if (writeHoroscope(name, bytes)) added++
                continue
            }
            when (mode) {
                0 -> if (writeHoroscope(name, bytes)) { added++; replaced++ }
                // The listing is read again for each rename, so each new name avoids the names
                // given earlier in this loop.
                1 -> if (writeHoroscope(ChartZip.freeName(name, listHoroscopes().toSet()), bytes)) {
                    added++; renamed++
                }
                else -> kept++
            }
        }
        // importDone is invoked once and cleared, so a later import cannot call an old callback.
        importDone?.invoke(); importDone = null
        modern?.show(ModernUi.Page.CHARTS)
        val sb = StringBuilder("Imported $added")
        if (replaced > 0) sb.append(" ($replaced replaced)")
        if (renamed > 0) sb.append(" ($renamed under a new name)")
        // The total counts unreadable files, same-named charts kept out in skip mode, and
        // identical charts already held.
        sb.append(", skipped ${skipped.size + kept + alreadyHeld}.")
        if (alreadyHeld > 0) sb.append("\n\n$alreadyHeld already in your charts (identical).")
        if (kept > 0) sb.append("\n$kept with an existing name, skipped.")
        // At most 12 reasons are listed; a trailing ellipsis marks more.
        if (skipped.isNotEmpty()) sb.append("\n\n${skipped.take(12).joinToString("\n")}" +
                if (skipped.size > 12) "\n…" else "")
        dlg()
            .setTitle("Charts imported")
            .setMessage(sb)
            .setPositiveButton("OK", null)
            .show().also { modern?.style(it) }
    }

    /** Bundle the selected charts into a zip, then share it or save it to a picked location. */
    fun shareZip(names: List<String>, save: Boolean) {
        if (names.isEmpty()) { toast("No charts selected"); return }
        val dir = File(cacheDir, "pdf").apply { mkdirs() }
        // The folder is emptied first, so only the newest zip stays in the cache.
        dir.listFiles()?.forEach { it.delete() }
        // Locale.US keeps the digits in the file name ASCII.
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date())
        val f = File(dir, "star-dial-charts-$day.zip")
        val made = runCatching {
            f.outputStream().use { out ->
                ChartZip.write(out, names.mapNotNull { n -> readHoroscope(n)?.let { n to it } })
            }
        }
        if (made.isFailure) { toast("Could not make the .zip"); return }
        if (save) {
            // SAF save: the user picks where the zip lands.
            zipFile = f
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, f.name), 10)
            return
        }
        val uri = PdfExport.uri(f) // shared with the PDF export
        val send = Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "Star Dial charts (${names.size})")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The Uri is put in ClipData as well, so the read grant reaches the receiving app.
        send.clipData = android.content.ClipData.newRawUri(f.name, uri)
        startActivity(Intent.createChooser(send, "Share ${names.size} chart(s)"))
    }

    private var zipFile: File? = null
    private fun saveZipTo(u: Uri) {
        val f = zipFile ?: return
        runCatching { contentResolver.openOutputStream(u)?.use { out ->
            f.inputStream().use { it.copyTo(out) }
        } }
            .onSuccess { toast("Charts saved") }
            .onFailure { toast("Could not save the .zip") }
    }

    override fun now(): Triple<String, String, Int> {
        val c = java.util.Calendar.getInstance()
        // rawOffset ignores daylight saving, and integer division truncates toward zero. +5:30
        // (19800000 ms) gives 5, and -3:30 gives -3.
        val off = java.util.TimeZone.getDefault().rawOffset / 3600000
        // Calendar.MONTH is zero-based, hence +1. Example: 03/07/2024 is March 7.
        val date = "%02d/%02d/%04d".format(java.util.Locale.US, c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.YEAR))
        // Time uses a dot separator, e.g. "14.05". Locale.US keeps the digits ASCII for the parser.
        val time = "%02d.%02d".format(java.util.Locale.US, c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
        return Triple(date, time, off)
    }

    // Opens the download page in a browser.
    override fun checkForUpdate() {
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE))
            )
        }.onFailure { toast("No browser found. Visit $DOWNLOAD_PAGE") }
    }

    override fun setting(key: String): String? = settings.getString(key, null)
    override fun setSetting(key: String, value: String) = settings.edit().putString(key, value).apply()

    override fun clipboard(): String {
        val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // "" when the clipboard is empty. Only the first item is used, coerced to text.
        return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
    }

    companion object {
        /** Settings keys. */
        const val KEY_SKIN = "skin"       // "classic" | "day" | "night"
        const val KEY_MODERN = "skin.modern" // last modern look: "day" | "night"
        /** Folder name in public Documents. */
        const val CHART_FOLDER = "star_dial"
        /** Release download page. */
        const val DOWNLOAD_PAGE = "https://star-dial.example/"
    }
}
