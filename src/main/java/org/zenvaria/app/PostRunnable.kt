package org.zenvaria.app

import org.json.JSONObject

/**
 * With a fake response the action runs synchronously on the calling thread.
 */
class PostRunnable(private val fake: JSONObject?, private val activity: AccountActivity) : Function1<Runnable, Unit> {
    // Runs the action right away when a fake response is given, otherwise posts it to the main thread.
    override fun invoke(r: Runnable) {
        if (fake != null) r.run() else activity.mainHandler.post(r)
    }
}
