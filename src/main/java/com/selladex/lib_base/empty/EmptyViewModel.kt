package com.selladex.lib_base.empty

import androidx.lifecycle.MutableLiveData
import com.selladex.lib_base.base.BaseViewModel

/**
 * Holds one text LiveData that starts at a default value and is changed by setText.
 */
class EmptyViewModel : BaseViewModel() {


    private val text = MutableLiveData("我是默认值")
    fun getText():MutableLiveData<String> = text
    /**
     * Assigning value requires the main thread.
     */
    fun setText(value:String) { text.value = value }
}
