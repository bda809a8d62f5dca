/*
 * Receives fractional progress during a copy, then a completion signal.
 */
package ir.calrato.omidiptv.utility

interface ProgressCallback {

    fun onProgress(progress: Double)
    fun onCompleted()
}
