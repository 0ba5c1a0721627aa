package anet.channel.plugin;

/**
 * Stand-in for the push SDK's plugin type: any class with a public no-argument constructor.
 */
public interface Plugin {
}
