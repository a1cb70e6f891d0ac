package world.iskra.common.auth.console.config

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration
import org.springframework.web.reactive.config.WebFluxConfigurer
import org.springframework.web.reactive.result.method.annotation.ArgumentResolverConfigurer
import world.iskra.common.auth.console.config.property.IskraAdminAuthProperties
import world.iskra.common.auth.console.config.property.PartnersAuthProperties
import world.iskra.common.auth.console.resolver.IskraAdminAuthenticationArgumentResolver
import world.iskra.common.auth.console.resolver.PartnersAuthenticationArgumentResolver

/**
 * Registers both property classes so they are bound and injectable, and both argument resolvers
 * with WebFlux, so handler parameters of the two console user types are resolved.
 */
@Configuration
@EnableConfigurationProperties(PartnersAuthProperties::class, IskraAdminAuthProperties::class)
class AuthConsoleCommonConfig(
    private val iskraAdminAuthenticationArgumentResolver: IskraAdminAuthenticationArgumentResolver,
    private val partnersAuthenticationArgumentResolver: PartnersAuthenticationArgumentResolver,
) : WebFluxConfigurer {

    override fun configureArgumentResolvers(configurer: ArgumentResolverConfigurer) {
        configurer.addCustomResolver(iskraAdminAuthenticationArgumentResolver, partnersAuthenticationArgumentResolver)
    }
}
