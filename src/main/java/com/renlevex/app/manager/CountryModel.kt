package com.renlevex.app.manager

import com.selladex.lib_base.utils.IKeepAll

/**
 * name is nullable but defaults to empty, so only explicit null gives null.
 */
class CountryModel(var code: String = "", var name: String? = "") : IKeepAll
