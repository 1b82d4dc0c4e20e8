/*
 * Picks an importer by file extension: "mid" and "kar" go to the MIDI importer, which can skip
 * drums and attach a Melisma roman-numeral analysis, and "xml" goes to the MusicXML importer.
 * Public entry points differ only in the skipDrums and importMelisma flags they pass to one
 * private method.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.io.melisma.roman.MelismaRomanAnalysisReader;
import es.ua.dlsi.im.model.SimpleSequence;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.util.FileUtils;

import java.io.File;
import java.util.Vector;

/**
 * Imports song files by using the right parser depending on the file extension
 *
 */
public class SongImporter {

    private static final int MIDI = 0;

    private static final int XML = 1;

    /**
     * One shared instance per format, indexed by the MIDI and XML constants, serves every call.
     */
    private static ISongImporter[] importers = new ISongImporter[] {new MidiSongImporter(), new SimpleMusicXMLImporter()};

    public static Song importSong(File file) throws IMException, ImportException
    {
        return importSong(file, false, false);
    }

    
    /**
     * Extension matching is case-sensitive, so "MID" or "XML" is rejected as unknown; the two
     * flags only affect MIDI files.
     */
    private static Song importSong(File file, boolean skipDrums, boolean importMelisma) throws IMException, ImportException
    {
        String extension = FileUtils.getFileNameExtension(file.getAbsolutePath());
        if (extension == null || extension.length() == 0)
            throw new ImportException("The file " + file.getAbsolutePath() + " has not extension");

        Song song = null;
        if (extension.equals("mid") || extension.equals("kar"))
        {
            // The cast is needed to reach the importSong overload that takes skipDrums.
            song = ((MidiSongImporter)importers[MIDI]).importSong(file, skipDrums);
            //Searching for melisma tonal analysis file
            File parent = file.getParentFile();
            // The analysis file sits next to the MIDI file with ".rmn" appended to its full name,
            // e.g. "song.mid.rmn".
            File f = new File(parent, file.getName() + ".rmn");
            if (importMelisma && f.exists()) {
                MelismaRomanAnalysisReader rmnReader = new MelismaRomanAnalysisReader();

                try {
                Vector tonalAnalysis = rmnReader.readMelismaRomanAnalysis(f);
                song.setMelismaTonalAnalysis(tonalAnalysis);
                System.out.println(file.getName() + "->" + tonalAnalysis.toString());
                }
                catch (Exception ex) {
                    // A failing analysis file is reported, but the song is still returned without
                    // it.
                    ex.printStackTrace();
                    System.err.println("Cannot import melisma file: " + f.getAbsolutePath());
                }
            }
        }
        else if (extension.equals("xml"))
            song = importers[XML].importSong(file);
        else
            throw new ImportException("Unknown file extension '" + extension + "' for file " + file.getAbsolutePath());

        return song;

    }

    /**
     * Returns the Song as a SimpleSequence, with drums skipped and the analysis read only when
     * asked.
     */
    public static SimpleSequence importSongSkipDrums(File file, boolean readMelismaAnalysis) throws IMException, ImportException
    {
        return importSong(file, true, readMelismaAnalysis);
    }

    public static Song importSongSkipDrums(File file) throws IMException, ImportException
    {
        return importSong(file, true, false);
    }

    public static SimpleSequence importSongSkipDrumsWithMelisma(File file) throws IMException, ImportException
    {
        return importSong(file, true, true);
    }

}
