/*
 * Pairs a FileInfo with the File it describes, both held in public fields.
 */
package unnamed;

import com.ixberel.wpcommon.FileInfo;

import java.io.File;

public final class FileRecord {
    
    public File file;
    public FileInfo info;
    
    public FileRecord(FileInfo i, File f) {
        file = f;
        info = i;
    }
    
}
