/*
 * Reads a text file of ESAC song records into a Vector of songs. importSongs runs an outer loop
 * per record: the first line of each record goes to setCollection, then readEsacLine returns one
 * field at a time, joining wrapped lines and dropping the closing bracket. The text before '['
 * picks which EsacSong setter gets the rest, and a blank line or end of file closes the record.
 * Closed records that have a title are finished by parseFields and kept. A failure there skips
 * only that song, while a malformed or unknown field aborts the whole import. The parsedLineNumber
 * counter is shared by both methods and labels the error messages.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.formats.EsacSong;
import es.ua.dlsi.im.model.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * This class imports the ESAC.ASCII format file in memory.
 *
 */
public class EsacImporter implements ISongsImporter {

    /**
     * Each tag is matched exactly and case-sensitively against the text before '[' in a field
     * line, so "CUT[Title]" selects TYPE_CUT.
     */
    private static final String TYPE_ST = "ST";

    private static final String TYPE_PB = "PB";

    private static final String TYPE_RHY = "RHY"; //Rhythm
    
    private static final String TYPE_NP = "NP"; // Number of phrases
    
    private static final String TYPE_RANGE ="RANGE"; // Range
    
    private static final String TYPE_MOD = "MOD"; // Mode
    
    private static final String TYPE_FOC = "FOC"; // Phrase focus
    
    private static final String TYPE_FOR = "FOR"; // Phrase beginning
    
    private static final String TYPE_FOP = "FOP"; // Phrase end
    
    private static final String TYPE_PHRAS = "PHRAS"; // Phrases. Phrases are separated by period.
    
    private static final String TYPE_FA = "FA";
    
    private static final String TYPE_ACC = "ACC"; //Accompaniment
    
    private static final String TYPE_ETH = "ETH"; //Ethnic type
    
    private static final String TYPE_CAD = "CAD"; //Cadence type
    
    private static final String TYPE_STN = "STN";
    
    private static final String TYPE_CMT = "CMT"; //Comment
    
    private static final String TYPE_FCT = "FCT"; 
    
    private static final String TYPE_CNR = "CNR"; //CNR-numbers
    
    private static final String TYPE_TXT = "TXT"; //Lyrics
    
    private static final String TYPE_BEM = "BEM"; //Remarks
    
    private static final String TYPE_FKT = "FKT"; //Function
    
    private static final String TYPE_MEL = "MEL"; // Melody
    
    private static final String TYPE_KEY = "KEY"; // Key
    
    private static final String TYPE_SRC = "SRC"; // SRC, type of melody (monophonic, polyphonic...)
    
    private static final String TYPE_TRD = "TRD"; // Source of the melody
    
    private static final String TYPE_REG = "REG"; // Region
    
    private static final String TYPE_CUT = "CUT"; // Title of the song
  
    /**
     * End tag of an ordinary esac line
     */
    private static final String END_OF_ESAC_LINE = "]";
    
    /**
     * When an esac is projected, the end melody tag is  "] >>"
     */
    private static final String END_OF_ESAC_MELODY_LINE = "] >>";
    
    /**
     * Incremented on every readLine in both methods and reset to 1 at the start of each
     * importSongs call, so one instance running two imports at once would mix their counts.
     */
    int parsedLineNumber;
    
    /**
     * Import the songs in an esac file
     * @param file the esac file.
     * @return a Vector of Songs
     */
    public Vector<Song> importSongs(File file) throws ImportException {
        // Songs are added in file order.
        Vector<Song> songs = new Vector<Song>();

        // try-with-resources closes the reader on normal end and on any ImportException thrown
        // from inside the loop.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            boolean end = false;
            parsedLineNumber = 1;
            while (!end) {
                String line = br.readLine();
                parsedLineNumber++;
                // A null line means end of file, so no new record is started.
                if (line == null) {
                    end = true;
                } else {
                    // The non-null line just read is a record header, not a field, and it is not
                    // parsed for a tag.
                    boolean endOfEsac = false;
                    //We start a new esac
                    EsacSong song = new EsacSong();
                    do {
                        // Runs on every field iteration with the same header line, so the song
                        // always ends up with the header read before its first field.
                        song.setCollection(line); //Initialize collection
                        String esacLine = readEsacLine(br);
                        // An empty string comes from a blank line or from end of file, and either
                        // one closes the current record.
                        if (esacLine.length() == 0) {
                            // Records without a CUT field are dropped silently and are never
                            // parsed.
                            if (song.getTitle() != null) {
                                 // This catch covers only parseFields and adding the song, so a
                                 // bad song is reported on stderr and the next record is still
                                 // read.
                                 try {
                                try {
                                    song.parseFields();
                                } catch (NoMeterException ex) {
                                    throw new ImportException(ex);
                                }
                                songs.add(song);
                                 } catch (ImportException ex) {
                                      System.err.println("Import exception in song "+song.getID()+": "+ex.getMessage());
                                 }
                            }
                            // Ends the inner loop, and the outer loop then reads the next line as
                            // the next record header.
                            endOfEsac = true;
                            song = new EsacSong();
                        } else {
                            // Anything shorter cannot hold even a one-letter tag plus '[' and one
                            // character, so a two-character field is rejected before the bracket
                            // search.
                            if (esacLine.length() < 3) {
                                throw new ImportException("#" + parsedLineNumber + ". The esac line has less that 3 characters: " + esacLine);
                            }
                            // The first '[' is used, so brackets inside the content stay in the
                            // content. "CUT[Title" gives pos 3, cmd "CUT" and content "Title".
                            int pos = esacLine.indexOf('[');
                            if (pos == -1) {
                                throw new ImportException("#" + parsedLineNumber + ". The line has not a [");
                            }
                            String cmd = esacLine.substring(0, pos);
                            String content = esacLine.substring(pos + 1);
                            if (cmd.equals(TYPE_CUT)) {
                                song.setTitle(content);
                            } else if (cmd.equals(TYPE_REG)) {
                                song.setRegion(content);
                            } else if (cmd.equals(TYPE_TRD)) {
                                song.setSource(content);
                            } else if (cmd.equals(TYPE_SRC)) {
                                song.setSrc(content);
                            } else if (cmd.equals(TYPE_KEY)) {
                                song.setKey(content);
                            } else if (cmd.equals(TYPE_MEL)) {
                                song.setMel(content);
                            } else if (cmd.equals(TYPE_FKT)) {
                                song.setFunction(content);
                            } else if (cmd.equals(TYPE_BEM)) {
                                song.setRemarks(content);
                            } else if (cmd.equals(TYPE_TXT)) {
                                song.setLyrics(content);
                            } else if (cmd.equals(TYPE_CNR)) {
                                song.setCnr(content);
                            } else if (cmd.equals(TYPE_FCT)) {
                                song.setFct(content);
                            } else if (cmd.equals(TYPE_CMT)) {
                                song.setCmt(content);
                            } else if (cmd.equals(TYPE_STN)) {
                                song.setStn(content);
                            } else if (cmd.equals(TYPE_CAD)) {
                                song.setCad(content);
                            } else if (cmd.equals(TYPE_ETH)) {
                                song.setEth(content);
                            } else if (cmd.equals(TYPE_ACC)) {
                                song.setAcc(content);
                            } else if (cmd.equals(TYPE_FA)) {
                                song.setFa(content);
                            } else if (cmd.equals(TYPE_PHRAS)) {
                                song.setPhras(content);
                            } else if (cmd.equals(TYPE_FOP)) {
                                song.setFop(content);
                            } else if (cmd.equals(TYPE_FOR)) {
                                song.setForh(content);
                            } else if (cmd.equals(TYPE_FOC)) {
                                song.setFoc(content);
                            } else if (cmd.equals(TYPE_MOD)) {
                                song.setMod(content);
                            } else if (cmd.equals(TYPE_RANGE)) {
                                song.setRange(content);
                            } else if (cmd.equals(TYPE_NP)) {
                                song.setNp(content);
                            } else if (cmd.equals(TYPE_RHY)) {
                                song.setRhy(content);
                            } else if (cmd.equals(TYPE_PB)) {
                                song.setPb(content);
                            } else if (cmd.equals(TYPE_ST)) {
                                song.setSt(content);
                            } else {
                                // This exception is not caught in the inner try, so it leaves
                                // importSongs and every song collected so far is lost.
                                throw new ImportException("#" + parsedLineNumber + ". The line type is unknown: " + cmd);
                            }
                        }
                    } //end while
                    while (!endOfEsac);
                } //end mayor while
            }
        } catch (FileNotFoundException ex) {
            // Both I/O failures are wrapped so callers handle only ImportException.
            throw new ImportException(ex);
        } catch (IOException ex) {
            throw new ImportException(ex);
        }
        
        // Can be empty if the file has no titled records.
        return songs;
    }


    /**
     * Read an esac line according to the Essen format.
     * @param br the reader of the esac file
     * @return a String with the content of the line.
     */
    private String readEsacLine(BufferedReader br) throws IOException {
        //The esac files are little estrange
        //Each line should start with the code and finish with ]
        //when it's a esac melody line, it finishes with ] >>
        StringBuffer sb = new StringBuffer();
        // Accumulates one logical field across physical lines until a closing marker, a blank line
        // or end of file.
        boolean end = false;
        do {
            String line = br.readLine();
            // Counted before the null check, so reaching end of file also advances the counter.
            parsedLineNumber++;
            if (line == null) {
                end = true;
            } else {
                // Trimming lets indented or space-padded lines still match the end markers, and it
                // makes whitespace-only lines count as blank.
                line = line.trim();
                // A blank line returns whatever was gathered so far, which is empty when it
                // separates records.
                if (line.length() == 0) {
                    end = true;
                } else if (line.endsWith(END_OF_ESAC_LINE)) {
                    sb.append(line.substring(0, line.length() - END_OF_ESAC_LINE.length()));
                    end = true;
                } else if (line.endsWith(END_OF_ESAC_MELODY_LINE)) {
                    // Strips the four-character "] >>" marker. For example "MEL[1 2 3] >>" appends
                    // "MEL[1 2 3".
                    sb.append(line.substring(0, line.length() - END_OF_ESAC_MELODY_LINE.length()));
                    end = true;
                } else {
                    // A line with no end marker continues the field. It is kept with two spaces
                    // and a newline, so "MEL[1 2" followed by "3 4] >>" returns "MEL[1 2  \n3 4".
                    sb.append(line).append("  \n"); // a line ends a bar and a phrase
                }
            }
        } while (!end);
        // If end of file comes in the middle of a field, the partial text is returned and parsed
        // as a normal field.
        return sb.toString();
    }
}
