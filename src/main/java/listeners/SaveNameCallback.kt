/*
 * DeviceDetailActivity's implementation reads the field, applies the name, then dismisses the
 * dialog.
 */
package listeners

import android.app.Dialog
import androidx.appcompat.widget.AppCompatEditText

interface SaveNameCallback {
    fun onSaveName(rename: AppCompatEditText, dialog: Dialog)
}
