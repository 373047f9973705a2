/*
 * Single-method callback that receives the outcome of a credential check.
 */
package valnorel

fun interface CertCallback {
	fun onResult(result: CertResult)
}
