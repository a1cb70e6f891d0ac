package world.iskra.common.auth.console.domain.annotation

import world.iskra.common.auth.console.domain.policy.AuthorizationPolicy

/**
 * Asks the resolvers to check the user's roles, the policies, or the ISKRA-MASTER role alone. It
 * is read on the parameter, its method and its class.
 */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Authorize(
    val roles: Array<String> = [],
    val policies: Array<AuthorizationPolicy> = [],
    val onlyAccessIskraMaster: Boolean = false
)
