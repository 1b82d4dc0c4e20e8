/*
 * Writes a Song as a partwise MusicXML document, with one part for each voice that has notes.
 * exportSong quantizes the song and stores the divisions value and the tick-to-division ratio in
 * fields. It then opens the shared PrintStream and calls exportPartList and exportParts, which
 * write through that stream and rely on those fields already being set. exportParts walks each
 * voice's notes in order and opens or closes measures through openBar and closeBar as note times
 * pass bar end times. Both the part list and the parts use the same ids, P followed by the
 * one-based voice index.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.Bar;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleSequence;
import es.ua.dlsi.im.model.SimpleTrack;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** This export is not complete:
 * They need:
 * - add all meta elements
 * - notated notes
 * - articulations
 *
 */
public class MusicXMLExporter implements ISongExporter {

    /**
     * Output stream used by every writing method; it is assigned only in exportSong, so the
     * private writers cannot run before it.
     */
    private PrintStream out;

    /**
     * Relation between resolution and divisions (in MusicXML 1.0)
     * This ratio is literally: resolution/divisions
     */
    private float ratio;
    /**
     * Value written in every measure's divisions element; it stays -1 until exportSong sets it
     * from the quantization figure, and it may be lowered to the song resolution.
     */
    private int divisions = -1;
    
    /**
     * Figure passed to Song.quantize and getFigureDuration; exportSong refuses to run while it
     * holds -1.
     */
    private int quantFigure = -1;

    private boolean printVoiceNames;

    /**
     * Voice names are printed in the part list, with a Voice n fallback.
     */
    public MusicXMLExporter (int quantFigure)
    {
        this.quantFigure = quantFigure;
        this.printVoiceNames = true;
    }
    
    /**
     * With printVoiceNames false, every part-name element is written empty.
     */
    public MusicXMLExporter (int quantFigure, boolean printVoiceNames)
    {
        this.quantFigure = quantFigure;
        this.printVoiceNames = printVoiceNames;
    }

    public void exportSong(File file, Song song) throws ExportException {
        try {

            // The check comes before the file is opened, so an exporter built with -1 fails
            // without creating the file.
            if (quantFigure == -1)
            {
                throw new ExportException("Must create the MusicXMLExporter using a valid quantizationFigure from IMConstants");
            }
            // The song is quantized to quantFigure before any durations are converted, and
            // divisions is then that figure's duration as the song reports it.
            song.quantize(quantFigure, true);
            this.divisions = song.getFigureDuration(quantFigure);
         
            song.getBars();

            // divisions is never greater than the song resolution
            if (song.getResolution() < divisions) {
                divisions = song.getResolution();
                this.ratio = 1.0f;
            } else
                this.ratio = song.getResolution() / divisions;

            out = new PrintStream(new FileOutputStream(file));


            out.println("<?xml version=\"1.0\" standalone=\"no\"?>");
            out.println("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 1.0 Partwise//EN\"");
            out.println("\"http://www.musicxml.org/dtds/partwise.dtd\">");
            out.println("<score-partwise>");
            if (song.getTitle() != null)
            {
                out.print("<movement-title>");
                out.print(escapeXml(song.getTitle()));
                out.println("</movement-title>");
            }
            out.println("<defaults><staff-layout><staff-distance>200</staff-distance></staff-layout></defaults>");

            exportPartList(song);
            exportParts(song);

            out.println("</score-partwise>");

            out.close();

        } catch (Exception ex)
        {
            // out is still null if the failure came before the stream was opened; any exception is
            // printed and rethrown as an ExportException that carries only its text.
            if (out != null)
                out.close();
            ex.printStackTrace();
            throw new ExportException(ex.toString());
        }
    }

    public void exportSong(File file, Song song, int[] voices, int fromBar, int endBar) throws ExportException {
        throw new ExportException("TO-DO Not implememented partial exportSong of MusicXML exporter");
    }

    private void exportParts(Song song) throws Exception {
        int numVoices = song.getNumVoices();
        for (int i=0; i<numVoices; i++)
        {
            Voice voice = song.getVoice(i);
            // Rests are filled in for every voice before the bars are fetched and before any part
            // is written.
            voice.fillUpWithRests();
        }
        
        // Bar lookup starts at index 0 for each voice and only moves forward, so the notes must
        // come in time order.
        Bar[] bars = song.getBars();

        for (int i=0; i<numVoices; i++)
        {
            Voice voice = song.getVoice(i);

            // Each note becomes one note element with no chord marker, so a voice that is not
            // monophonic aborts the whole export.
            if (!voice.isMonophonic())
            {
                throw new Exception("The voice is not monophonic");
            }

            int numNotes = voice.getNumNotes();
            // Voices without notes produce no part, which matches exportPartList skipping them
            // too.
            if (numNotes > 0) {

                int currentBarIndex = 0;
                Bar currentBar = bars[currentBarIndex];

                out.print("<part id=\"P");
                out.print(i+1);
                out.println("\">");
                openBar (song, currentBar);
                for (int j=0; j<numNotes; j++)
                {
                    Note note = voice.getNote(j);
                    // Each pass closes the current measure and opens the next one, so a note whose
                    // time lies past several bar ends causes the bars in between to be written as
                    // empty measures.
                    while (note.getTime() >= currentBar.getEndTime()) // a long note may span several bars
                    {
                        currentBarIndex++;
                        currentBar = bars[currentBarIndex];

                        closeBar();
                        openBar(song, currentBar);

                    }

                    // Example: duration 230 with ratio 100 gives 2.3, which rounds to 2 while the
                    // ceiling is 3, so an error of 1 is reported.
                    int divisionDuration = Math.round(note.getDuration()/ratio);
                    int roundError = (int) Math.ceil(note.getDuration()/ratio) - divisionDuration;
                    if (roundError > 0)
                        System.err.println("Warning: not exact rounding for MusicXMLExport: " + roundError);

                    out.println("<note>");
                    if (note.isSilence()) {
                        out.println("<rest/>");
                    } else {
                        out.println("<pitch>");
                        out.print("<step>");
                        if (note.getName() == null) {
                            throw new Exception("Cannot get the note name");
                        }
                        int midiNote = note.getMidiNote();
                        // The bar's key returns the step at index 0 and an accidental or null at
                        // index 1, chosen from the pitch class of the MIDI number.
                        String[] noteName = currentBar.getKeyChange().getNoteName(midiNote%12);

                        out.print(noteName[0]);
                        out.println("</step>");
                        if (noteName[1] != null) {
                            out.print("<alter>");
                            // Only # maps to alter 1; any other accidental string is written as
                            // -1.
                            if (noteName[1].equals("#"))
                                out.print(1);
                            else
                                out.print(-1);
                            out.println("</alter>");
                        }
                        out.print("<octave>");
                        out.print(note.getOctave() - 1); // MIDI 60 is C4
                        out.println("</octave>");

                        out.println("</pitch>");

                    }
                    out.print("<duration>");
                       out.print(divisionDuration);
                    out.print("</duration>");
                    // Each lyric is written as a single-syllable verse numbered 0 and escaped the
                    // same way as the title.
                    if (note.getLyrics() != null)
                    {
                        out.println("<lyric number=\"0\" name=\"verse\">");
                        out.println("<syllabic>single</syllabic>");
                        out.print("<text>");
                        out.print(escapeXml(note.getLyrics()));
                        out.println("</text>");
                        out.println("</lyric>");
                    }
                    out.println("</note>");


                }
                closeBar();
                out.print("</part>");

            }
        }

    }
     /**
      * Every measure repeats the divisions attribute; key and time attributes are added only when
      * the bar carries a key change or a meter.
      */
     private void openBar(SimpleSequence song, Bar bar) throws IMException {
         out.print("<measure number=\"");
         out.print(bar.getNumber());
         out.println("\">");
         out.println("<attributes>");
         out.print("<divisions>");
         out.print(divisions);
         out.println("</divisions>");
         out.println("</attributes>");
         if (bar.getKeyChange() != null) {
             out.println("<attributes>");
             out.println("<key>");
             out.print("<fifths>");
             out.print(bar.getKeyChange().getFifths());
             out.println("</fifths>");
             out.print("<mode>");
             // Mode 'M' is written as major, and every other value as minor.
             if (bar.getKeyChange().getMode() == 'M')
                 out.print("major");
             else
                out.print("minor");
                out.println("</mode>");
             out.println("</key>");
             out.println("</attributes>");
         }
         if (bar.getMeter() != null) {
             out.println("<attributes>");
             out.println("<time>");
             out.print("<beats>");
             out.print(bar.getMeter().getNumerator());
             out.println("</beats>");
             out.print("<beat-type>");
             out.print(bar.getMeter().getDenominator());
             out.println("</beat-type>");
             out.println("</time>");
             out.println("</attributes>");
         }
     }

     private void closeBar() {
         out.println("</measure>");
     }

    /**
     * Lists score-part entries for the voices that have notes, using the same P ids that
     * exportParts gives their parts.
     */
    private void exportPartList(SimpleSequence song) throws IMException {

        int numVoices = song.getNumVoices();

        out.println("<part-list>");
        for (int i=0; i<numVoices; i++)
        {
            SimpleTrack voice = song.getVoice(i);
            if (voice.getNumNotes() > 0) {
                out.print("<score-part id=\"P");
                out.print(i + 1);
                out.println("\">");
                out.print("<part-name>");
                if (this.printVoiceNames)
                {
                    if (voice.getName() != null)
                        out.print(escapeXml(voice.getName()));
                    else
                        out.print("Voice "+(i+1));
                } else
                {
                    out.print("");
                }
                out.println("</part-name>");
                out.println("</score-part>");
            }
        }
        out.println("</part-list>");
    }

    /**
     * Escapes the characters with a special meaning in XML text
     */
    private static String escapeXml(String text) {
        // Ampersands are replaced first, so the & inside entities added by the later replacements
        // is not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
