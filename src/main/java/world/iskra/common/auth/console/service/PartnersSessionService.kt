/*
 * Partners-console session store that reuses the base Redis session handling under the PARTNERS
 * session type, with the active Spring profile as the key's phase.
 */
package world.iskra.common.auth.console.service

import org.springframework.beans.factory.annotation.Value
import org.springframework.data.redis.core.ReactiveRedisOperations
import org.springframework.stereotype.Component

import world.iskra.common.auth.console.config.property.PartnersAuthProperties
import world.iskra.common.base.domain.auth.session.AuthSessionTokenType

@Component
class PartnersSessionService(
    @Value("\${spring.profiles.active}")
    val phase: String,
    reactiveRedisOperations: ReactiveRedisOperations<String, Any>,
    val partnersAuthProperties: PartnersAuthProperties
) : AbstractSessionService(phase, reactiveRedisOperations) {

    override fun sessionType(): AuthSessionTokenType = AuthSessionTokenType.PARTNERS

    /**
     * The configured expiresIn, read as seconds, sets both the Redis key TTL and the expiry
     * cut-off in verify.
     */
    override fun accessTokenExpiredAt(): Long = partnersAuthProperties.accessToken.expiresIn.toLong()
}
