package com.eldafen.app.ui.netshield

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.ui.theme.voidDim

@Composable
private fun MetricLine(
    icon: ImageVector,
    title: String,
    value: String,
    color: Color,
    iconContentDescription: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = iconContentDescription,
            tint = color,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        // The fixed 92dp width makes the values of stacked rows start at the same position.
        Text(
            text = title,
            color = voidDim,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            modifier = Modifier.width(92.dp),
        )
        // Fills the width left after the icon and title column; long values stay on one line and
        // end in an ellipsis.
        Text(
            text = value,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Uses the label only when it does not look like a package name; otherwise a known system name,
 * then a name built from the last package segment.
 */
private fun friendlyAppName(entry: FirewallAppEntry): String {
    val rawLabel = entry.label.trim()
    val packageName = entry.packageName
    if (rawLabel.isNotEmpty() &&
        !rawLabel.equals(packageName, ignoreCase = true) &&
        !rawLabel.startsWith("com.", ignoreCase = true) &&
        !rawLabel.startsWith("android.", ignoreCase = true) &&
        !rawLabel.startsWith("com.sec.", ignoreCase = true) &&
        !rawLabel.startsWith("com.samsung.", ignoreCase = true)
    ) {
        return rawLabel
    }

    knownSystemFriendlyNames[packageName]?.let { return it }

    // With no dot the whole name is the tail; a trailing dot leaves a blank tail, so the full
    // package name is used. Example: "com.example.my_appName" becomes "My App Name".
    val tail = packageName.substringAfterLast('.').ifBlank { packageName }
    // Turn the last package segment into title-cased words, splitting on '_', '-' and camelCase boundaries.
    val normalised = tail
        .replace('_', ' ')
        .replace('-', ' ')
        .replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
        .split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            part.lowercase().replaceFirstChar { it.titlecase() }
        }

    return when {
        // System and hidden apps are always tagged, even when the name comes from the package.
        entry.isSystem || entry.isHidden ->
            if (normalised.isBlank()) "System service" else "$normalised (system)"
        normalised.isNotBlank() -> normalised
        rawLabel.isNotBlank() -> rawLabel
        else -> packageName
    }
}
