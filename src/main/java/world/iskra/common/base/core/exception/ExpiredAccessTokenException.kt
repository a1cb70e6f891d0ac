package world.iskra.common.base.core.exception

import org.springframework.http.HttpStatus

/**
 * Reported as HTTP 401 with code EXPIRED_ACCESS_TOKEN.
 */
class ExpiredAccessTokenException(message: String = "Expired access token.", ex: Exception? = null) :
  IskraException(
    HttpStatus.UNAUTHORIZED, "EXPIRED_ACCESS_TOKEN", message, ex
  )
