/*
 * A small MusicXML score imported through SongImportExportFactory (code 3),
 * exported with MusicXMLExporter and imported again; and a file that is not well-formed refused.
 */
package es.ua.dlsi.im.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ua.dlsi.im.formats.FormatConstants;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

public class MusicXMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String note(String step, int alter, String extra) {
        // Builds one note at octave 4; alter is written only when nonzero, and extra is appended
        // after the pitch as raw XML (duration, lyric, tie, grace).
        return "<note><pitch><step>" + step + "</step>" + (alter != 0 ? "<alter>" + alter + "</alter>" : "")
                + "<octave>4</octave></pitch>" + extra + "</note>";
    }

    /** G major, 2/4, a quarter = 2 divisions: G F# A~ | A rest; the first two notes sung "la" "li". */
    static final String SCORE = "<?xml version=\"1.0\"?><score-partwise><movement-title>Tied</movement-title>"
            + "<part-list><score-part id=\"P1\"><part-name>Soprano</part-name></score-part></part-list>"
            + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>2</divisions>"
            + "<key><fifths>1</fifths><mode>major</mode></key><time><beats>2</beats><beat-type>4</beat-type></time>"
            + "</attributes>"
            + note("G", 0, "<duration>2</duration><lyric><text>la</text></lyric>")
            + note("F", 1, "<duration>1</duration><lyric><text>li</text></lyric>")
            + note("A", 0, "<duration>1</duration><tie type=\"start\"/>")
            + "</measure><measure number=\"2\">"
            + note("A", 0, "<duration>2</duration><tie type=\"stop\"/>")
            + "<note><rest/><duration>2</duration></note></measure></part></score-partwise>";

    private Song importXml(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.writeString(file.toPath(), text);
        // The factory's MUSICXML_SIMPLE importer is the one both the import and the round-trip
        // tests go through.
        return SongImportExportFactory.createSongImporter(FormatConstants.MUSICXML_SIMPLE).importSong(file);
    }

    /** "midi/time/duration/lyric" for each note of the voice. */
    private static String notes(Voice voice) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < voice.getNumNotes(); i++) {
            Note n = voice.getNote(i);
            // A missing lyric prints as null, which the expected strings rely on.
            sb.append(n.getMidiNote()).append('/').append(n.getTime()).append('/').append(n.getDuration())
                    .append('/').append(n.getLyrics()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void importsKeyMeterTieRestAndLyrics() throws Exception {
        Song song = importXml("score.xml", SCORE);
        assertEquals("Tied", song.getTitle());
        KeyChange key = (KeyChange) song.getMetaelements(KeyChange.class).get(0);
        // One sharp (fifths 1) means G, reported as pitch class 7.
        assertEquals(7, key.getKey());
        assertEquals('M', key.getMode());
        Meter meter = (Meter) song.getMetaelements(Meter.class).get(0);
        assertEquals(2, meter.getNumerator());
        assertEquals(4, meter.getDenominator());
        Voice voice = song.getVoice(0);
        assertEquals("Soprano", voice.getName());
        // Durations scale from 2 divisions per quarter to 480 ticks: 2 gives 480, 1 gives 240. The
        // tied A stays two notes, at 720 and 960, and the rest is pitch -1 at 1440.
        assertEquals("67/0/480/la 66/480/240/li 69/720/240/null 69/960/480/null -1/1440/480/null", notes(voice));
        // The tie stop marks the second A as tied instead of merging it into the first.
        assertTrue(voice.getNote(3).isTiedToPrevious());
        assertEquals("[la]", voice.getNote(0).getMultipleLyrics().toString());
    }

    @Test
    public void exportedScoreImportsAgainWithItsLyrics() throws Exception {
        Song song = importXml("score.xml", SCORE);
        File out = tmp.newFile("out.xml");
        new MusicXMLExporter(IMConstants.FIG_16th).exportSong(out, song);
        Song again = SongImportExportFactory.createSongImporter(FormatConstants.MUSICXML_SIMPLE).importSong(out);
        assertEquals("Tied", again.getTitle());
        assertEquals(7, ((KeyChange) again.getMetaelements(KeyChange.class).get(0)).getKey());
        assertEquals(2, ((Meter) again.getMetaelements(Meter.class).get(0)).getNumerator());
        // Pitches, onsets, durations and lyrics must all match the first import.
        assertEquals(notes(song.getVoice(0)), notes(again.getVoice(0)));
    }

    @Test
    public void importsANoteThatEndsOneTieAndStartsAnother() throws Exception {
        // The second A now both stops and starts a tie, and the rest becomes a third A that stops
        // it, so two notes in a row are tied back.
        String ties = SCORE.replace("<tie type=\"stop\"/>", "<tie type=\"stop\"/><tie type=\"start\"/>")
                .replace("<note><rest/><duration>2</duration></note>", note("A", 0, "<duration>2</duration><tie type=\"stop\"/>"));
        Voice voice = importXml("ties.xml", ties).getVoice(0);
        assertTrue(voice.getNote(3).isTiedToPrevious() && voice.getNote(4).isTiedToPrevious());
    }

    @Test
    public void exportsTheNoteAfterANoteOfTwoBarsInTheThirdBar() throws Exception {
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 2, 4));
        Voice voice = song.addVoice();
        // With 480 ticks per quarter in 2/4 a bar is 960 ticks, so C fills 1920 ticks across bars
        // 1 and 2 and D starts bar 3.
        int[][] notes = {{0, 60, 1920}, {1920, 62, 960}}; // C over bars 1 and 2, D in bar 3
        for (int[] n : notes) {
            Note note = new Note(voice, n[0], n[1], n[2]);
            note.setName(n[1] == 60 ? "C" : "D");
            voice.addNote(note);
        }
        File out = tmp.newFile("long.xml");
        new MusicXMLExporter(IMConstants.FIG_16th).exportSong(out, song);
        // Stripping whitespace also joins measure and number, and each attributes block is removed
        // by a lazy match, so the D note must directly follow the opening tag of measure 3.
        String text = Files.readString(out.toPath()).replaceAll("\\s", "").replaceAll("<attributes>.*?</attributes>", "");
        // The exported text is the failure message, so a failing run shows the whole document.
        assertTrue(text, text.contains("<measurenumber=\"3\"><note><pitch><step>D</step>"));
    }

    @Test
    public void importsATwoStaffPartAndAGraceNoteStealingHalfItsNote() throws Exception {
        // Adds two staves with G and F clefs, and replaces the first G, lyric included, by a grace
        // D that steals 50% of the following note, then a plain G.
        String score = SCORE.replace("</time>", "</time><staves>2</staves><clef number=\"1\"><sign>G</sign><line>2</line></clef>"
                + "<clef number=\"2\"><sign>F</sign><line>4</line></clef>")
                .replace(note("G", 0, "<duration>2</duration><lyric><text>la</text></lyric>"),
                        note("D", 0, "<grace steal-time-following=\"50\"/>") + note("G", 0, "<duration>2</duration>"));
        Voice voice = importXml("grace.xml", score).getVoice(0); // the grace D takes half of the quarter G
        // The grace D takes the first 240 of the G's 480 ticks, so the G starts at 240; the rest
        // of the melody is unchanged.
        assertEquals("62/0/240/null 67/240/240/null 66/480/240/li 69/720/240/null 69/960/480/null -1/1440/480/null", notes(voice));
    }

    @Test(expected = ImportException.class)
    public void refusesAFileThatIsNotWellFormed() throws Exception {
        // The part-list element is never closed, so parsing fails and has to surface as
        // ImportException.
        importXml("broken.xml", "<score-partwise><part-list></score-partwise>");
    }
}
