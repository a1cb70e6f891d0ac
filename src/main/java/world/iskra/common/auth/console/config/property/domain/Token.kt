/*
 * Access token secret and expiry nested under accessToken in both console property classes.
 */
package world.iskra.common.auth.console.config.property.domain

data class Token(val secret: String, val expiresIn: Int)
