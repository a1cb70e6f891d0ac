package world.iskra.common.base.domain.auth.session

/**
 * Which console a session belongs to; its name is part of the session's Redis key.
 */
enum class AuthSessionTokenType {
    ISKRA_ADMIN,
    PARTNERS
}
