/*
 * Error for a missing company id header, sent to IskraException as HTTP 400 with code
 * COMPANY_ID_EMPTY.
 */
package world.iskra.common.auth.console.exception

import org.springframework.http.HttpStatus

import world.iskra.common.base.core.exception.IskraException

/**
 * Callers may replace the message and attach a cause.
 */
class CompanyIdEmptyException(message: String = "`X-Iskra-Company-Id` header must not be null.", ex: Exception? = null) :
  IskraException(
    HttpStatus.BAD_REQUEST, "COMPANY_ID_EMPTY", message, ex
  )
