/*
 * Applies the app's notification look to a caller-supplied NotificationCompat.Builder and sets
 * descriptions and behavior on notification channels. brand gives the classic big-text layout and
 * clears any custom views; brandCustom fills a compact and an expanded RemoteViews layout and
 * falls back to brand if anything throws. Both return the same builder they were given, so callers
 * keep chaining and build afterwards. The channel helpers only mutate the channel object passed
 * in.
 */
package com.eldafen.app.ui.notify

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.eldafen.app.R

/**
 * Notification center styling for Void Walker.
 *
 * Custom RemoteViews are wrapped in try/catch; classic [VoidShadeNotifications.brand] is the fallback.
 */
object VoidShadeNotifications {

    /** Accent palette for notification titles and colors. */
    const val ACCENT_CYAN = 0xFF5AC8FA.toInt()
    /**
     * Used only as the eyebrow color in the expanded custom view, whatever accent the caller
     * passes.
     */
    const val ACCENT_GREEN = 0xFF39FF14.toInt()
    const val ACCENT_YELLOW = 0xFFFFD60A.toInt()
    const val ACCENT_RED = 0xFFFF453A.toInt()
    const val ACCENT_RUNE = 0xFFBF5AF2.toInt()

    /**
     * Classic style: small icon + title + expandable body text, no custom views. [accentColor] is
     * another name for [accent].
     */
    fun brand(
        context: Context,
        builder: NotificationCompat.Builder,
        title: String,
        text: String,
        bigText: String? = null,
        eyebrow: String = "VOID WALKER",
        accent: Int = ACCENT_CYAN,
        accentColor: Int = accent,
    ): NotificationCompat.Builder {
        // A null or blank bigText falls back to text, e.g. a bigText of "  " expands to the same
        // text as the collapsed line.
        val body = bigText?.takeIf { it.isNotBlank() } ?: text
        // Nulling all three custom views lets a builder earlier styled by brandCustom revert to
        // the system layout.
        return builder
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(accentColor)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCustomContentView(null)
            .setCustomBigContentView(null)
            .setCustomHeadsUpContentView(null)
    }

    /**
     * Attempt custom RemoteViews (expand / heads-up). Falls back to [brand] on any failure.
     */
    fun brandCustom(
        context: Context,
        builder: NotificationCompat.Builder,
        title: String,
        text: String,
        bigText: String? = null,
        eyebrow: String = "VOID WALKER",
        accent: Int = ACCENT_CYAN,
    ): NotificationCompat.Builder {
        // The resolved body feeds only the expanded view; the compact view shows text.
        val body = bigText?.takeIf { it.isNotBlank() } ?: text
        return try {
            // This compact layout also serves as the heads-up view below.
            val compact = RemoteViews(context.packageName, R.layout.notification_void_shade).apply {
                setTextViewText(R.id.void_shade_title, title)
                setTextViewText(R.id.void_shade_body, text)
                setTextColor(R.id.void_shade_title, accent)
                setTextColor(R.id.void_shade_body, Color.parseColor("#FF9A9A9A"))
            }
            val big = RemoteViews(context.packageName, R.layout.notification_void_shade_big).apply {
                setTextViewText(R.id.void_shade_eyebrow, eyebrow)
                setTextViewText(R.id.void_shade_title, title)
                setTextViewText(R.id.void_shade_body, body)
                setTextColor(R.id.void_shade_eyebrow, ACCENT_GREEN)
                setTextColor(R.id.void_shade_title, accent)
                setTextColor(R.id.void_shade_body, Color.parseColor("#FFB0B0B0"))
            }
            // DecoratedCustomViewStyle keeps the system header, small icon and accent color around
            // the custom views.
            builder
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(accent)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(compact)
                .setCustomBigContentView(big)
                .setCustomHeadsUpContentView(compact)
        } catch (_: Throwable) {
            // If the chain failed partway, brand overwrites the style and clears any custom views
            // already set, leaving a consistent classic notification.
            brand(context, builder, title, text, body, eyebrow, accent)
        }
    }

    /**
     * Hides the launcher badge and shows full content on the lock screen.
     */
    fun styleQuietChannel(channel: NotificationChannel) {
        channel.description = "Void Walker status — dark glass shade"
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    /**
     * Turns vibration on; lock-screen visibility matches the quiet channel.
     */
    fun styleAlertChannel(channel: NotificationChannel) {
        channel.description = "Void Walker intrusion alerts"
        channel.enableVibration(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
