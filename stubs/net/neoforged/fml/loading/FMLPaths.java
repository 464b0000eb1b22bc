// Stand-in for NeoForge's FMLPaths. As on a dedicated server, the config directory is "config" in
// the working directory. FML is not served here.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of("config").toAbsolutePath();
    }
}
