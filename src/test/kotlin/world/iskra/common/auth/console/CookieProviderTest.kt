/*
 * Pins the exact Set-Cookie text that each console's cookie provider writes, both for a fresh
 * token and for a removal.
 */
package world.iskra.common.auth.console

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import world.iskra.common.auth.console.provider.cookie.IskraAdminCookieProvider
import world.iskra.common.auth.console.provider.cookie.PartnersCookieProvider
import world.iskra.example.ExampleApplication

/**
 * Boots the whole example app, so the providers take their settings from the app's configuration.
 */
@SpringBootTest(classes = [ExampleApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CookieProviderTest(
    @Autowired val iskraAdminCookieProvider: IskraAdminCookieProvider,
    @Autowired val partnersCookieProvider: PartnersCookieProvider,
) {

    @Test
    fun `each console's cookie carries the token with its settings, and its removal expires at once`() {
        // The admin cookie is named IS_A_TID, uses path /, and is HttpOnly with SameSite Lax. It
        // has no Max-Age or Expires, so the browser keeps it only for its session.
        assertEquals("IS_A_TID=t1; Path=/; Domain=localhost; HttpOnly; SameSite=Lax",
            iskraAdminCookieProvider.generate("t1").toString())
        // Removal keeps the same name, path and domain, because a browser replaces only a cookie
        // that matches all three. Max-Age=0 together with the epoch Expires makes the browser drop
        // it at once, and the value DELETED is just filler.
        assertEquals("IS_A_TID=DELETED; Path=/; Domain=localhost; Max-Age=0; " +
            "Expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly; SameSite=Lax", iskraAdminCookieProvider.remove().toString())
        // The partners cookie uses path /partners and is Secure rather than HttpOnly, with
        // SameSite Strict. It is sent only over HTTPS, and page scripts can read it.
        assertEquals("IS_C_TID=t2; Path=/partners; Domain=localhost; Secure; SameSite=Strict",
            partnersCookieProvider.generate("t2").toString())
        assertEquals("IS_C_TID=DELETED; Path=/partners; Domain=localhost; Max-Age=0; " +
            "Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; SameSite=Strict", partnersCookieProvider.remove().toString())
    }
}
