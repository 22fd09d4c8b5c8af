package com.wf.gemrender.iris.guest;

import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Source transforms that put the pack's stages around the guest libraries. */
final class GuestTransform {
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(");
    /**
     * Only "layout(location = N) out type name;" is matched. Outputs with other qualifiers or
     * without a layout are left as they are.
     */
    private static final Pattern OUTPUT = Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*out\\s+(\\w+)\\s+(\\w+)\\s*;");

    private GuestTransform() {
    }

    /** A fragment stage whose outputs are plain globals and whose main is {@code _gr_main}; its outputs by location. */
    record Demoted(String source, List<String> outputs) {
    }

    /**
     * The pack's vertex stage with the library after its {@code #version} line: the library owns the
     * Position and Normal attributes, and the pack's main runs on the morphed, skinned {@code _gr_Position}
     * and {@code _gr_Normal} that its {@code _gr_skin()} computes.
     */
    static String vertex(String source, String library) {
        // Declarations are removed before the rename, which would otherwise stop them matching.
        // Only the first main is renamed.
        var pack = MAIN.matcher(source.replaceAll("\\bin\\s+vec3\\s+(Position|Normal)\\s*;", "")
                .replaceAll("\\b(Position|Normal)\\b", "_gr_$1")).replaceFirst("void _gr_main(");
        // The first line must be #version. With no newline at all, the library goes at the very
        // start.
        int body = pack.indexOf('\n') + 1;
        return pack.substring(0, body) + library + pack.substring(body) + "\nvoid main() {\n    _gr_skin();\n    _gr_main();\n}\n";
    }

    static Demoted demote(String source) {
        var outputs = new TreeMap<Integer, String>();
        var output = OUTPUT.matcher(source);
        while (output.find()) {
            // The TreeMap orders outputs by location, so list index is rank, not location:
            // locations 0 and 3 give indices 0 and 1. A repeated location keeps the last name.
            outputs.put(Integer.parseInt(output.group(1)), output.group(3));
        }
        // Stripping layout and out leaves plain "type name;" globals.
        var demoted = MAIN.matcher(OUTPUT.matcher(source).replaceAll("$2 $3;")).replaceFirst("void _gr_main(");
        return new Demoted(demoted, List.copyOf(outputs.values()));
    }
}
