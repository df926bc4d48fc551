package org.zenvaria.app

import org.json.JSONArray
import org.json.JSONObject

/** The string at [key]; a missing key, JSON null or the text "null" give [def]. */
fun JSONObject.str(key: String, def: String = ""): String {
    if (isNull(key)) return def
    val s = optString(key, def)
    return if (s == "null") def else s
}

/** The array's items as strings; a null array gives an empty list. */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

@JvmName("strOf")
fun str(o: JSONObject, key: String, def: String = ""): String = o.str(key, def)

@JvmName("stringsOf")
fun strings(a: JSONArray?): List<String> = a.strings()
