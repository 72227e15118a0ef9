package app.chat.model

import java.io.Serializable

/**
 * An image message's file and the on-screen bounds of its thumbnail, in pixels. Serializable so
 * it can travel as an Intent extra to the full-screen viewer.
 */
class ImageLocation : Serializable {
    var x: Int = 0
    var y: Int = 0
    var width: Int = 0
    var height: Int = 0
    var filepath: String? = null
}
