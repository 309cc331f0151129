package com.se.module.semodulemanager.bus.message

import com.se.module.semodulemanager.model.SEModule

/**
 * Represent bus message which is send to [com.se.module.semodulemanager.bus.SEBus]
 * This class contain of
 * [topic] is define where should it goes,
 * [from] is define which [SEModule] instance is send the message.
 * [data] is stand for the real data we want to pass
 */
open class SEBusMessage private constructor() {

    /**
     * Defaults to an empty map. The constructors that take data replace it with the caller's map
     * instance, so later changes to that map show up here.
     */
    var data: MutableMap<String, Any> = mutableMapOf()
    /**
     * Every public constructor assigns this, so readers and toString never see it uninitialised.
     */
    lateinit var topic: String
    var from: SEModule? = null

    constructor(
        messageTopic: String
    ) : this() {
        topic = messageTopic
    }

    constructor(
        messageTopic: String,
        from: SEModule?
    ) : this(messageTopic) {
        this.from = from
    }

    constructor(
        messageTopic: String,
        data: MutableMap<String, Any>
    ) : this(messageTopic) {
        this.data = data
    }

    constructor(
        messageTopic: String,
        from: SEModule?,
        data: MutableMap<String, Any>
    ) : this(messageTopic, from) {
        this.data = data
    }

    override fun toString(): String {
        var output = "SEBusMessage: { "
        output = output.plus("topic: $topic")
        output = output.plus(", from: $from")

        var dataString = ""
        // Entries are joined with ", ". An empty map prints as "data: {}".
        for ((key, value) in data) {
            if (dataString == "") {
                dataString = "$key: $value"
            } else {
                dataString = dataString.plus(", $key: $value")
            }
        }
        output = output.plus(", data: {$dataString} }")
        return output
    }
}
