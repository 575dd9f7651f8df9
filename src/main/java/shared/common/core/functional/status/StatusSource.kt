package shared.common.core.functional.status

import shared.common.core.data.config.ServiceConfig

/**
 * Whether requests can go to the app's server: Ready with the server's base URL once the app knows
 * one (the `base_url` setting or resource), Idle while it has none.
 */
object StatusSource {
    fun current(): Status<String> =
        ServiceConfig.baseUrl().takeIf(String::isNotBlank)?.let { Status.Ready(it) } ?: Status.Idle
}
