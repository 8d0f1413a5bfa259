/*
 * codes() returns 0 through 8, so codes()[n] == n. billingResponseCodeFor returns code unchanged
 * whatever the context.
 */
package lorrito

import android.content.Context

object ResultCodes {
    /** [3]: not owned, [4]: owned, [8]: the backend's answer for a valid purchase. */
    fun codes() = IntArray(9) { it }
}

fun billingResponseCodeFor(context: Context, code: Int) = code

/** Hands the string back as it is given. */
fun decode(value: String) = value
