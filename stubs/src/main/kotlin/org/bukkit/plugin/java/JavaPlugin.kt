// Stands in for the server's API (org.bukkit.plugin.java): only what the plug-in calls.
package org.bukkit.plugin.java

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

abstract class JavaPlugin {
    /** Prints each record on one line, as a server's console does. */
    val logger: Logger = Logger.getLogger(javaClass.simpleName).apply {
        if (useParentHandlers) addHandler(object : Handler() {
            override fun publish(record: LogRecord) = println("[${record.loggerName}] ${record.level}: ${record.message}")
            override fun flush() {}
            override fun close() {}
        })
        useParentHandlers = false
    }

    open fun onEnable() {}

    open fun onDisable() {}
}
