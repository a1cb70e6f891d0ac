/*
 * Drives the partners endpoints over HTTP as IskraAdminConsoleTest does for the admin ones. It
 * adds the request data the partners user carries: the client IP from X-Forwarded-For and the app
 * id from X-Iskra-App-Id. It also covers removing all of a user's sessions at once, and the APP
 * policy, whose outcome depends on whether an app id exists and whether it is granted to the user.
 */
package world.iskra.common.auth.console

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpHeaders
import org.springframework.test.web.reactive.server.WebTestClient
import world.iskra.common.auth.console.domain.ConsoleUserToken
import world.iskra.common.auth.console.provider.PartnersUserTokenProvider
import world.iskra.common.auth.console.service.PartnersSessionService
import world.iskra.common.base.core.security.JwtUtils
import world.iskra.example.ExampleApplication

/**
 * Calls the example app's partners console handlers as a client does.
 */
@SpringBootTest(classes = [ExampleApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PartnersConsoleTest(
    @Autowired val webTestClient: WebTestClient,
    @Autowired val partnersUserTokenProvider: PartnersUserTokenProvider,
    @Autowired val partnersSessionService: PartnersSessionService,
) {

    private fun login(userId: String): String = webTestClient.post().uri("/partners/login?userId=$userId&companyId=c1")
        .exchange().expectStatus().isOk.expectBody(ConsoleUserToken::class.java).returnResult().responseBody!!.accessToken

    /**
     * The app id header is set only when appId is given, so the missing-header case of the APP
     * policy can be tried.
     */
    private fun call(path: String, token: String, appId: String? = null) =
        webTestClient.get().uri(path).header(HttpHeaders.AUTHORIZATION, "Bearer $token")
            .headers { headers -> appId?.let { headers.set("X-Iskra-App-Id", it) } }.exchange()

    @Test
    fun `a signed-in user is resolved with its IP and app id until all its sessions are removed`() {
        val token = login("viewer")
        webTestClient.get().uri("/partners/me").header(HttpHeaders.AUTHORIZATION, "Bearer $token")
            .header("X-Iskra-App-Id", "app9").header("X-Forwarded-For", "203.0.113.7, 10.0.0.1").exchange()
            .expectStatus().isOk.expectBody()
            .jsonPath("$.id").isEqualTo("viewer").jsonPath("$.companyId").isEqualTo("c1")
            .jsonPath("$.ip").isEqualTo("203.0.113.7").jsonPath("$.appId").isEqualTo("app9")
        // With all=true, every session of viewer is removed, so the same token is refused
        // afterwards.
        webTestClient.post().uri("/partners/logout?all=true").header(HttpHeaders.AUTHORIZATION, "Bearer $token").exchange()
            .expectStatus().isOk.expectHeader().valueMatches(HttpHeaders.SET_COOKIE, "IS_C_TID=DELETED;.*Max-Age=0.*")
        call("/partners/me", token).expectStatus().isUnauthorized
    }

    @Test
    fun `Authorize roles are granted with MASTER and ISKRA-MASTER beside them, and onlyAccessIskraMaster to ISKRA-MASTER alone`() {
        val owner = login("owner")
        call("/partners/editor", login("editor")).expectStatus().isOk
        // The owner user passes the EDITOR check, although it signed in under a different user id
        // than editor.
        call("/partners/editor", owner).expectStatus().isOk
        call("/partners/editor", login("viewer")).expectStatus().isForbidden
        call("/partners/master", login("master")).expectStatus().isOk
        // Passing the EDITOR check does not mean passing onlyAccessIskraMaster: owner is refused
        // here.
        call("/partners/master", owner).expectStatus().isForbidden
    }

    @Test
    fun `the APP policy needs an app id of an existing app granted to the user`() {
        val owner = login("owner")
        // A missing header and an app id that does not exist both answer 400, each with its own
        // message. An existing app that is not granted to owner answers 403, and app1 is both
        // existing and granted.
        call("/partners/app", owner).expectStatus().isBadRequest
            .expectBody().jsonPath("$.message").isEqualTo("`X-Iskra-App-Id` header must not be null.")
        call("/partners/app", owner, appId = "app9").expectStatus().isBadRequest
            .expectBody().jsonPath("$.message").isEqualTo("Not matched app id.")
        call("/partners/app", owner, appId = "app2").expectStatus().isForbidden
        call("/partners/app", owner, appId = "app1").expectStatus().isOk
    }

    @Test
    fun `an expired or invalid token answers 401 and clears the cookie`() {
        // As for admin: an expired token signed with the partners key, and an unparseable string,
        // each answer 401 and clear the IS_C_TID cookie.
        val expired = JwtUtils.generate("viewer", -1, partnersUserTokenProvider.accessTokenKey, mapOf("cid" to "c1"))
        for (token in listOf(expired, "garbage")) {
            call("/partners/me", token).expectStatus().isUnauthorized
                .expectHeader().valueMatches(HttpHeaders.SET_COOKIE, "IS_C_TID=DELETED;.*Max-Age=0.*")
        }
    }

    @Test
    fun `a token near expiry gets a new cookie whose token replaces it`() {
        // The same renewal check as for admin, under the partners key and session service. After
        // renewal the old token's session is gone.
        val old = JwtUtils.generate("renewer", 60, partnersUserTokenProvider.accessTokenKey, mapOf("cid" to "c1"))
        runBlocking { partnersSessionService.save("renewer", old) }
        val renewed = call("/partners/me", old).expectStatus().isOk.returnResult(String::class.java)
            .responseCookies.getFirst("IS_C_TID")!!.value
        call("/partners/me", renewed).expectStatus().isOk.expectHeader().doesNotExist(HttpHeaders.SET_COOKIE)
        call("/partners/me", old).expectStatus().isUnauthorized
    }
}
