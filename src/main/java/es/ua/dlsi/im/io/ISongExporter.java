package es.ua.dlsi.im.io;

import es.ua.dlsi.im.model.Song;

import java.io.File;

/**
 * This interface should be implemented for any class able to export a song to an external file.
 * 
 */
public interface ISongExporter {
    
    /**
     * Export the song into a external file.
     * @param fileName the file name.
     * @param song the song.
     */
    public void exportSong (File fileName, Song song) throws ExportException;
    
    /**
     * Export the song into an external file, indicating what tracks are percussion, and the voices.
     * @param fileName the file name.
     * @param song the song.
     * @param percussionVoices An array with the tracks that will be considered percussion
     * @param tempo the song tempo.
     * @param keySignature The key signature of the song.
     */
    public void exportSong (File fileName, Song song, int[] percussionVoices, int keySignature, int tempo) throws ExportException;
}
