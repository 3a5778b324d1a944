/*
 * Two constants with no fields or methods, so each carries only its name and ordinal.
 */
package com.renlarix.sdk.exception

enum class ExceptionHandlingStrategy {
    LogAndIgnore,
    Ignore
}
