/*
 * Holds the admin console's access token and cookie settings, bound through the constructor from
 * keys under the auth.admin prefix.
 */
package world.iskra.common.auth.console.config.property

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding
import world.iskra.common.auth.console.config.property.domain.Cookie
import world.iskra.common.auth.console.config.property.domain.Token

/**
 * It has the same shape as the partners properties, and only the prefix separates the two.
 */
@ConstructorBinding
@ConfigurationProperties(prefix = "auth.admin")
data class IskraAdminAuthProperties(val accessToken: Token, val cookie: Cookie)
