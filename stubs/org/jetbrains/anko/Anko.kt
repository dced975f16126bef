// Stand-in for Anko (not served by any registry): the logger tag and the two view properties the
// app uses, doing what their names say.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View

/** Gives a class a log tag: its simple name, cut to the 23 characters Android allows. */
interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.ifEmpty { javaClass.name }.take(23)
}

/** The view's background colour; reading gives the colour of a plain colour background, else 0. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }
