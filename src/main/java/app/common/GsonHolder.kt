/*
 * Holds one shared Gson instance, created once when the object is first accessed.
 */
package app.common

import com.google.gson.Gson

object GsonHolder {

    val gson: Gson = Gson()
}
