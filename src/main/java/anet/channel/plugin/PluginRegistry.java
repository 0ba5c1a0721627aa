/*
 * Holds one instance of each plugin class listed in PluginConfig and hands them out by name. The
 * instances are created the first time getInstance loads the holder class.
 */
package anet.channel.plugin;

import anet.channel.util.ALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of plugin instances, keyed by name
 *
 */
public final class PluginRegistry {

    private ConcurrentHashMap<String, Plugin> plugins = new ConcurrentHashMap<>();

    private PluginRegistry() {
    }

    public final static PluginRegistry getInstance() {
        return Holder.instance;
    }

    /**
     * Unchecked cast: it returns null for an unknown key, and a wrong T only fails with
     * ClassCastException where the caller assigns the result.
     */
    public final <T extends Plugin> T getPlugin(String key) {
        return (T) plugins.get(key);
    }


    private static final class Holder {

        /**
         * Must stay above the static block, which fills this instance's map. A class that fails to
         * instantiate is logged and is simply absent from the registry.
         */
        static PluginRegistry instance = new PluginRegistry();
        static {
            // instantiate every registered plugin class once
            for (Map.Entry entry : PluginConfig.pluginClasses.entrySet()) {
                try {
                    Plugin plugin = (Plugin) ((Class) entry.getValue()).newInstance();
                    instance.plugins.put((String) entry.getKey(), plugin);
                } catch (Exception e) {
                    ALog.b("instantiate plugin failed.", null, e);
                }
            }
        }
    }
}
