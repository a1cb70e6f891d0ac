package world.iskra.common.base.core.security

import java.time.Instant

import org.springframework.http.HttpHeaders
import org.springframework.http.server.reactive.ServerHttpRequest

import world.iskra.common.base.core.exception.InvalidAccessTokenException

/**
 * Reads the access token of a request and tells when a token is due for a new one.
 */
object AuthUtils {

    private const val BEARER_PREFIX = "Bearer "

    /**
     * The token of the `Authorization: Bearer <token>` header.
     */
    fun resolveToken(request: ServerHttpRequest): String {
        val authorization = request.headers.getFirst(HttpHeaders.AUTHORIZATION)
        if (authorization == null || !authorization.startsWith(BEARER_PREFIX)) {
            throw InvalidAccessTokenException("Cannot find access token.")
        }
        return authorization.substring(BEARER_PREFIX.length)
    }

    /**
     * True once the token, which expires at the epoch second expiresAt, has less than refreshAge
     * seconds left.
     */
    fun isAfterRefreshExpireTime(expiresAt: Long, refreshAge: Int): Boolean =
        expiresAt - Instant.now().epochSecond < refreshAge
}
