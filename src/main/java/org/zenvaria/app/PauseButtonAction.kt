/*
 * Sends a pause command and disables the pause button, then re-enables it 600 ms later.
 */
package org.zenvaria.app

internal class PauseButtonAction(
    private val fragment: PdfCheckFragment,
) : Function0<Unit> {
    override fun invoke() {
                fragment.pauseBtn.isEnabled = false
        fragment.status.text = fragment.getString(R.string.pausing)
        Jobs.send(fragment.requireContext(), "pause")
        fragment.handler.postDelayed({ enablePauseButton(fragment) }, 600)
    }

    companion object {
        fun enablePauseButton(fragment: PdfCheckFragment) {
            // The view may be gone by the time the delayed post runs.
            if (fragment.view != null) fragment.pauseBtn.isEnabled = true
        }
    }
}
