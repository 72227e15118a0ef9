/*
 * Holds one app configuration entry: key, title, value, jump targets, image and remark.
 */
package com.renlevex.app.manager

import com.selladex.lib_base.utils.IKeepAll

/**
 * app配置
 */
class AppItemConfig : IKeepAll {
    var keyId = ""
    var title = ""
    var value = ""
    var url = ""//h5跳转连接
    var action = ""//app页面跳转
    var image = ""//封面地址
    var remark = ""//备注
}
