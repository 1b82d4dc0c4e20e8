package es.ua.dlsi.im.io;

import es.ua.dlsi.im.model.Song;

import java.io.File;

/**
 * This interface should be implemented for any class able to import contents from an external encoded song
 * into a song.
 */
public interface ISongImporter {
    
    /**
     * Import the song from an external file.
     * @param fileName the file name
     * @return The imported song.
     */
    public Song importSong (File fileName) throws ImportException;
    
}
