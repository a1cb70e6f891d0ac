/*
 * Two authorization policies, each paired with its lowercase string form.
 */
package world.iskra.common.auth.console.domain.policy

enum class AuthorizationPolicy(val type: String) {
  APP("app"),
  ISKRA_MASTER("iskra-master")
}
