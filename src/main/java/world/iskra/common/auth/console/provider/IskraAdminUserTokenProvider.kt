/*
 * Issues and reads signed access tokens for admin console users. Spring runs init after
 * construction to build the HMAC key; generateUserToken then signs the user id as subject and the
 * company id as a claim, and verifyAccessToken reads both back with that key and claim name.
 */
package world.iskra.common.auth.console.provider

import io.jsonwebtoken.security.Keys

import java.security.Key

import javax.annotation.PostConstruct

import org.springframework.stereotype.Component

import world.iskra.common.auth.console.config.property.IskraAdminAuthProperties
import world.iskra.common.auth.console.domain.ConsoleUserToken
import world.iskra.common.base.core.security.JwtUtils
import world.iskra.common.base.domain.auth.user.AuthorizedIskraAdminUser

@Component
class IskraAdminUserTokenProvider(
    private val iskraAdminAuthProperties: IskraAdminAuthProperties,
) {

    companion object {
        const val COMPANY_ID_TOKEN_FIELD = "cid"
    }

    lateinit var accessTokenKey: Key

    @PostConstruct
    fun init() {
        // The jjwt call rejects secrets shorter than 32 bytes and picks the HMAC-SHA strength from
        // the key length.
        accessTokenKey = Keys.hmacShaKeyFor(iskraAdminAuthProperties.accessToken.secret.toByteArray())
    }

    fun generateUserToken(
        userId: String,
        companyId: String,
    ): ConsoleUserToken {
        return ConsoleUserToken(
            userId,
            accessToken = JwtUtils.generate(
                subject = userId,
                expiresIn = iskraAdminAuthProperties.accessToken.expiresIn,
                key = accessTokenKey,
                customClaims = mapOf(Pair(COMPANY_ID_TOKEN_FIELD, companyId)),
            ),
            expiresIn = iskraAdminAuthProperties.accessToken.expiresIn,
        )
    }

    fun verifyAccessToken(
        accessToken: String,
    ): AuthorizedIskraAdminUser {
        val claims = JwtUtils.getClaimsAfterValidation(token = accessToken, key = accessTokenKey)

        // A missing claim turns into the text "null" through Kotlin's nullable toString, so a
        // token without exp fails in toLong with NumberFormatException.
        return AuthorizedIskraAdminUser(
            accountId = claims.body["sub"].toString(),
            companyId = claims.body[COMPANY_ID_TOKEN_FIELD].toString(),
            expires = claims.body["exp"].toString().toLong(),
        )
    }

}
