/*
 * Lists a group's sub-menu names in a lazy column, one folder row per name. Rows are keyed by
 * position and share a null content type.
 */
package co.uk.pellaren.smartconfig.ui.config

import androidx.compose.foundation.lazy.LazyListScope
import co.uk.pellaren.smartconfig.profile.ProfileGroup

internal class SubMenuBuilder(private val group: ProfileGroup, private val onSubMenu: (String) -> Unit) :
    (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // subMenus is read each time the builder is invoked, so the row count matches the group at
        // that moment.
        val subMenus = group.subMenus
        lazyColumn.items(
            count = subMenus.size,
            key = null,
            contentType = SubMenuContentType(SubMenuNullType, subMenus),
        ) { i -> SubMenuContent(subMenus, onSubMenu).invoke(this, i) }
    }
}
