/*
 * Builds the response cookies that carry and clear the admin console access token, taking domain,
 * path, secure, SameSite and HttpOnly from configured properties.
 */
package world.iskra.common.auth.console.provider.cookie

import org.springframework.http.ResponseCookie
import org.springframework.stereotype.Component

import world.iskra.common.auth.console.config.property.IskraAdminAuthProperties

@Component
class IskraAdminCookieProvider(
    private val iskraAdminAuthProperties: IskraAdminAuthProperties,
) {

    fun generate(
        accessToken: String,
    ): ResponseCookie {
        // No maxAge is set, so the browser keeps the cookie only for the session.
        return ResponseCookie.from("IS_A_TID", accessToken)
            .domain(iskraAdminAuthProperties.cookie.domain)
            .path(iskraAdminAuthProperties.cookie.path)
            .secure(iskraAdminAuthProperties.cookie.secure)
            .sameSite(iskraAdminAuthProperties.cookie.sameSite)
            .httpOnly(iskraAdminAuthProperties.cookie.httpOnly)
            .build()
    }

    fun remove(
    ): ResponseCookie {
        // The browser drops the cookie only when name, domain and path match those used in
        // generate, and a maxAge of zero ends it at once.
        return ResponseCookie.from("IS_A_TID", "DELETED")
            .domain(iskraAdminAuthProperties.cookie.domain)
            .path(iskraAdminAuthProperties.cookie.path)
            .secure(iskraAdminAuthProperties.cookie.secure)
            .maxAge(0L)
            .sameSite(iskraAdminAuthProperties.cookie.sameSite)
            .httpOnly(iskraAdminAuthProperties.cookie.httpOnly)
            .build()
    }

}
