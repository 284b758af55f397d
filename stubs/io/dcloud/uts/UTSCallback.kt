// Stand-in for the app runtime that loads the plug-in (io.dcloud.uts): a JS function handed to
// the plug-in; the host implements it.
package io.dcloud.uts

abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}
