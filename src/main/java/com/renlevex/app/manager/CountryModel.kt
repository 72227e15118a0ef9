/*
 * Pairs a country code with a name; only the name may be null.
 */
package com.renlevex.app.manager

import com.selladex.lib_base.utils.IKeepAll

class CountryModel(var code: String = "", var name: String? = "") : IKeepAll
