/*
 * Callback that opens one fixed web address through the supplied UriHandler.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.ui.platform.UriHandler

internal class OpenWebsiteAction(
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() = uriHandler.openUri("https://www.company.example")
}
