/*
 * Drives the admin endpoints over HTTP against the app running on a random port. Each test signs
 * in through /admin/login and then calls with a Bearer header. The tests cover the session
 * lifecycle, the role checks, rejection of bad tokens and renewal near expiry. Some tokens are
 * built with the provider's key and saved as sessions by hand, where login could not produce them.
 */
package world.iskra.common.auth.console

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpHeaders
import org.springframework.test.web.reactive.server.WebTestClient
import world.iskra.common.auth.console.domain.ConsoleUserToken
import world.iskra.common.auth.console.provider.IskraAdminUserTokenProvider
import world.iskra.common.auth.console.service.IskraAdminSessionService
import world.iskra.common.base.core.security.JwtUtils
import world.iskra.example.ExampleApplication

/**
 * Calls the example app's admin console handlers as a client does.
 */
@SpringBootTest(classes = [ExampleApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IskraAdminConsoleTest(
    @Autowired val webTestClient: WebTestClient,
    @Autowired val iskraAdminUserTokenProvider: IskraAdminUserTokenProvider,
    @Autowired val iskraAdminSessionService: IskraAdminSessionService,
) {

    /**
     * Signs in under company c1 and keeps only the access token from the body. The calls below
     * pass it by header, never by cookie.
     */
    private fun login(userId: String): String = webTestClient.post().uri("/admin/login?userId=$userId&companyId=c1")
        .exchange().expectStatus().isOk.expectBody(ConsoleUserToken::class.java).returnResult().responseBody!!.accessToken

    private fun call(path: String, token: String) =
        webTestClient.get().uri(path).header(HttpHeaders.AUTHORIZATION, "Bearer $token").exchange()

    @Test
    fun `a signed-in user is resolved from its token and session until it signs out`() {
        val token = login("viewer")
        call("/admin/me", token).expectStatus().isOk.expectBody()
            .jsonPath("$.id").isEqualTo("viewer").jsonPath("$.companyId").isEqualTo("c1")
        // Logout without all removes only this token's session and answers with a deleting cookie.
        webTestClient.post().uri("/admin/logout").header(HttpHeaders.AUTHORIZATION, "Bearer $token").exchange()
            .expectStatus().isOk.expectHeader().valueMatches(HttpHeaders.SET_COOKIE, "IS_A_TID=DELETED;.*Max-Age=0.*")
        // The JWT is still signed and unexpired, so this 401 can only come from the removed
        // session.
        call("/admin/me", token).expectStatus().isUnauthorized
    }

    @Test
    fun `Authorize roles are granted with ISKRA-MASTER beside them, and onlyAccessIskraMaster to it alone`() {
        val editor = login("editor")
        val master = login("master")
        call("/admin/editor", editor).expectStatus().isOk
        call("/admin/editor", master).expectStatus().isOk
        // A valid token that lacks the required role gets 403, not 401.
        call("/admin/editor", login("owner")).expectStatus().isForbidden
        call("/admin/master", master).expectStatus().isOk
        // EDITOR does not satisfy onlyAccessIskraMaster.
        call("/admin/master", editor).expectStatus().isForbidden
    }

    @Test
    fun `an expired or invalid token answers 401 and clears the cookie`() {
        // An expiresIn of -1 puts exp before now. Because the token is signed with the admin key,
        // expiry is its only fault, while the second string cannot be parsed at all.
        val expired = JwtUtils.generate("viewer", -1, iskraAdminUserTokenProvider.accessTokenKey, mapOf("cid" to "c1"))
        // Both failures clear the cookie, so a browser stops sending a token that cannot work.
        for (token in listOf(expired, "garbage")) {
            call("/admin/me", token).expectStatus().isUnauthorized
                .expectHeader().valueMatches(HttpHeaders.SET_COOKIE, "IS_A_TID=DELETED;.*Max-Age=0.*")
        }
    }

    @Test
    fun `a token near expiry gets a new cookie whose token replaces it`() {
        // The 60-second token is saved as a session by hand, because login would mint a
        // full-length one. It is near enough to expiry that the first call answers with a new
        // cookie.
        val old = JwtUtils.generate("renewer", 60, iskraAdminUserTokenProvider.accessTokenKey, mapOf("cid" to "c1"))
        runBlocking { iskraAdminSessionService.save("renewer", old) }
        val renewed = call("/admin/me", old).expectStatus().isOk.returnResult(String::class.java)
            .responseCookies.getFirst("IS_A_TID")!!.value
        // The renewed token is far from expiry, so no further cookie is sent. The old token is
        // then refused, showing that renewal replaced its session rather than adding one.
        call("/admin/me", renewed).expectStatus().isOk.expectHeader().doesNotExist(HttpHeaders.SET_COOKIE)
        call("/admin/me", old).expectStatus().isUnauthorized
    }
}
