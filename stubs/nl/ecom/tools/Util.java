// Stand-in for the library that hides the plug-in's strings. It decodes nothing: it reads the
// bytes as UTF-8 text, so each hidden string (an empty array) reads as the empty string.
package nl.ecom.tools;

import java.nio.charset.StandardCharsets;

public final class Util {

    private Util() {
    }

    public static String deobfuscate(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
