package anet.channel.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push SDK's plugin table: name to plugin class. The stand-in ships no plugins.
 */
public class PluginConfig {

    public static final Map<String, Class<? extends Plugin>> pluginClasses = new HashMap<>();
}
