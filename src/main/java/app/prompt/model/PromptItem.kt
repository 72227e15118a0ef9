package app.prompt.model

import app.data.FeatureType

/**
 * The sort and bgRes parameters are not stored; only the other four values become properties.
 */
class PromptItem(
    val id: Int = FeatureType.OTHER.code,
    var title: String = "",
    var type: Int = -1,
    var context: String = "",
    sort: Int = 0,
    bgRes: Int = 0
)
