/*
 * Reads the whole file into memory and decodes it as UTF-8, passing any IOException on to the
 * caller.
 */
package valnorel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TextFileReader {

    private TextFileReader() {
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
