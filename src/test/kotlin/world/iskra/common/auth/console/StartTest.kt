/*
 * Starts the example app with one bad setting at a time and checks that startup fails for the
 * expected cause.
 */
package world.iskra.common.auth.console

import io.jsonwebtoken.security.WeakKeyException
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.context.properties.bind.BindException
import world.iskra.example.ExampleApplication

/**
 * The example app starts in the other tests; here a bad setting stops its start.
 */
class StartTest {

    /**
     * Runs on a random port and closes the context if it does come up. The failure's cause chain
     * is returned as a sequence, since the root error can sit below the exception that startup
     * throws.
     */
    private fun startFailure(vararg args: String): Sequence<Throwable> {
        val failure = assertThrows<Exception> {
            SpringApplicationBuilder(ExampleApplication::class.java).run("--server.port=0", *args).close()
        }
        return generateSequence<Throwable>(failure) { it.cause }
    }

    @Test
    fun `a missing setting or a secret under 32 bytes stops the start`() {
        // An empty refreshAge fails binding, reported under its kebab-case name.
        assertTrue(startFailure("--auth.console.cookie.refreshAge=").any {
            it is BindException && it.name.toString() == "auth.console.cookie.refresh-age"
        })
        // A secret under 32 bytes is too short for an HS256 key, and jjwt rejects it with
        // WeakKeyException.
        assertTrue(startFailure("--auth.admin.accessToken.secret=under-32-bytes").any { it is WeakKeyException })
    }
}
