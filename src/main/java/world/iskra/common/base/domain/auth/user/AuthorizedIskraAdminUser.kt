package world.iskra.common.base.domain.auth.user

/**
 * An admin console user read from a verified access token; expiresAt is the token's epoch second
 * of expiry.
 */
open class AuthorizedIskraAdminUser(accountId: String, val companyId: String, expires: Long) {
    val id: String = accountId
    val expiresAt: Long = expires
}
