package world.iskra.common.auth.console.config

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration
import org.springframework.web.reactive.config.WebFluxConfigurer
import world.iskra.common.auth.console.config.property.IskraAdminAuthProperties
import world.iskra.common.auth.console.config.property.PartnersAuthProperties

/**
 * Registers both property classes so they are bound and injectable. No WebFlux callbacks are
 * overridden, so defaults apply.
 */
@Configuration
@EnableConfigurationProperties(PartnersAuthProperties::class, IskraAdminAuthProperties::class)
class AuthConsoleCommonConfig : WebFluxConfigurer
