/*
 * Checks CustomTextView's font loading. The title inflated from the flash-screen layout under the
 * app theme must carry a typeface whose family name is the asset path from its fontName attribute.
 * A view built with a fontName naming no existing asset, or with no attributes at all, must keep
 * the typeface a plain AppCompatTextView gets.
 */
package com.cyleto.kapsam

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTypeface

/** Job 17: titles take the font their fontName attribute names, from assets/font/. */
@RunWith(RobolectricTestRunner::class)
class CustomTextViewTest {
    @Test
    fun fontNamedByTheAttributeIsLoadedAndAMissingOneKeepsTheDefault() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val title = LayoutInflater.from(context).inflate(R.layout.activity_flash_screen, null)
            .findViewById<CustomTextView>(R.id.bienvenue)
        // Robolectric's ShadowTypeface keeps the description the typeface was created from, so the
        // loaded path can be compared as text.
        assertEquals("font/DejaVuSans-Bold.ttf", Shadow.extract<ShadowTypeface>(title.typeface).fontDescription.familyName)

        val default = AppCompatTextView(context).typeface
        val missing = CustomTextView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "Absente.ttf").build())
        assertEquals(default, missing.typeface)
        assertEquals(default, CustomTextView(context, Robolectric.buildAttributeSet().build()).typeface)
    }
}
