// Stand-in for the Bukkit API: hands events to the listeners that plugins register.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);
}
