package world.iskra.common.base.core.exception

import org.springframework.http.HttpStatus
import org.springframework.web.server.ResponseStatusException

/**
 * Base of the library's errors: WebFlux answers the client with its status and message, and the
 * code names the error.
 */
open class IskraException(status: HttpStatus, val code: String, message: String, ex: Exception?) :
  ResponseStatusException(status, message, ex)
