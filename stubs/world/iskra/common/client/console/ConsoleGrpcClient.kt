// Stand-in for the gRPC client of the console service, another server that this library cannot
// reach: it answers from the apps under stub.console in configuration.
package world.iskra.common.client.console

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * stub.console.apps lists the app ids that exist.
 */
@Component
@ConfigurationProperties(prefix = "stub.console")
class ConsoleGrpcClient {

    var apps: List<String> = emptyList()

    fun isExistApp(appId: String): Boolean = appId in apps
}
