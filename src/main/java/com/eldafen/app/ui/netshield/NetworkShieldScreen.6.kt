package com.eldafen.app.ui.netshield

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple

// A checkbox row for one firewall condition; a text prefix takes precedence over the icon.
@Composable
private fun ConditionCheckbox(
    checked: Boolean,
    label: String,
    icon: ImageVector? = null,
    labelPrefix: String? = null,
    accent: Color = VoidCyan,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles, so tapping the label or prefix flips the state too. Both this handler
    // and the Checkbox's own pass the negated current value, so either tap produces the same
    // change.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = accent, uncheckedColor = VoidDim,
                checkmarkColor = VoidBlack,
            )
        )
        // Only the prefix or icon follows the checked state. The label keeps its fixed color
        // either way.
        val iconColor = if (checked) accent else VoidDim
        if (labelPrefix != null) {
            Text(
                labelPrefix, color = iconColor, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.width(4.dp))
        } else if (icon != null) {
            // The icon gets a null description because the label text beside it already carries
            // the meaning.
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = iconColor)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = VoidGlowPurple, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
private fun WifiIndicator(allowed: Boolean, dimmed: Boolean, onClick: () -> Unit) {
    // The mark is purely graphic, so the description has to spell out all four allowed/dimmed
    // combinations for screen readers. A dimmed state reads as "firewall off".
    val a11yDesc = when {
        dimmed && allowed -> "Wi‑Fi allowed (firewall off)"
        dimmed && !allowed -> "Wi‑Fi blocked (firewall off)"
        allowed -> "Wi‑Fi allowed"
        else -> "Wi‑Fi blocked"
    }
    Box(
        modifier = Modifier.size(32.dp).semantics { contentDescription = a11yDesc }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        val c = indicatorColor(allowed, dimmed)
        VoidCrossMark(allowed = allowed, dimmed = dimmed, color = c, 18.dp, true)
    }
}
