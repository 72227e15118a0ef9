/*
 * Holds a prompt's id, title, type and context text; id defaults to the OTHER feature code.
 */
package app.prompt.model

import app.data.FeatureType

class PromptItem(
    val id: Int = FeatureType.OTHER.code,
    var title: String = "",
    var type: Int = -1,
    var context: String = "",
    sort: Int = 0,
    bgRes: Int = 0
)
