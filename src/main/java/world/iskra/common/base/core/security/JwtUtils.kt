package world.iskra.common.base.core.security

import io.jsonwebtoken.Claims
import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jws
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.security.Key
import java.util.Date

import world.iskra.common.base.core.exception.ExpiredAccessTokenException
import world.iskra.common.base.core.exception.InvalidAccessTokenException

/**
 * Signs and checks HS256 JWTs. A failed check raises only ExpiredAccessTokenException or
 * InvalidAccessTokenException, the two errors on which the resolvers clear the token cookie.
 */
object JwtUtils {

    /**
     * sub is the subject, iat now and exp now plus expiresIn seconds, beside the custom claims.
     */
    fun generate(subject: String, expiresIn: Int, key: Key, customClaims: Map<String, Any>): String {
        val now = System.currentTimeMillis()
        return Jwts.builder()
            .addClaims(customClaims)
            .setSubject(subject)
            .setIssuedAt(Date(now))
            .setExpiration(Date(now + expiresIn * 1000L))
            .signWith(key, SignatureAlgorithm.HS256)
            .compact()
    }

    fun getClaimsAfterValidation(token: String, key: Key): Jws<Claims> {
        try {
            return Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token)
        } catch (e: ExpiredJwtException) {
            throw ExpiredAccessTokenException(ex = e)
        } catch (e: JwtException) {
            throw InvalidAccessTokenException(ex = e)
        } catch (e: IllegalArgumentException) {
            throw InvalidAccessTokenException(ex = e)
        }
    }
}
