/*
 * Issues and reads signed access tokens for partner console users. Spring calls init after
 * construction to derive the HMAC key; generateUserToken signs the user id as subject plus the
 * company id under a custom claim, and verifyAccessToken reads them back with the same key and
 * claim name.
 */
package world.iskra.common.auth.console.provider

import io.jsonwebtoken.security.Keys

import java.security.Key

import javax.annotation.PostConstruct

import org.springframework.stereotype.Component

import world.iskra.common.auth.console.config.property.PartnersAuthProperties
import world.iskra.common.auth.console.domain.ConsoleUserToken
import world.iskra.common.base.core.security.JwtUtils
import world.iskra.common.base.domain.auth.user.AuthorizedPartnersUser

@Component
class PartnersUserTokenProvider(
    private val partnersAuthProperties: PartnersAuthProperties,
) {

    companion object {
        const val COMPANY_ID_TOKEN_FIELD = "cid"
    }

    lateinit var accessTokenKey: Key

    @PostConstruct
    fun init() {
        // Keys.hmacShaKeyFor throws for secrets under 32 bytes once UTF-8 encoded, and the
        // HMAC-SHA variant it picks follows the key length.
        accessTokenKey = Keys.hmacShaKeyFor(partnersAuthProperties.accessToken.secret.toByteArray())
    }

    fun generateUserToken(
        userId: String,
        companyId: String,
    ): ConsoleUserToken {
        return ConsoleUserToken(
            userId,
            accessToken = JwtUtils.generate(
                subject = userId,
                expiresIn = partnersAuthProperties.accessToken.expiresIn,
                key = accessTokenKey,
                customClaims = mapOf(Pair(COMPANY_ID_TOKEN_FIELD, companyId)),
            ),
            expiresIn = partnersAuthProperties.accessToken.expiresIn,
        )
    }

    fun verifyAccessToken(
        accessToken: String,
    ): AuthorizedPartnersUser {
        val claims = JwtUtils.getClaimsAfterValidation(token = accessToken, key = accessTokenKey)

        // Absent claims become the string "null" through nullable toString, and an absent exp
        // makes toLong throw NumberFormatException.
        return AuthorizedPartnersUser(
            accountId = claims.body["sub"].toString(),
            companyId = claims.body[COMPANY_ID_TOKEN_FIELD].toString(),
            expires = claims.body["exp"].toString().toLong(),
        )
    }

}
