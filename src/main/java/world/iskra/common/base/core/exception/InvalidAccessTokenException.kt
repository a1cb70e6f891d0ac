package world.iskra.common.base.core.exception

import org.springframework.http.HttpStatus

/**
 * Reported as HTTP 401 with code INVALID_ACCESS_TOKEN.
 */
class InvalidAccessTokenException(message: String = "Invalid access token.", ex: Exception? = null) :
  IskraException(
    HttpStatus.UNAUTHORIZED, "INVALID_ACCESS_TOKEN", message, ex
  )
