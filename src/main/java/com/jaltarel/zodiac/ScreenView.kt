package com.jaltarel.zodiac

import android.content.Context
import android.graphics.Canvas
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.jaltarel.zodiac.ui.App

/** The classic skin's view: draws the app's 640x350 screen scaled to the view and feeds it taps
 *  and keys in screen coordinates. */
class ScreenView(ctx: Context) : View(ctx) {
    var app: App? = null
    private var keyboardUp = false
    private var imeBottom = 0

    init { isFocusable = true; isFocusableInTouchMode = true }

    override fun onDraw(canvas: Canvas) {
        app?.draw(AndroidGfx(canvas, width / 640f, height / 350f))
    }

    fun redraw() { keepFocusInSight(); invalidate() }

    fun showKeyboard(show: Boolean) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboardUp = show
        if (show) {
            requestFocus()
            // The input type follows the focused field (numeric or text).
            imm.restartInput(this)
            imm.showSoftInput(this, 0)
        } else imm.hideSoftInputFromWindow(windowToken, 0)
        keepFocusInSight()
    }

    /** The window does not resize in this skin: the view is shifted up so that the focused field
     *  stays above the keyboard. */
    private fun keepFocusInSight() {
        val r = app?.focusRect()
        val bottom = if (r == null) 0f else r[3] * height / 350f
        val visible = height - imeBottom
        translationY = if (keyboardUp && imeBottom > 0 && bottom > visible) visible - bottom else 0f
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom
        keepFocusInSight()
        return super.onApplyWindowInsets(insets)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP && width > 0 && height > 0)
            app?.tap((e.x * 640 / width).toInt(), (e.y * 350 / height).toInt())
        return true
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(out: EditorInfo): InputConnection {
        out.inputType = if (app?.numericFocus() == true) InputType.TYPE_CLASS_PHONE
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        out.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, pos: Int): Boolean {
                for (c in text) if (c == '\n') app?.enter() else app?.key(c)
                return true
            }
            override fun deleteSurroundingText(before: Int, after: Int): Boolean {
                repeat(maxOf(before, 1)) { app?.backspace() }
                return true
            }
            override fun performEditorAction(action: Int): Boolean { app?.enter(); return true }
            override fun sendKeyEvent(event: KeyEvent): Boolean =
                if (event.action == KeyEvent.ACTION_DOWN) onKeyDown(event.keyCode, event) else true
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val a = app ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> a.backspace()
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> a.enter()
            else -> {
                val c = event.unicodeChar
                if (c == 0) return super.onKeyDown(keyCode, event)
                a.key(c.toChar())
            }
        }
        return true
    }
}
