/*
 * Holds one product's texts, three integer prices and two selection flags.
 */
package com.renlevex.app.db.model

import com.selladex.lib_base.utils.IKeepAll

/**
 * 商品item
 */
class GoodModel : IKeepAll {
    /**
     * Typed as boxed java.lang.Integer, starting at zero.
     */
    var id: Integer = Integer(0)
    var title = ""
    var subTitle = ""
    var description = ""
    var originalPrice = 0
    var currentPrice = 0
    var vipPrice = 0
    var selected = false//是否被选中
    var defSelected = false//是否是默认选中的商品
}
