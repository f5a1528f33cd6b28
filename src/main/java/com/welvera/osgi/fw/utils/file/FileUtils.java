/*
 * Reads the content of the small value files, such as the GPIO value files of the board.
 */
package com.welvera.osgi.fw.utils.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    /**
     * Read the first line of a file.
     *
     * @param dir The directory of the file.
     * @param file The name of the file.
     * @return the first line, or null for an empty file.
     * @throws IOException when the file can't be read.
     */
    public String getFirstLine(String dir, String file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, file)))) {
            return reader.readLine();
        }
    }
}
