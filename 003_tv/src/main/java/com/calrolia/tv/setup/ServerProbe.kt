package com.calrolia.tv.setup

/**
 * A server found by the connect step.
 *
 * @property productName the product name the server reports; `CalroliaServer` on ours
 * @property serverName the server's name
 * @property version the server's version
 * @property startupWizardCompleted `true` when the server has been set up, `false` when it has
 * not, `null` when the server did not say
 * @property serverId the server's own id
 */
data class ServerProbe(
    val productName: String?,
    val serverName: String?,
    val version: String?,
    val startupWizardCompleted: Boolean?,
    val serverId: String? = null,
) {
    /** True when the server is a Calrolia server, by the name it presents itself as. */
    val isCalroliaServer: Boolean
        get() = productName?.trim()?.equals("CalroliaServer", ignoreCase = true) == true

    /** True when this Calrolia server reports that it has not been set up yet. */
    val isFreshCalroliaServer: Boolean
        get() = isCalroliaServer && startupWizardCompleted == false
}
