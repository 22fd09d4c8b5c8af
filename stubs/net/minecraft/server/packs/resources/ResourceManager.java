// Stand-in for the game's resource manager: serves assets/<namespace>/<path> from the class path
// and runs the registered listeners on a reload.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Runnable> listeners = new ArrayList<>();

    public InputStream open(ResourceLocation id) throws IOException {
        var in = ResourceManager.class.getClassLoader().getResourceAsStream("assets/" + id.namespace() + "/" + id.path());
        if (in == null) throw new FileNotFoundException(id.toString());
        return in;
    }

    public void registerReloadListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Runs listeners in order on the calling thread; the game reloads asynchronously.
     */
    public void reload() {
        listeners.forEach(Runnable::run);
    }
}
