/*
 * Strategy that maps a file to the File returned in its place.
 */
package test.bje.cp.tool.servlet.multipart;

import java.io.File;

public interface FileRenamePolicy {
    public File rename(File f);
}
