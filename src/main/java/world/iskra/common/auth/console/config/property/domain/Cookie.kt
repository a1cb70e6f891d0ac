/*
 * Cookie settings nested under the cookie key of both console property classes.
 */
package world.iskra.common.auth.console.config.property.domain

data class Cookie(
    val domain: String,
    val path: String,
    val secure: Boolean,
    val sameSite: String,
    val httpOnly: Boolean,
    val refreshAge: Int
)
