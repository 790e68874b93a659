/*
 * Callback that opens the fixed manual introduction address through the supplied URI handler.
 */
package co.uk.pellaren.smartconfig.ui.overview

import androidx.compose.ui.platform.UriHandler

internal class OpenWikiClick(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() { uriHandler.openUri("https://docs.example/manual/introduction") }
}
