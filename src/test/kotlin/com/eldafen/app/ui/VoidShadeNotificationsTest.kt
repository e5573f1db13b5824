package com.eldafen.app.ui

import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.R
import com.eldafen.app.ui.notify.VoidShadeNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoidShadeNotificationsTest {

    @Test
    fun customShadeThenClassicBrandDropsTheCustomViews() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val builder = NotificationCompat.Builder(ctx, "status")

        VoidShadeNotifications.brandCustom(ctx, builder, "Shield up", "3 apps blocked", accent = VoidShadeNotifications.ACCENT_RED)
        val custom = builder.build()
        assertEquals(R.layout.notification_void_shade, custom.contentView.layoutId)
        assertEquals(R.layout.notification_void_shade_big, custom.bigContentView.layoutId)

        // The callers that name the colour accentColor reach the same slot.
        VoidShadeNotifications.brand(ctx, builder, "Shield up", "3 apps blocked", bigText = " ", accentColor = VoidShadeNotifications.ACCENT_YELLOW)
        val classic = builder.build()
        assertNull(classic.contentView)
        assertEquals(VoidShadeNotifications.ACCENT_YELLOW, classic.color)
        assertEquals(R.drawable.ic_notification, classic.smallIcon.resId)
        // A blank bigText falls back to the short text.
        assertEquals("3 apps blocked", classic.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
        assertNotNull(classic.extras.getCharSequence(NotificationCompat.EXTRA_TITLE))
    }
}
