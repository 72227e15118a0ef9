package com.selladex.lib_base.utils

// 混淆保留规则的标记接口，IKeepAll 同时继承了保留方法名和字段名的接口
interface IKeepClassName {

}
