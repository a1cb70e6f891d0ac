/*
 * Resolves controller parameters typed as AuthorizedIskraAdminUser inside a coroutine-backed Mono,
 * in a fixed order: verify the request's access token, check the session outside the local
 * profile, enforce role requirements through the gRPC authorize client, then optionally reissue
 * the token cookie. The same verified user is returned whether or not a new token was issued. An
 * expired or invalid token clears the cookie before the exception is rethrown.
 */
package world.iskra.common.auth.console.resolver

import kotlinx.coroutines.reactor.mono
import mu.KLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.MethodParameter
import org.springframework.http.HttpHeaders
import org.springframework.stereotype.Component
import org.springframework.web.reactive.BindingContext
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono
import world.iskra.common.auth.console.config.property.IskraAdminAuthProperties
import world.iskra.common.auth.console.const_.AUTHORIZATION_KEY_ROLES
import world.iskra.common.auth.console.provider.IskraAdminUserTokenProvider
import world.iskra.common.auth.console.provider.cookie.IskraAdminCookieProvider
import world.iskra.common.auth.console.service.IskraAdminSessionService
import world.iskra.common.auth.console.util.ConsoleAuthUtils
import world.iskra.common.base.core.exception.AccessDeniedException
import world.iskra.common.base.core.exception.ExpiredAccessTokenException
import world.iskra.common.base.core.exception.InvalidAccessTokenException
import world.iskra.common.base.core.exception.IskraException
import world.iskra.common.base.core.security.AuthUtils
import world.iskra.common.base.domain.auth.user.AuthorizedIskraAdminUser
import world.iskra.common.client.authorize.AuthorizeGrpcClient

/**
 * phase is compared to "local" as a whole string, so a multi-profile value such as "local,dev"
 * does not skip the session calls.
 */
@Component
class IskraAdminAuthenticationArgumentResolver(
    private val adminAuthProperties: IskraAdminAuthProperties,
    private val iskraAdminUserTokenProvider: IskraAdminUserTokenProvider,
    private val iskraAdminCookieProvider: IskraAdminCookieProvider,
    private val authorizeGrpcClient: AuthorizeGrpcClient,
    private val iskraAdminSessionService: IskraAdminSessionService,
    @Value("\${spring.profiles.active}") private val phase: String
) : HandlerMethodArgumentResolver {

    companion object : KLogging() {
        /**
         * Role name added to every role check made here.
         */
        private const val ISKRA_MASTER = "ISKRA-MASTER"
    }

    override fun supportsParameter(parameter: MethodParameter): Boolean {
        // isAssignableFrom also matches parameters declared as a subclass of
        // AuthorizedIskraAdminUser.
        return AuthorizedIskraAdminUser::class.java.isAssignableFrom(parameter.parameterType)
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        bindingContext: BindingContext,
        exchange: ServerWebExchange
    ): Mono<Any> = mono {
        // Extracted outside the try, so anything thrown here bypasses the cookie-clearing handler.
        val accessToken = AuthUtils.resolveToken(exchange.request)
        try {
            val authUser = iskraAdminUserTokenProvider.verifyAccessToken(accessToken)
                .also {
                    // Session check is skipped on the local profile
                    if (phase != "local") {
                        // Runs before any role check, so the session is checked before the
                        // authorize client is called.
                        iskraAdminSessionService.verify(it.id, accessToken)
                    }
                }

            // Master-only parameters are checked against ISKRA_MASTER alone, and the annotation
            // path is skipped.
            if (ConsoleAuthUtils.isOnlyAccessIskraMaster(parameter)) {
                authorizeGrpcClient.hasRole(authUser.companyId, authUser.id, listOf(ISKRA_MASTER))
                    .run {
                        if (!this) {
                            throw AccessDeniedException(ISKRA_MASTER)
                        }
                    }
            } else {
                val annotationValue = ConsoleAuthUtils.getAuthorizeAnnotation(parameter)
                when (ConsoleAuthUtils.hasAuthorizeAnnotation(parameter)) {
                    true -> {
                        // A set, so duplicates collapse; e.g. annotation roles ["EDITOR",
                        // "ISKRA-MASTER"] give ["ISKRA-MASTER", "EDITOR"], with ISKRA-MASTER first
                        // by insertion order.
                        val roles = mutableSetOf(ISKRA_MASTER).also { set ->
                            annotationValue[AUTHORIZATION_KEY_ROLES]?.let { set.addAll(it) }
                        }

                        authorizeGrpcClient.hasRole(authUser.companyId, authUser.id, roles.toList())
                            .run {
                                if (!this) {
                                    throw AccessDeniedException(roles.toList().joinToString(", "))
                                }
                            }
                    }

                    // Unannotated parameters need only the token and session checks above.
                    false -> {}
                }
            }

            if (AuthUtils.isAfterRefreshExpireTime(authUser.expiresAt, adminAuthProperties.cookie.refreshAge)) {
                // The session is moved from the old token to the new one before the cookie is
                // written, keeping both in step.
                iskraAdminUserTokenProvider.generateUserToken(authUser.id, authUser.companyId)
                    .also {
                        if (phase != "local") {
                            iskraAdminSessionService.refresh(authUser.id, accessToken, it.accessToken)
                        }
                        // Assigning the header replaces any Set-Cookie values already on the
                        // response.
                        exchange.response.headers[HttpHeaders.SET_COOKIE] =
                            iskraAdminCookieProvider.generate(it.accessToken).toString()
                    }
            }
            // The user from the original token is returned even when a new token was issued.
            authUser
        } catch (e: IskraException) {
            when (e) {
                is ExpiredAccessTokenException, is InvalidAccessTokenException -> {
                    logger.warn(e) {
                        "[Admin user] remove cookie. ${e.message}"
                    }
                    exchange.response.headers[HttpHeaders.SET_COOKIE] =
                        iskraAdminCookieProvider.remove().toString()
                }
            }
            // Rethrown so the Mono fails and the handler is not invoked.
            throw e
        }
    }
}
