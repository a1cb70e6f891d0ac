/*
 * Reads the Authorize annotation that applies to a handler method parameter by checking three
 * levels in turn: the parameter, its method and the class declaring that method. Roles and policy
 * types from every level that carries the annotation are merged into sets and returned under fixed
 * keys. The master-only flag, by contrast, comes from the nearest level that has the annotation.
 * The app id is read separately from a request header.
 */
package world.iskra.common.auth.console.util

import org.springframework.core.MethodParameter
import org.springframework.http.server.reactive.ServerHttpRequest
import world.iskra.common.auth.console.const_.AUTHORIZATION_KEY_POLICY
import world.iskra.common.auth.console.const_.AUTHORIZATION_KEY_ROLES
import world.iskra.common.auth.console.domain.annotation.Authorize

object ConsoleAuthUtils {
    fun resolveAppId(request: ServerHttpRequest): String? {
        // Returns null when the header is absent; with repeated headers only the first value is
        // used.
        return request.headers.getFirst("X-Iskra-App-Id")
    }

    fun getAuthorizeAnnotation(parameter: MethodParameter): Map<String, Set<String>> {
        val roles = getRolesFrom(parameter)
        val policies = getPoliciesFrom(parameter)

        // A key is added only when its set is non-empty, so an unannotated parameter yields an
        // empty map.
        return mutableMapOf<String, Set<String>>().apply {
            if (roles.isNotEmpty()) {
                put(AUTHORIZATION_KEY_ROLES, roles)
            }
            if (policies.isNotEmpty()) {
                put(AUTHORIZATION_KEY_POLICY, policies)
            }
        }
    }

    fun hasAuthorizeAnnotation(parameter: MethodParameter): Boolean {
        val annotation = parameter.getParameterAnnotation(Authorize::class.java)
        if (annotation != null) {
            return true
        }
        val methodAnnotation = parameter.getMethodAnnotation(Authorize::class.java)
        if (methodAnnotation != null) {
            return true
        }
        // getDeclaredAnnotation ignores annotations inherited from superclasses, so only the
        // declaring class itself counts.
        val declaringClassAnnotation = parameter.declaringClass?.getDeclaredAnnotation(Authorize::class.java)
        if (declaringClassAnnotation != null) {
            return true
        }

        return false
    }

    /**
     * The first level found wins, so a parameter annotation with false overrides a class
     * annotation with true; false is returned when no level is annotated.
     */
    fun isOnlyAccessIskraMaster(parameter: MethodParameter): Boolean {
        val annotation = parameter.getParameterAnnotation(Authorize::class.java)
        if (annotation != null) {
            return annotation.onlyAccessIskraMaster
        }
        val methodAnnotation = parameter.getMethodAnnotation(Authorize::class.java)
        if (methodAnnotation != null) {
            return methodAnnotation.onlyAccessIskraMaster
        }
        val declaringClassAnnotation = parameter.declaringClass
            ?.getDeclaredAnnotation(Authorize::class.java)
            ?: return false

        return declaringClassAnnotation.onlyAccessIskraMaster
    }

    /**
     * Unions roles across levels, so duplicates collapse: method roles {a, b} plus class roles {b,
     * c} give {a, b, c}.
     */
    private fun getRolesFrom(parameter: MethodParameter): Set<String> = mutableSetOf<String>().apply {
        parameter.getParameterAnnotation(Authorize::class.java)?.let {
            addAll(it.roles)
        }
        parameter.getMethodAnnotation(Authorize::class.java)?.let {
            addAll(it.roles)
        }
        (parameter.declaringClass?.getDeclaredAnnotation(Authorize::class.java))?.let {
            addAll(it.roles)
        }
    }

    private fun getPoliciesFrom(parameter: MethodParameter): Set<String> = mutableSetOf<String>().apply {
        (parameter.getParameterAnnotation(Authorize::class.java))?.let {
            // Only each policy's type string is kept.
            addAll(it.policies.map { policy -> policy.type })
        }
        (parameter.getMethodAnnotation(Authorize::class.java))?.let {
            addAll(it.policies.map { policy -> policy.type })
        }
        (parameter.declaringClass?.getDeclaredAnnotation(Authorize::class.java))?.let {
            addAll(it.policies.map { policy -> policy.type })
        }
    }
}
