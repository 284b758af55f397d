// Stand-in for the app runtime that loads the plug-in (io.dcloud.uts): the host hands in its
// application context and current activity, and the plug-in reads them back.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var context: Context? = null
    private var activity: Activity? = null

    /** Called by the host (the example, or a test) before it calls into the plug-in. */
    fun setUp(appContext: Context?, uniActivity: Activity?) {
        context = appContext
        activity = uniActivity
    }

    fun getAppContext(): Context? = context

    fun getUniActivity(): Activity? = activity
}
