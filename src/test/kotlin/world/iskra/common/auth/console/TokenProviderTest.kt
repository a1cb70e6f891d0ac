/*
 * Checks the two token providers directly. A minted token verifies back into the same user, and
 * each console's key refuses the other console's tokens. Bad tokens map to the library's 401
 * exceptions with their codes.
 */
package world.iskra.common.auth.console

import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpStatus
import world.iskra.common.auth.console.provider.IskraAdminUserTokenProvider
import world.iskra.common.auth.console.provider.PartnersUserTokenProvider
import world.iskra.common.base.core.exception.ExpiredAccessTokenException
import world.iskra.common.base.core.exception.InvalidAccessTokenException
import world.iskra.common.base.core.security.JwtUtils
import world.iskra.example.ExampleApplication

@SpringBootTest(classes = [ExampleApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenProviderTest(
    @Autowired val iskraAdminUserTokenProvider: IskraAdminUserTokenProvider,
    @Autowired val partnersUserTokenProvider: PartnersUserTokenProvider,
) {

    @Test
    fun `a token verifies back into its user under its own console's key only`() {
        // issuedAt is read before minting, so expiresAt minus issuedAt is the 3600-second
        // lifetime. It is 3601 if a second boundary passes in between.
        val issuedAt = Instant.now().epochSecond
        val adminToken = iskraAdminUserTokenProvider.generateUserToken(userId = "u1", companyId = "c1")
        val admin = iskraAdminUserTokenProvider.verifyAccessToken(adminToken.accessToken)
        assertEquals(listOf("u1", "c1"), listOf(admin.id, admin.companyId))
        assertTrue(admin.expiresAt - issuedAt in 3600..3601)

        val partnersToken = partnersUserTokenProvider.generateUserToken(userId = "u2", companyId = "c2")
        val partner = partnersUserTokenProvider.verifyAccessToken(partnersToken.accessToken)
        assertEquals(listOf("u2", "c2"), listOf(partner.id, partner.companyId))

        // A token from the other console fails the signature check, which JwtUtils catches as a
        // JwtException and turns into InvalidAccessTokenException.
        assertThrows<InvalidAccessTokenException> { partnersUserTokenProvider.verifyAccessToken(adminToken.accessToken) }
        assertThrows<InvalidAccessTokenException> { iskraAdminUserTokenProvider.verifyAccessToken(partnersToken.accessToken) }
        // A string that is not a JWT also ends as InvalidAccessTokenException, with code
        // INVALID_ACCESS_TOKEN.
        val garbage = assertThrows<InvalidAccessTokenException> { iskraAdminUserTokenProvider.verifyAccessToken("garbage") }
        assertEquals("INVALID_ACCESS_TOKEN", garbage.code)
    }

    @Test
    fun `an expired token raises ExpiredAccessTokenException, a 401`() {
        // An expiresIn of -1 sets exp one second before iat, so parsing throws
        // ExpiredJwtException. JwtUtils maps that to 401 with code EXPIRED_ACCESS_TOKEN.
        val expired = JwtUtils.generate("u1", -1, partnersUserTokenProvider.accessTokenKey, mapOf("cid" to "c1"))
        val e = assertThrows<ExpiredAccessTokenException> { partnersUserTokenProvider.verifyAccessToken(expired) }
        assertEquals(HttpStatus.UNAUTHORIZED to "EXPIRED_ACCESS_TOKEN", e.status to e.code)
    }
}
