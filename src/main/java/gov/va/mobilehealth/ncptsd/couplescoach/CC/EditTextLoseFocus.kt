/*
 * Drops the field's focus on the two usual ways the soft keyboard is dismissed. The back key is
 * caught in onKeyPreIme, before the input method consumes it. The done action is handled after the
 * superclass has run its own editor-action handling.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that gives up its focus when the keyboard is closed with back or with the done
 * action, so the cursor does not stay blinking in a field the user has left.
 */
class EditTextLoseFocus(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    constructor(context: Context) : this(context, null)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Back closes the keyboard first; the field lets go of its focus at the same time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            clearFocus()
        }
        // The key is not consumed here. Whatever the superclass returns decides where the back
        // event goes next.
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onEditorAction(actionCode: Int) {
        super.onEditorAction(actionCode)
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            // The cast is nullable, so a missing service only skips hiding the keyboard, and focus
            // is still cleared.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }
    }
}
