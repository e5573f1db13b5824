/*
 * Orders firewall rules by package name in natural string order through compareValues, which puts
 * a null name first.
 */
package com.eldafen.app.engine.rune

import com.eldafen.app.data.AppFirewallRule
import java.util.Comparator

internal class AppFirewallRuleByPackageComparator : Comparator<AppFirewallRule> {
    override fun compare(a: AppFirewallRule, b: AppFirewallRule): Int {
        return compareValues(a.package_name, b.package_name)
    }
}
