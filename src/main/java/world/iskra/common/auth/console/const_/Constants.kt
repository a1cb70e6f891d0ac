/*
 * Shared string keys for roles, policy and an only-access-iskra-master flag.
 */
package world.iskra.common.auth.console.const_

const val AUTHORIZATION_KEY_ROLES = "roles"
const val AUTHORIZATION_KEY_POLICY = "policy"
const val AUTHORIZATION_KEY_ONLY_ACCESS_ISKRA_MASTER = "onlyAccessIskraMaster"
