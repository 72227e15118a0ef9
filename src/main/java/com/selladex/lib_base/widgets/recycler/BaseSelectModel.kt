/*
 * Pairs a data item with a mutable selection flag.
 */
package com.selladex.lib_base.widgets.recycler

import com.selladex.lib_base.utils.IKeepAll

class BaseSelectModel<T>(
    var selected:Boolean,
    var mData:T
):IKeepAll
