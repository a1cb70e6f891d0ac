/*
 * Immutable console user token record in which only userId and accessToken have no default.
 */
package world.iskra.common.auth.console.domain

/**
 * tokenType defaults to "Bearer", and every other optional field defaults to null.
 */
data class ConsoleUserToken(
  val userId: String,
  val name: String? = null,
  val nickname: String? = null,
  val roles: List<String>? = null,
  val accessToken: String,
  val refreshToken: String? = null,
  val tokenType: String? = "Bearer",
  val expiresIn: Int? = null,
  val expiresAt: Long? = null
)
