package es.ua.dlsi.im.io;

import java.io.File;
import java.util.Vector;

/**
 * This interface should be implemented for any class able to import contents from an external encoded song collection
 * into songs.
 */
public interface ISongsImporter {
    
    /**
     * Import the songs from an external file.
     * @param fileName the file name
     * @return The imported songs.
     */
    public Vector importSongs(File fileName) throws ImportException;
    
}
