// Stand-in for the outside library io.avolux.alter.iosdark, which no registry here serves.
// MainActivity calls only dialog.show(activity); this stand-in shows nothing.
package io.avolux.alter.iosdark

import android.app.Activity

object dialog {
    fun show(activity: Activity) {}
}
