package world.iskra.common.base.domain.auth.user

/**
 * A partners console user read from a verified access token, with the client IP and the
 * requested app id of the request, both null until set.
 */
open class AuthorizedPartnersUser(accountId: String, val companyId: String, expires: Long) {
    val id: String = accountId
    val expiresAt: Long = expires
    var ip: String? = null
    var appId: String? = null
}
