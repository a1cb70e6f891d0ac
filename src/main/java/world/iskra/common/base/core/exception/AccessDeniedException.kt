package world.iskra.common.base.core.exception

import org.springframework.http.HttpStatus

/**
 * Reported as HTTP 403 with code ACCESS_DENIED; the message names what was missing.
 */
class AccessDeniedException(message: String = "Access denied.", ex: Exception? = null) :
  IskraException(
    HttpStatus.FORBIDDEN, "ACCESS_DENIED", message, ex
  )
