/*
 * Builds a division from JSON on top of FTItem, resolving a parent link and a list of child links,
 * and writes them back in toJson. The parent can come from "parent", "parentLink" or "parentId".
 * toJson emits it only as "parentLink", so its output parses back to the same parent.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.io.Serializable

class Division(data: JSONObject) : FTItem(data), Serializable {

    val childrenRefs : ArrayList<Link> = ArrayList()
    private var parent : Link? = null

    companion object {
        private val LOG = LoggerFactory.getLogger(Division::class.java)
    }

    init {
        Util.ParameterAssert(data)

        // A JSONException anywhere in this block is logged, and the division keeps whatever parent
        // and children were read before it.
        try {
            val parentObject = data.optJSONObject("parent")
            if (parentObject != null) {
                parent = Link(parentObject)
            }

            val parentLink = optStringNullable(data, "parentLink")
            if (parentLink != null) {
                // A "parentLink" string overrides a link taken from the "parent" object.
                parent = Link(parentLink)
            }


            val parentId = optStringNullable(data, "parentId")
            if (parent == null && parentId != null) {
                parent = Link("http://division/$parentId")
            }


            val childrenRefsJSONArray = data.optJSONArray("childrenRefs")
            if (childrenRefsJSONArray != null) {
                var i = 0
                val length = childrenRefsJSONArray.length()
                if (length > 0) {
                    do {
                        val current = i++
                        childrenRefsJSONArray.get(current).toString().let { childrenRefs.add(Link(it)) }
                    } while (i < length)
                }
            }
        } catch (e: org.json.JSONException) {
            LOG.error("Divisions: {}", e.message, e)
        }
    }

    /**
     * Adds the parent link, id and child links to the base item json.
     * @return  json representation of a Division, or an empty object on error
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()
        try {
            if (parent != null) {
                json.put("parentLink", parent.toString())
            }

            json.put("id", id)

            val childrenRefsJSON = JSONArray()
            for(ref in childrenRefs) {
                childrenRefsJSON.put(ref.toString())
            }
            json.put("childrenRefs", childrenRefsJSON)
            return json
        } catch(e: org.json.JSONException) {
            LOG.error(e.message, e)
            return JSONObject()
        }
    }

    fun getParent(): Link? {
        return parent
    }
}
