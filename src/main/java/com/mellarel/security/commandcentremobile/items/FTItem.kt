/*
 * Base model for a server item: its identity (id, href, name), status fields, links and sectioned
 * commands, parsed from JSON and written back by toJson. Changes made through updateFromItem or
 * setValue are pushed to subscribers of itemChangeObservable, while direct property sets push
 * nothing. Equality tries id, then href, then name, and ordering uses the name alone.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.common.AlphanumComparator
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Observable
import rx.subjects.PublishSubject

open class FTItem : Comparable<FTItem> {
    var id: String? = null
        protected set
    var href: Link?  = null
        protected set
    var name: String? = null
        protected set
    var description: String? = null
    var updates: Link? = null
        protected set
    var edit: Link? = null
        protected set
    var status: String? = null
        protected set
    var statusText: String? = null
    var statusBits: Int = 0
        protected set
    var statusDateTime: Date? = null
        protected set
    var commands: ArrayList<CommandSection>? = null
    var serverDisplayName: String? = null
        protected set

    /**
     * A PublishSubject, so a subscriber only gets changes made after it subscribes and nothing is
     * replayed.
     */
    private val mItemChangeSubject = PublishSubject.create<FTItem>()
    /**
     * Typed as Observable, so outside code is handed only the reading side.
     */
    val itemChangeObservable: Observable<FTItem> = mItemChangeSubject

    constructor() {
        name = ""
    }

    constructor(href: Link) {
        this.href = href
    }

    constructor(name: String) {
        this.name = name
    }

    /**
     * A JSONException stops parsing at the failing field. Fields read before it keep their values,
     * later ones stay at their defaults, and only an info log records the failure.
     */
    constructor(data: JSONObject) {

        Util.ParameterAssert(data)
        try {
            id = optStringNullable(data, "id")
            val hrefStr = optStringNullable(data, "href")
            if (hrefStr != null) {
                href = Link(hrefStr)
            }
            name = optStringNullable(data, "name")
            description = optStringNullable(data, "description")
            val updatesObject = data.optJSONObject("updates")
            if (updatesObject != null) {
                updates = Link(updatesObject)
            }
            val editObject = data.optJSONObject("edit")
            if (editObject != null) {
                edit = Link(editObject)
            }
            status = optStringNullable(data, "status")
            statusText = optStringNullable(data, "statusText")

            // getInt throws if the value can't be read as an int, and that ends parsing here
            // through the catch.
            if (data.has("statusBits")) {
                statusBits = data.getInt("statusBits")
            }

            val statusDateTimeStr = optStringNullable(data, "statusDateTime")
            if (statusDateTimeStr != null) {
                statusDateTime = Util.dateFromJSONString(statusDateTimeStr)
            }
            serverDisplayName = optStringNullable(data, "serverDisplayName")

            //Parse the commands
            val commandsObject = data.optJSONObject("commands")
            // Object form: each key is a command name mapped to its definition. All of them are
            // built first and then passed together, with the same metadata provider, to
            // Command.groupSortAndSectionCommands.
            if (commandsObject != null) {
                val commands = arrayListOf<Command>()
                commandsObject.keys().forEach {
                    val key = it
                    val command = commandsObject.getJSONObject(it)
                    commands.add(Command(key, command, CommandMetadataProvider.getInstance()))
                }

                this.commands = Command.groupSortAndSectionCommands(commands, CommandMetadataProvider.getInstance())
            } else if (data.optJSONArray("commands") != null) {
                // The sectioned form written by toJson
                val sections = data.getJSONArray("commands")
                // Each array entry is already a whole section, so no regrouping is done.
                this.commands = ArrayList((0 until sections.length()).map { CommandSection(sections.getJSONObject(it)) })
            } else {
                commands = null
            }
        } catch (e: JSONException) {
            LOG.info("Error - initWithJSONObject")
        }

    }

    /**
     * Null id, href, updates, edit, statusDateTime, serverDisplayName and commands are left out.
     * Name, description, status and statusText are put even when null, and org.json treats putting
     * null as removing the key.
     */
    open fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            if (id != null) {
                json.put("id", id.toString())
            }
            if (href != null) {
                json.put("href", href.toString())
            }
            json.put("name", name)
            json.put("description", description)

            if (updates != null) {
                // Links are written as an object with a single href key, the object shape the
                // constructor passes to Link.
                json.put("updates", JSONObject().put("href", updates.toString()))
            }

            if (edit != null) {
                json.put("edit", JSONObject().put("href", edit.toString()))
            }

            json.put("status", status)
            json.put("statusText", statusText)

            json.put("statusBits", statusBits)

            if (statusDateTime != null) {
                json.put("statusDateTime", statusDateTime.toString())
            }
            if(serverDisplayName != null) {
                json.put("serverDisplayName", serverDisplayName)
            }

            val section = JSONArray()
            // forEach returns Unit, so this is null only when the commands property is null. An
            // empty list still writes an empty array.
            val commands = commands?.forEach { section.put(it.toJson())}
            if(commands != null) {
                json.put("commands", section)
            }
        } catch (e: JSONException) {
            LOG.error(e.message, e)
        }

        return json
    }

    /**
     * Compares on the first key that both items have. Two items with different ids but the same
     * name are unequal, while an item without an id falls through to href and then to name.
     */
    fun isEqualToItem(other: FTItem): Boolean {
        if (id != null && other.id != null) {
            return Util.nullAwareEquals(id, other.id)
        }

        if (href != null && other.href != null) {
            return Util.nullAwareEquals(href, other.href)
        }

        return Util.nullFalseAwareEquals(name, other.name)
    }

    override fun equals(obj: Any?): Boolean {
        if (obj is FTItem) {
            return isEqualToItem(obj)
        }
        // Arguments that are not FTItem fall back to identity equality, so they never equal this
        // item.
        return super.equals(obj)
    }

    /**
     * equals may match two items on id, href or name alone, so none of them can feed the hash and
     * every item hashes to 31.
     */
    override fun hashCode(): Int {
        return 31
    }

    /**
     * Copies every base field, including the commands list reference, so both items then share one
     * list. Observers are notified once at the end. Subclasses call this first and copy their own
     * fields after the notification.
     */
    open fun updateFromItem(other: FTItem) {
        id = other.id
        href = other.href
        name = other.name
        description = other.description
        updates = other.updates
        edit = other.edit
        status = other.status
        statusText = other.statusText
        statusBits = other.statusBits
        statusDateTime = other.statusDateTime
        serverDisplayName = other.serverDisplayName
        commands = other.commands

        notifyItemChanged()
    }

    /**
     * Uses the name alone, so it can disagree with equals, which prefers id and href.
     */
    override fun compareTo(other: FTItem): Int {
        return AlphanumComparator().compare(name, other.name)
    }

    /**
     * An unknown key changes nothing but still notifies observers. A value of the wrong type
     * throws ClassCastException. For commands only the ArrayList type is checked, not its element
     * type.
     */
    open fun setValue(key: String, `object`: Any) {
        when(key) {
            "statusDateTime" -> statusDateTime = `object` as Date
            "serverDisplayName" -> serverDisplayName = `object` as String
            "status" -> status = `object` as String
            "commands"-> commands = `object` as ArrayList<CommandSection>
            "updates" -> updates = `object` as Link
            "edit" -> edit = `object` as Link
            "href" -> href = `object` as Link
            "name" -> name = `object` as String
            "statusBits" -> statusBits = `object` as Int
            "statusText" -> statusText = `object` as String
        }
        notifyItemChanged()
    }

    fun notifyItemChanged() {
        mItemChangeSubject.onNext(this)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(FTItem::class.java)

        /**
         * A single shared instance: every empty() call returns this same mutable object, so a
         * change made through one caller is seen by all.
         */
        private val s_dummyFTItem = FTItem()

        fun empty(): FTItem {
            return s_dummyFTItem
        }

        /**
         * Null in gives null out. Any other input is parsed by the JSON constructor, including its
         * partial results when a field fails.
         */
        fun create(item: JSONObject?): FTItem? {
            return if(item == null) null else FTItem(item)
        }
    }
}
