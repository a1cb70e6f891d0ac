/*
 * Serves the same flow for two consoles, admin and partners. Login mints a token, saves a session
 * keyed by user and token, and returns the token both in the body and as a Set-Cookie. Logout
 * removes one session or all of the user's sessions and answers with a deleting cookie. The read
 * endpoints only echo the user that the library resolves from the request, so the tests can see
 * what the argument resolvers and Authorize checks produced. The console tests show that a token
 * whose session is gone answers 401, so a session must be saved before its token is used.
 */
package world.iskra.example

import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseEntity
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import world.iskra.common.auth.console.domain.ConsoleUserToken
import world.iskra.common.auth.console.domain.annotation.Authorize
import world.iskra.common.auth.console.domain.policy.AuthorizationPolicy
import world.iskra.common.auth.console.provider.IskraAdminUserTokenProvider
import world.iskra.common.auth.console.provider.PartnersUserTokenProvider
import world.iskra.common.auth.console.provider.cookie.IskraAdminCookieProvider
import world.iskra.common.auth.console.provider.cookie.PartnersCookieProvider
import world.iskra.common.auth.console.service.IskraAdminSessionService
import world.iskra.common.auth.console.service.PartnersSessionService
import world.iskra.common.base.core.security.AuthUtils
import world.iskra.common.base.domain.auth.user.AuthorizedIskraAdminUser
import world.iskra.common.base.domain.auth.user.AuthorizedPartnersUser

/**
 * Signs users of both consoles in and out, and answers the user that the library resolves for
 * each kind of handler.
 */
@RestController
class ExampleController(
    private val iskraAdminUserTokenProvider: IskraAdminUserTokenProvider,
    private val iskraAdminCookieProvider: IskraAdminCookieProvider,
    private val iskraAdminSessionService: IskraAdminSessionService,
    private val partnersUserTokenProvider: PartnersUserTokenProvider,
    private val partnersCookieProvider: PartnersCookieProvider,
    private val partnersSessionService: PartnersSessionService,
) {

    /**
     * Takes the ids as given and mints a token for them. The session is saved before the response
     * is returned, so the first request that carries the token finds a matching session.
     */
    @PostMapping("/admin/login")
    suspend fun adminLogin(@RequestParam userId: String, @RequestParam companyId: String): ResponseEntity<ConsoleUserToken> {
        val token = iskraAdminUserTokenProvider.generateUserToken(userId = userId, companyId = companyId)
        iskraAdminSessionService.save(userId = userId, accessToken = token.accessToken)
        // The one access token goes out twice: in the JSON body for callers that send it as a
        // Bearer header, and as the console's cookie.
        return ResponseEntity.ok()
            .header(HttpHeaders.SET_COOKIE, iskraAdminCookieProvider.generate(token.accessToken).toString())
            .body(token)
    }

    /**
     * The user is resolved before the body runs. An expired, invalid or already removed token
     * therefore fails with 401 before any session is touched.
     */
    @PostMapping("/admin/logout")
    suspend fun adminLogout(
        user: AuthorizedIskraAdminUser,
        request: ServerHttpRequest,
        @RequestParam(defaultValue = "false") all: Boolean,
    ): ResponseEntity<Unit> {
        // With all=true every session of the user is dropped, signing out other devices too.
        // Otherwise only the session of this request's Bearer token is dropped. resolveToken reads
        // only the Authorization header, so a call carrying just the cookie raises
        // InvalidAccessTokenException here.
        if (all) {
            iskraAdminSessionService.removeAll(userId = user.id)
        } else {
            iskraAdminSessionService.remove(userId = user.id, accessToken = AuthUtils.resolveToken(request))
        }
        // The cookie is cleared in both branches, and the answer has no body.
        return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, iskraAdminCookieProvider.remove().toString()).build()
    }

    /**
     * Echoes the resolved user as JSON, so its id, companyId and expiresAt show what the token
     * carried.
     */
    @GetMapping("/admin/me")
    fun adminMe(user: AuthorizedIskraAdminUser) = user

    /**
     * Requires EDITOR. IskraAdminConsoleTest shows that an ISKRA-MASTER user passes this check
     * too.
     */
    @Authorize(roles = ["EDITOR"])
    @GetMapping("/admin/editor")
    fun adminEditor(user: AuthorizedIskraAdminUser) = user

    /**
     * Only ISKRA-MASTER passes; an EDITOR user gets 403.
     */
    @Authorize(onlyAccessIskraMaster = true)
    @GetMapping("/admin/master")
    fun adminMaster(user: AuthorizedIskraAdminUser) = user

    /**
     * Same flow as adminLogin, but with the partners provider, cookie and session service. The
     * token is signed with the partners key, and an admin provider rejects it.
     */
    @PostMapping("/partners/login")
    suspend fun partnersLogin(@RequestParam userId: String, @RequestParam companyId: String): ResponseEntity<ConsoleUserToken> {
        val token = partnersUserTokenProvider.generateUserToken(userId = userId, companyId = companyId)
        partnersSessionService.save(userId = userId, accessToken = token.accessToken)
        return ResponseEntity.ok()
            .header(HttpHeaders.SET_COOKIE, partnersCookieProvider.generate(token.accessToken).toString())
            .body(token)
    }

    /**
     * Mirrors adminLogout, using the partners session service and the partners cookie.
     */
    @PostMapping("/partners/logout")
    suspend fun partnersLogout(
        user: AuthorizedPartnersUser,
        request: ServerHttpRequest,
        @RequestParam(defaultValue = "false") all: Boolean,
    ): ResponseEntity<Unit> {
        if (all) {
            partnersSessionService.removeAll(userId = user.id)
        } else {
            partnersSessionService.remove(userId = user.id, accessToken = AuthUtils.resolveToken(request))
        }
        return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, partnersCookieProvider.remove().toString()).build()
    }

    /**
     * The partners user also carries ip and appId taken from the request headers, as
     * PartnersConsoleTest checks.
     */
    @GetMapping("/partners/me")
    fun partnersMe(user: AuthorizedPartnersUser) = user

    /**
     * PartnersConsoleTest shows that roles beside EDITOR pass here too: the owner user gets
     * through.
     */
    @Authorize(roles = ["EDITOR"])
    @GetMapping("/partners/editor")
    fun partnersEditor(user: AuthorizedPartnersUser) = user

    @Authorize(onlyAccessIskraMaster = true)
    @GetMapping("/partners/master")
    fun partnersMaster(user: AuthorizedPartnersUser) = user

    /**
     * The APP policy reads X-Iskra-App-Id. A missing or nonexistent id answers 400, and an
     * existing app that is not granted to the user answers 403.
     */
    @Authorize(policies = [AuthorizationPolicy.APP])
    @GetMapping("/partners/app")
    fun partnersApp(user: AuthorizedPartnersUser) = user
}
