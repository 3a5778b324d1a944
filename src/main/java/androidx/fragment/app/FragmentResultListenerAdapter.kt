/*
 * Adapts a Kotlin function to the FragmentResultListener interface by delegating each call.
 */
package androidx.fragment.app

import android.os.Bundle

private class FragmentResultListenerAdapter(private val function: (String, Bundle) -> Unit) :
    FragmentResultListener {
    /**
     * Passes the key and bundle straight through, unchanged.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) =
        function(requestKey, result)
}
