package app.manager

import app.core.AppManager
import app.common.Preferences

// 提供一个全局可用的 Preferences 实例，只初始化一次
val appPreferences: Preferences by lazy { Preferences(AppManager.context) }
