package world.iskra.common.base.core.http

import org.springframework.http.server.reactive.ServerHttpRequest

/**
 * Reads what the request headers tell of the client.
 */
object HttpHeaderUtils {

    /**
     * The first address of X-Forwarded-For, which a proxy sets, else the remote address's host.
     */
    fun getClientIp(request: ServerHttpRequest): String? =
        request.headers.getFirst("X-Forwarded-For")?.split(",")?.first()?.trim()
            ?: request.remoteAddress?.address?.hostAddress
}
