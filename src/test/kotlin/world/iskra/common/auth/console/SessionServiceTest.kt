/*
 * Exercises the two session services directly against Redis, without HTTP. Sessions are kept per
 * console and per token: several tokens of one user coexist, refresh swaps one token for another,
 * remove drops one and removeAll drops every one. The second test overwrites a token's saved time
 * in the session hash to show expiry by lifetime.
 */
package world.iskra.common.auth.console

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.data.redis.core.ReactiveRedisOperations
import org.springframework.data.redis.core.putAndAwait
import world.iskra.common.auth.console.service.IskraAdminSessionService
import world.iskra.common.auth.console.service.PartnersSessionService
import world.iskra.common.base.core.exception.ExpiredAccessTokenException
import world.iskra.common.base.core.exception.InvalidAccessTokenException
import world.iskra.example.ExampleApplication

@SpringBootTest(classes = [ExampleApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SessionServiceTest(
    @Autowired val iskraAdminSessionService: IskraAdminSessionService,
    @Autowired val partnersSessionService: PartnersSessionService,
    @Autowired val reactiveRedisOperations: ReactiveRedisOperations<String, Any>,
) {

    @Test
    fun `sessions are saved per console, verified, refreshed and removed`() = runBlocking<Unit> {
        // Clears any s1 sessions that an earlier run left in Redis, so the checks start from no
        // sessions.
        iskraAdminSessionService.removeAll("s1")
        iskraAdminSessionService.save("s1", "a")
        iskraAdminSessionService.save("s1", "b")
        iskraAdminSessionService.verify("s1", "a")
        // The same user and token are unknown to the partners service, since each console keeps
        // its own sessions.
        assertThrows<InvalidAccessTokenException> { runBlocking { partnersSessionService.verify("s1", "a") } }

        // refresh replaces a with c: c then verifies and a does not, while b is untouched.
        iskraAdminSessionService.refresh("s1", "a", "c")
        iskraAdminSessionService.verify("s1", "c")
        assertThrows<InvalidAccessTokenException> { runBlocking { iskraAdminSessionService.verify("s1", "a") } }

        iskraAdminSessionService.remove("s1", "c")
        assertThrows<InvalidAccessTokenException> { runBlocking { iskraAdminSessionService.verify("s1", "c") } }
        // b survives the removal of c, so remove drops only the named token.
        iskraAdminSessionService.verify("s1", "b")
        iskraAdminSessionService.removeAll("s1")
        assertThrows<InvalidAccessTokenException> { runBlocking { iskraAdminSessionService.verify("s1", "b") } }
    }

    @Test
    fun `a session past its lifetime raises ExpiredAccessTokenException once and is dropped`() = runBlocking<Unit> {
        // The hash key must match the partners service's own key for s2, and the field is the
        // token. Writing now minus 3601 seconds as its value puts the session one second past the
        // 3600-second lifetime.
        partnersSessionService.save("s2", "a")
        // Saved just over the configured lifetime of 3600 seconds ago.
        reactiveRedisOperations.opsForHash<String, Any>()
            .putAndAwait("dev::AUTH_CONSOLE_COMMON::SESSION::::PARTNERS::s2", "a", Instant.now().epochSecond - 3601)
        // The first verify raises ExpiredAccessTokenException and drops the session, so the second
        // finds nothing and raises InvalidAccessTokenException instead.
        assertThrows<ExpiredAccessTokenException> { runBlocking { partnersSessionService.verify("s2", "a") } }
        assertThrows<InvalidAccessTokenException> { runBlocking { partnersSessionService.verify("s2", "a") } }
    }
}
