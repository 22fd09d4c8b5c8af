// Stand-in for the shader-pack loader's program lookup: reads shaders/<name>.vsh and .fsh from the
// pack folder, following the fallbacks of a program the pack lacks.
package net.irisshaders.iris.shaderpack.programs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.irisshaders.iris.shaderpack.loading.ProgramId;

import org.jetbrains.annotations.Nullable;

public class ProgramFallbackResolver {
    private final Path pack;

    public ProgramFallbackResolver(Path pack) {
        this.pack = pack;
    }

    @Nullable
    public ProgramSource resolveNullable(ProgramId id) {
        for (var at = id; at != null; at = at.fallback) {
            var vertex = pack.resolve("shaders/" + at.sourceName + ".vsh");
            var fragment = pack.resolve("shaders/" + at.sourceName + ".fsh");
            if (Files.exists(vertex) && Files.exists(fragment)) {
                try {
                    return new ProgramSource(at.sourceName, Files.readString(vertex), Files.readString(fragment));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return null;
    }
}
