/*
 * Reads a whole file or stream into memory in 8 KB chunks and decodes the collected bytes as
 * UTF-8.
 */
package valnorel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtilsImpl {

    public static String readText(File file) throws IOException {
        // The file variant closes its stream when done; the stream variant leaves closing to its
        // caller.
        try (InputStream in = new FileInputStream(file)) {
            return readText(in);
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
