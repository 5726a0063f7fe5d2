/*
 * Static forwarding helpers, with no state of their own, that each make one platform or AndroidX
 * call: making a JobWorkItem from an Intent, starting a ShortcutInfo.Builder, reading a toggle
 * button's compound drawable tint, and saving styleable attribute data on a CoordinatorLayout.
 * @JvmStatic lets Java callers invoke them as plain static methods.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.coordinatorlayout.widget.CoordinatorLayout

object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun m(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun m(): Unit {
    }

    @JvmStatic
    fun m(toggleButton: AppCompatToggleButton): ColorStateList? {
        // The declared type is nullable, so callers must allow for a button with no tint list.
        return toggleButton.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun compoundDrawableTintMode(toggleButton: AppCompatToggleButton): PorterDuff.Mode? {
        return toggleButton.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m(
        coordinatorLayout: CoordinatorLayout,
        context: Context,
        styleable: IntArray,
        attributeSet: AttributeSet?,
        typedArray: TypedArray,
        defStyleAttr: Int,
        defStyleRes: Int,
    ): Unit {
        // Passes all six arguments through unchanged and in the same order, including a possibly
        // null attributeSet.
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes)
    }
}
