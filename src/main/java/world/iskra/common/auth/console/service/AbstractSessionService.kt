/*
 * Keeps console login sessions in Redis as one hash per user that maps each live access token to
 * its save time. Subclasses supply the session type, which goes into the key, and the token
 * lifetime in seconds, which sets both the key's TTL and the cut-off in verify.
 */
package world.iskra.common.auth.console.service

import java.time.Duration
import java.time.Instant

import org.springframework.data.redis.core.ReactiveRedisOperations
import org.springframework.data.redis.core.deleteAndAwait
import org.springframework.data.redis.core.expireAndAwait
import org.springframework.data.redis.core.getAndAwait
import org.springframework.data.redis.core.putAndAwait
import org.springframework.data.redis.core.removeAndAwait

import world.iskra.common.base.core.exception.ExpiredAccessTokenException
import world.iskra.common.base.core.exception.InvalidAccessTokenException
import world.iskra.common.base.domain.auth.session.AuthSessionTokenType

abstract class AbstractSessionService(
    private val phase: String,
    private val reactiveRedisOperations: ReactiveRedisOperations<String, Any>
) {

    companion object {
        private const val SESSION_PREFIX = "AUTH_CONSOLE_COMMON::SESSION::"
    }

    abstract fun sessionType(): AuthSessionTokenType
    abstract fun accessTokenExpiredAt(): Long

    // Each access token is a hash field whose value is the epoch second it was saved at
    suspend fun save(userId: String, accessToken: String) {
        val key = createKey(userId)
        reactiveRedisOperations.opsForHash<String, Any>()
            .putAndAwait(key, accessToken, Instant.now().epochSecond)
        // The TTL covers the whole hash and restarts on every save, so older tokens can stay past
        // their own lifetime; verify therefore checks each token's stored time.
        reactiveRedisOperations.expireAndAwait(key, Duration.ofSeconds(accessTokenExpiredAt()))
    }

    suspend fun remove(userId: String, accessToken: String) {
        reactiveRedisOperations.opsForHash<String, Any>().removeAndAwait(
            createKey(userId),
            accessToken
        )
    }

    /**
     * Deletes the user's whole hash, ending every session of this type for that user.
     */
    suspend fun removeAll(userId: String) =
        reactiveRedisOperations.deleteAndAwait(createKey(userId))

    suspend fun verify(userId: String, accessToken: String) {
        val timestamp = reactiveRedisOperations.opsForHash<String, Any>().getAndAwait(
            createKey(userId),
            accessToken
        )?: throw InvalidAccessTokenException("Cannot find session.")

        // Saved at second 1000 with a 3600-second lifetime, a token passes through second 4600 and
        // fails from 4601.
        val expiredAt = timestamp.toString().toInt() + accessTokenExpiredAt()
        if (expiredAt >= Instant.now().epochSecond) return

        // Once dropped, the token later fails as a missing session.
        remove(userId, accessToken)
        throw ExpiredAccessTokenException()
    }

    suspend fun refresh(userId: String, oldAccessToken: String, newAccessToken: String) {
        remove(userId, oldAccessToken)
        save(userId, newAccessToken)
    }

    /**
     * Phase and session type keep each profile's and each subclass's sessions in separate hashes.
     */
    private fun createKey(userId: String) = "${phase}::${SESSION_PREFIX}::${sessionType().name}::$userId"

}
