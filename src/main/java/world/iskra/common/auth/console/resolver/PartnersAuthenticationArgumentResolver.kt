package world.iskra.common.auth.console.resolver

import kotlinx.coroutines.reactor.mono
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.MethodParameter
import org.springframework.http.HttpHeaders
import org.springframework.stereotype.Component
import org.springframework.web.reactive.BindingContext
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono
import world.iskra.common.auth.console.config.property.PartnersAuthProperties
import world.iskra.common.auth.console.const_.AUTHORIZATION_KEY_POLICY
import world.iskra.common.auth.console.const_.AUTHORIZATION_KEY_ROLES
import world.iskra.common.auth.console.domain.policy.AuthorizationPolicy
import world.iskra.common.auth.console.exception.AppIdEmptyException
import world.iskra.common.auth.console.exception.NotMatchedAppIdException
import world.iskra.common.auth.console.provider.PartnersUserTokenProvider
import world.iskra.common.auth.console.provider.cookie.PartnersCookieProvider
import world.iskra.common.auth.console.service.PartnersSessionService
import world.iskra.common.auth.console.util.ConsoleAuthUtils
import world.iskra.common.base.core.exception.AccessDeniedException
import world.iskra.common.base.core.exception.ExpiredAccessTokenException
import world.iskra.common.base.core.exception.InvalidAccessTokenException
import world.iskra.common.base.core.exception.IskraException
import world.iskra.common.base.core.http.HttpHeaderUtils
import world.iskra.common.base.core.security.AuthUtils
import world.iskra.common.base.domain.auth.user.AuthorizedPartnersUser
import world.iskra.common.client.authorize.AuthorizeGrpcClient
import world.iskra.common.client.console.ConsoleGrpcClient

/**
 * Spring webflux Method argument resolver
 */
@Component
class PartnersAuthenticationArgumentResolver(
    private val consoleAuthProperties: PartnersAuthProperties,
    private val partnersUserTokenProvider: PartnersUserTokenProvider,
    private val partnersCookieProvider: PartnersCookieProvider,
    private val authorizeGrpcClient: AuthorizeGrpcClient,
    private val consoleGrpcClient: ConsoleGrpcClient,
    private val partnersSessionService: PartnersSessionService,
    @Value("\${spring.profiles.active}")
    private val phase: String
) : HandlerMethodArgumentResolver {

    /**
     * Subtypes of AuthorizedPartnersUser are matched too, not just the exact type.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return AuthorizedPartnersUser::class.java.isAssignableFrom(parameter.parameterType)
    }

    /**
     * HTTP Request parameter 에서 access token 을 추출한 후, request 를 보낸 user 의 정보를 추출하고 반환한다.
     * 해당 method 를 사용하는 API 에서 아래와 같이 호출할 수 있다.
     * (토큰 추출, 토큰 유효성 검증, 사용자 정보 추출 작업들이 모두 해당 method 를 거쳐서 진행된다.)
     *
     * ```kotlin
     * @GetMapping("/test")
     * fun test(user: AuthorizedPartnersUser): String {
     *     return user.id
     * }
     * ```
     *
     * @return AuthorizedPartnersUser 를 담은 Mono
     */
    override fun resolveArgument(
        parameter: MethodParameter,
        bindingContext: BindingContext,
        exchange: ServerWebExchange
    ): Mono<Any> = mono {
        val request = exchange.request
        val accessToken = AuthUtils.resolveToken(request)
        try {
            val user = partnersUserTokenProvider.verifyAccessToken(accessToken)
            // Session verification is skipped only when the active profile string is exactly
            // "local"; any other value, including a comma-separated profile list, still verifies
            // the session.
            if (phase != "local") {
                partnersSessionService.verify(
                    userId = user.id,
                    accessToken = accessToken
                )
            }

            // request header 로 부터 IP 추출하여 user 에 추가
            user.ip = HttpHeaderUtils.getClientIp(request)
            // request header 로 부터 appId 추출하여 user 에 추가, do not verify
            val appIdFromRequest = ConsoleAuthUtils.resolveAppId(request)
            // The header appId is set on the user only when present; it is checked later
            // only if the APP policy applies.
            if (appIdFromRequest != null) {
                user.appId = appIdFromRequest
            }

            // 해당 uri 접근에 인가된 권한이 있는지 검증한다. @Authorize 내 설정된 role, policy 가 존재하지 않으면 access denied 처리한다. roles 가 null 경우(*값이 존재하는 policy 경우)에는 MASTER 와 ISKRA-MASTER 인 사용자만 접근 가능하다.
            if (ConsoleAuthUtils.isOnlyAccessIskraMaster(parameter)) {
                // Only an ISKRA-MASTER role passes here; MASTER alone is denied.
                val hasRoles = authorizeGrpcClient.hasRole(
                    companyId = user.companyId,
                    userId = user.id,
                    roleIds = listOf(ISKRA_MASTER)
                )
                if (hasRoles.not()) {
                    throw AccessDeniedException(message = ISKRA_MASTER)
                }

            } else {
                val authorizeMap = ConsoleAuthUtils.getAuthorizeAnnotation(parameter)
                // Override annotation @Authorize 존재 여부에 따라 role 인가 로직 처리
                if (ConsoleAuthUtils.hasAuthorizeAnnotation(parameter)) {
                    // MASTER and ISKRA-MASTER are always allowed alongside the annotation's roles.
                    // The set keeps insertion order and drops duplicates, so roles {"EDITOR"}
                    // gives the denial message "[MASTER, EDITOR]", with ISKRA-MASTER left out.
                    val roles = mutableSetOf<String>()
                    roles.add("MASTER")
                    roles.add(ISKRA_MASTER)
                    authorizeMap[AUTHORIZATION_KEY_ROLES]?.let(roles::addAll)

                    val hasRoles =
                        authorizeGrpcClient.hasRole(
                            companyId = user.companyId,
                            userId = user.id,
                            roleIds = roles.toList()
                        )
                    if (hasRoles.not()) {
                        throw AccessDeniedException(message = roles.filter { roleId -> roleId != ISKRA_MASTER }
                            .joinToString(prefix = "[", postfix = "]", separator = ", "))
                    }
                }

                // @policy 존재 여부별로 인가 체크 방법 용 개발 필요
                val policies = authorizeMap[AUTHORIZATION_KEY_POLICY]
                if (policies != null) {
                    // Policy types other than APP are ignored and grant access without a check.
                    for (policy in policies) {
                        when (policy) {
                            AuthorizationPolicy.APP.type -> {
                                // The app must have an appId, must exist, and must be granted to
                                // the user, checked in that order so each failure raises its own
                                // exception.
                                val appId = user.appId ?: throw AppIdEmptyException()
                                val isAppExist = consoleGrpcClient.isExistApp(appId)
                                if (isAppExist.not()) {
                                    throw NotMatchedAppIdException()
                                }
                                checkAppPermission(user.companyId, user.id, appId)
                            }
                        }
                    }
                }
            }

            // access token 에서 추출한 만료 일시 기준으로 만료기간 지난 token 일 경우 새로운 토큰 발행 후 cookie 에 담아서 내려주는 로직
            if (AuthUtils.isAfterRefreshExpireTime(user.expiresAt, consoleAuthProperties.cookie.refreshAge)) {
                // Reissue happens only after all authorization checks pass, so a denied request
                // never receives a fresh token. set replaces any Set-Cookie header already on the
                // response.
                val token = partnersUserTokenProvider.generateUserToken(user.id, user.companyId)
                if (phase != "local") {
                    partnersSessionService.refresh(
                        userId = user.id,
                        oldAccessToken = accessToken,
                        newAccessToken = token.accessToken
                    )
                }
                exchange.response.headers.set(
                    HttpHeaders.SET_COOKIE,
                    partnersCookieProvider.generate(token.accessToken).toString()
                )
            }

            user

        } catch (e: IskraException) {
            // Only expired or invalid token errors clear the cookie; access-denied and app-id
            // errors keep it, so the user stays signed in. Every error is rethrown either way.
            if (e is ExpiredAccessTokenException || e is InvalidAccessTokenException) {
                logger.warn(e) { "[Console user] remove cookie. ${e.message}" }
                exchange.response.headers.set(HttpHeaders.SET_COOKIE, partnersCookieProvider.remove().toString())
            }
            throw e
        }
    }

    /**
     * App(관리자 웹) 접근권한 체크
     *
     * @param companyId user's company id
     * @param userId user id
     * @param appId request header appId
     */
    private suspend fun checkAppPermission(companyId: String, userId: String, appId: String) {
        val permissions = authorizeGrpcClient.getApps(companyId = companyId, userId = userId)
        // Denial carries no message, unlike the role checks.
        if (!permissions.appIds.toSet().contains(appId)) {
            throw AccessDeniedException()
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
        private const val ISKRA_MASTER = "ISKRA-MASTER"
    }
}
