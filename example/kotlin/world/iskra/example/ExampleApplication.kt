/*
 * Boots a Spring WebFlux app that scans both the common library and this example package. It also
 * supplies the single reactive Redis template that the library's session services and
 * SessionServiceTest share. Every key is a plain string, and every stored value goes through the
 * same fixed serializers.
 */
package world.iskra.example

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory
import org.springframework.data.redis.core.ReactiveRedisOperations
import org.springframework.data.redis.core.ReactiveRedisTemplate
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer
import org.springframework.data.redis.serializer.RedisSerializationContext
import org.springframework.data.redis.serializer.StringRedisSerializer

/**
 * An app that uses the library: it scans the library and the stand-ins of the gRPC clients, and
 * gives the session services their Redis operations.
 */
@SpringBootApplication(scanBasePackages = ["world.iskra.common", "world.iskra.example"])
class ExampleApplication {

    /**
     * Keys and hash keys are written as strings, and values and hash values as JSON through
     * GenericJackson2JsonRedisSerializer. A value written straight into a session hash, as
     * SessionServiceTest does, is therefore encoded the same way as one the library writes.
     */
    @Bean
    fun reactiveRedisOperations(factory: ReactiveRedisConnectionFactory): ReactiveRedisOperations<String, Any> =
        ReactiveRedisTemplate(
            factory,
            RedisSerializationContext.newSerializationContext<String, Any>(StringRedisSerializer())
                .value(GenericJackson2JsonRedisSerializer())
                .hashKey(StringRedisSerializer())
                .hashValue(GenericJackson2JsonRedisSerializer())
                .build()
        )
}

fun main(args: Array<String>) {
    // Command-line arguments become Spring property sources, so an argument overrides the same
    // setting in configuration.
    runApplication<ExampleApplication>(*args)
}
