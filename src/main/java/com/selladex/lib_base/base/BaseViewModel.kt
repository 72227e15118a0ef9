/*
 * Shared ViewModel base that provides a log tag built from the class name.
 */
package com.selladex.lib_base.base

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {
    val logTag:String="MyDebug_${this::class.java.name}" //日志 tag
}
