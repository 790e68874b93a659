/*
 * A click handler that reports its captured sub-menu name to onSubMenu.
 */
package co.uk.pellaren.smartconfig.ui.config

internal class SubMenuClick(private val onSubMenu: (String) -> Unit, private val name: String) : () -> Unit {
    override fun invoke(): Unit = onSubMenu(name)
}
