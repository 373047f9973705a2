/*
 * Wraps a File and derives its name without the last extension.
 */
package valnorel;

import java.io.File;

/**
 * A file of the native crash dump folder.
 */
public class CrashFile {

    private final File file;

    public CrashFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getNameWithoutExtension() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The dot > 0 check keeps a name like ".dmp" whole, while "a.b.dmp" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
