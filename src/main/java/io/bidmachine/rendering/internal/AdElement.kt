/*
 * Has one abstract method, so Java passes a lambda for it; Kotlin needs an object expression,
 * since this is no fun interface.
 */
package io.bidmachine.rendering.internal

interface AdElement {
    fun execute()
}
