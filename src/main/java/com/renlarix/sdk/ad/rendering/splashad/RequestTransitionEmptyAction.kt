/*
 * A single shared no-argument callback whose invocation performs no work.
 */
package com.renlarix.sdk.ad.rendering.splashad

internal object RequestTransitionEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
