/*
 * Reads a whole file, named by its path, into memory through java.nio.file.Files.
 */
package cfca.internal.tool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    public static byte[] getBytesFromFile(String filePath) throws IOException {
        return Files.readAllBytes(new File(filePath).toPath());
    }
}
