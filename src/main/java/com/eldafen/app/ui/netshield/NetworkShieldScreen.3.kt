package com.eldafen.app.ui.netshield

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen

private val ShieldSurface = Color(0xFF141414)
/**
 * Lighter than ShieldSurface, so the dropdown menus stand out against the header.
 */
private val ShieldSurfaceRaised = Color(0xFF1A1A1A)

// ══════════════════════════════════════════════════════════════
// HEADER COMPONENTS
// ══════════════════════════════════════════════════════════════

// Header row of the network shield screen: the shield toggle,
// search, filter, sort and overflow controls with their dropdown menus.
@Composable
private fun NetShieldHeader(
    accent: Color,
    enabled: Boolean,
    onToggleSearch: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onFilterClick: () -> Unit,
    showFilterMenu: Boolean,
    onDismissFilter: () -> Unit,
    currentFilter: AppFilter,
    onSelectFilter: (AppFilter) -> Unit,
    onSortClick: () -> Unit,
    showSortMenu: Boolean,
    onDismissSort: () -> Unit,
    currentSort: SortMode,
    onSelectSort: (SortMode) -> Unit,
    showOverflow: Boolean,
    onOverflowClick: () -> Unit,
    onDismissOverflow: () -> Unit,
    whitelistMode: Boolean,
    lockdownMode: Boolean,
    onToggleWhitelist: (Boolean) -> Unit,
    onToggleLockdown: (Boolean) -> Unit,
    accessLogCount: Int,
    accessLogMax: Int,
    onShowAccessLog: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShieldSurface)
            .voidGlowBorder(accent, 0.45f)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VoidCrossHeaderIcon(
            enabled,
            accent,
            modifier = Modifier.padding(start = 8.dp).size(32.dp)
        )

        // The switch keeps no state of its own; it shows enabled and hands the new checked value
        // to onToggle.
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
            modifier = Modifier.padding(start = 4.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = VoidBlack,
                checkedTrackColor = VoidNeonGreen,
                uncheckedThumbColor = VoidDim,
                uncheckedTrackColor = VoidDeepPurple.copy(alpha = 0.6f)
            )
        )

        // The weighted spacer takes all free width, pushing the action icons to the row's end.
        Spacer(Modifier.weight(1f))

        // Search
        IconButton(onClick = onToggleSearch) {
            Icon(Icons.Default.Search, null, tint = accent)
        }

        // Filter
        Box {
            IconButton(onClick = onFilterClick) {
                Icon(Icons.Default.FilterList, null, tint = accent)
            }
            // Each menu sits in a Box holding only its button, so it opens anchored under that
            // icon. Whether it shows is wholly up to the caller: choosing an item only calls
            // onSelectFilter, so the caller must also close the menu if it should not stay open.
            DropdownMenu(expanded = showFilterMenu, onDismissRequest = onDismissFilter, modifier = Modifier.background(ShieldSurfaceRaised)) {
                // One item per AppFilter entry, in declaration order, so a new entry appears here
                // with no change to this code.
                AppFilter.entries.forEach { filter ->
                    DropdownMenuItem(
                        text = { AppFilterItemLabel(filter, currentFilter) },
                        onClick = { onSelectFilter(filter) }
                    )
                }
            }
        }

        // Sort
        Box {
            IconButton(onClick = onSortClick) {
                Icon(Icons.Default.Tune, null, tint = accent)
            }
            DropdownMenu(expanded = showSortMenu, onDismissRequest = onDismissSort, modifier = Modifier.background(ShieldSurfaceRaised)) {
                // Like the filter menu, items follow SortMode declaration order, and closing after
                // a choice is left to onSelectSort.
                SortMode.entries.forEach { sort ->
                    DropdownMenuItem(
                        text = { SortModeItemLabel(sort, currentSort) },
                        onClick = { onSelectSort(sort) }
                    )
                }
            }
        }

        // Overflow menu
        Box {
            IconButton(onClick = onOverflowClick) {
                Icon(Icons.Default.MoreVert, null, tint = accent)
            }
            DropdownMenu(expanded = showOverflow, onDismissRequest = onDismissOverflow, modifier = Modifier.background(ShieldSurfaceRaised)) {
                // The negated current value is passed, so the caller gets the requested new state
                // rather than a toggle signal.
                DropdownMenuItem(
                    text = { WhitelistItemLabel(whitelistMode) },
                    onClick = { onToggleWhitelist(!whitelistMode) }
                )

                DropdownMenuItem(
                    text = { LockdownItemLabel(lockdownMode) },
                    onClick = { onToggleLockdown(!lockdownMode) }
                )

                // Both the count and the cap go to the label.
                DropdownMenuItem(
                    text = { AccessLogItemLabel(accessLogCount, accessLogMax) },
                    onClick = onShowAccessLog
                )
            }
        }
    }
}
