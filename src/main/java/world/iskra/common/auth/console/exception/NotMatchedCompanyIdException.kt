/*
 * Error for a company id that does not match, sent to IskraException as HTTP 400 with code
 * NOT_MATCHED_COMPANY_ID.
 */
package world.iskra.common.auth.console.exception

import org.springframework.http.HttpStatus

import world.iskra.common.base.core.exception.IskraException

/**
 * Callers may replace the message and attach a cause.
 */
class NotMatchedCompanyIdException(message: String = "Not matched company id.", ex: Exception? = null) :
  IskraException(
    HttpStatus.BAD_REQUEST, "NOT_MATCHED_COMPANY_ID", message, ex
  )
