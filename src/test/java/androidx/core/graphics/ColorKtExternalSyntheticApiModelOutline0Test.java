/*
 * Checks under Robolectric that each static helper of ColorKt$$ExternalSyntheticApiModelOutline0
 * hands its arguments to the platform or widget object and returns that object's result. The
 * intent passed in comes back unchanged, and a build result carries the given id. The toggle
 * button's compound drawable tint list and mode are read back, and styleable attribute data is
 * saved on a view.
 */
package androidx.core.graphics;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorKtExternalSyntheticApiModelOutline0Test {
    @Test
    public void helpersHandOnToPlatformAndWidgets() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat);
        Intent intent = new Intent("travail");
        assertSame(intent, ColorKt$$ExternalSyntheticApiModelOutline0.m(intent).getIntent());
        assertEquals("raccourci", ColorKt$$ExternalSyntheticApiModelOutline0.m(ctx, "raccourci").build().getId());

        AppCompatToggleButton toggle = new AppCompatToggleButton(ctx);
        // Null before any tint is set, so the later assertSame shows the helper returns the list
        // just set rather than a default.
        assertNull(ColorKt$$ExternalSyntheticApiModelOutline0.m(toggle));
        ColorStateList tint = ColorStateList.valueOf(Color.RED);
        toggle.setCompoundDrawableTintList(tint);
        assertSame(tint, ColorKt$$ExternalSyntheticApiModelOutline0.m(toggle));
        toggle.setCompoundDrawableTintMode(PorterDuff.Mode.SRC_IN);
        assertEquals(PorterDuff.Mode.SRC_IN, ColorKt$$ExternalSyntheticApiModelOutline0.compoundDrawableTintMode(toggle));

        CoordinatorLayout layout = new CoordinatorLayout(ctx);
        int[] styleable = {android.R.attr.textColorPrimary};
        // Resolved from the AppCompat theme and passed as the TypedArray argument of the save
        // call.
        TypedArray attrs = ctx.obtainStyledAttributes(styleable);
        View.sDebugViewAttributes = true;   // sans lui, la vue ne garde rien
        try {
            ColorKt$$ExternalSyntheticApiModelOutline0.m(layout, ctx, styleable, null, attrs, 0, 0);
            assertTrue(layout.getAttributeSourceResourceMap().containsKey(android.R.attr.textColorPrimary));
        } finally {
            // Reset in finally because the static flag would otherwise leak into later tests in
            // the same process.
            View.sDebugViewAttributes = false;
        }
        attrs.recycle();
    }
}
