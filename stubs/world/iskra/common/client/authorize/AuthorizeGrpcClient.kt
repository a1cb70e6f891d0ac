// Stand-in for the gRPC client of the authorize service, another server that this library
// cannot reach: it answers from the grants under stub.authorize in configuration.
package world.iskra.common.client.authorize

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * Grants are keyed by company id, then user id: stub.authorize.roles.<companyId>.<userId> lists
 * the user's role ids, stub.authorize.apps.<companyId>.<userId> the apps granted to the user.
 */
@Component
@ConfigurationProperties(prefix = "stub.authorize")
class AuthorizeGrpcClient {

    var roles: Map<String, Map<String, List<String>>> = emptyMap()
    var apps: Map<String, Map<String, List<String>>> = emptyMap()

    /**
     * True when the user holds any of roleIds.
     */
    fun hasRole(companyId: String, userId: String, roleIds: List<String>): Boolean =
        roles[companyId]?.get(userId).orEmpty().any { it in roleIds }

    fun getApps(companyId: String, userId: String): AppsResponse =
        AppsResponse(appIds = apps[companyId]?.get(userId).orEmpty())

    data class AppsResponse(val appIds: List<String>)
}
