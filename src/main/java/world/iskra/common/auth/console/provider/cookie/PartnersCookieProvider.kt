/*
 * Builds the response cookies that set and clear the partner console access token, with attributes
 * read from configured properties.
 */
package world.iskra.common.auth.console.provider.cookie

import org.springframework.http.ResponseCookie
import org.springframework.stereotype.Component

import world.iskra.common.auth.console.config.property.PartnersAuthProperties

@Component
class PartnersCookieProvider(
    private val partnersAuthProperties: PartnersAuthProperties,
) {

    fun generate(
        accessToken: String,
    ): ResponseCookie {
        // Without maxAge the cookie has no expiry attribute, so it lasts only for the browser
        // session.
        return ResponseCookie.from("IS_C_TID", accessToken)
            .domain(partnersAuthProperties.cookie.domain)
            .path(partnersAuthProperties.cookie.path)
            .secure(partnersAuthProperties.cookie.secure)
            .sameSite(partnersAuthProperties.cookie.sameSite)
            .httpOnly(partnersAuthProperties.cookie.httpOnly)
            .build()
    }

    fun remove(
    ): ResponseCookie {
        // Zero maxAge tells the browser to discard the cookie, which matches the one from generate
        // only because name, domain and path are the same.
        return ResponseCookie.from("IS_C_TID", "DELETED")
            .domain(partnersAuthProperties.cookie.domain)
            .path(partnersAuthProperties.cookie.path)
            .secure(partnersAuthProperties.cookie.secure)
            .maxAge(0L)
            .sameSite(partnersAuthProperties.cookie.sameSite)
            .httpOnly(partnersAuthProperties.cookie.httpOnly)
            .build()
    }

}
