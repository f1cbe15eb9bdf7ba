// Stand-in for the Paper 1.20.4 server (MythicDungeons tests and console host): the server itself, not Paper code.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads a plugin jar (or classes folder) by its plugin.yml and enables it, as a server does at start. */
public final class PluginLoader {
    private PluginLoader() {
    }

    public static JavaPlugin load(StandInServer server, File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, PluginLoader.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException("No plugin.yml in " + file);
        }
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        @SuppressWarnings("unchecked")
        Map<String, Object> commands = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getFolder(), "plugins/" + name), loader, commands.keySet());
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }
}
