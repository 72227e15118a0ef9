/*
 * Holds an update offer: version string, message text, title, force flag, update channel, pgn and
 * web URL. Only nVersion is read-only, and the channel defaults to UPDATETYPE_WEB_MARKET.
 */
package com.selladex.lib_base.utils

class VersionModel (val nVersion: String,var context: String,
                    var title: String="",var force: Boolean=false,
                    var updateType: Int=UPDATETYPE_WEB_MARKET,var pgn:String="",
                    var webUrl: String="") :
    IKeepAll {

    companion object{
        const val UPDATETYPE_ONLY_MARKET=1   // 1-仅应用市场
        const val UPDATETYPE_ONLY_WEB=2      // 2-仅网址下载
        const val UPDATETYPE_WEB_MARKET=3    // 3-先网址，后应用市场
    }

}
