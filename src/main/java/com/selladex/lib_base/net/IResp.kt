/*
 * Declares the contract for responses, a success check and a verification check, plus shared code
 * constants.
 */
package com.selladex.lib_base.net

import com.selladex.lib_base.utils.IKeepAll

interface IResp : IKeepAll {
    fun isOk(): Boolean
    fun verify(): Boolean

    companion object{
        const val OK_CODE = 0
        const val HTTP_GET = 0
        const val HTTP_POST = 2
    }
}
