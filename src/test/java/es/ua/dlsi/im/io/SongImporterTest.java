/*
 * SongImporter picks the importer by file extension, and a Melisma roman analysis
 * x.mid.rmn is read onto the imported MIDI song as KeyChange and ChordChange metaelements.
 */
package es.ua.dlsi.im.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.ChordChange;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Tempo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a small MIDI file with javax.sound.midi, plus MusicXML and text files, in a temporary
 * folder and imports them through SongImporter's static entry points. The results are checked
 * through the pitches of non-rest notes and the song's metaelements. One test checks that the
 * extension picks the importer and that drums are dropped on request. Three tests place a .mid.rmn
 * file next to the MIDI file and check how its keys and chords become tick times, including across
 * a tempo change and when the text cannot be parsed.
 */
public class SongImporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two 4/4 bars in G major at 60 quarters per minute (1000 ms a quarter), 480 ticks a quarter:
     * eight quarter notes on channel 0 and one drum note on channel 9 */
    private File writeMidi(String name) throws Exception {
        // At 480 ticks a quarter a 4/4 bar is 1920 ticks, so tick 1920 starts bar 2, which the
        // tempo-change test relies on.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new MetaMessage(IMidiConstants.TEMPO, new byte[] {0x0F, 0x42, 0x40}, 3), 0));
        t.add(new MidiEvent(new MetaMessage(IMidiConstants.METER, new byte[] {4, 2, 24, 8}, 4), 0));
        t.add(new MidiEvent(new MetaMessage(IMidiConstants.KEY_SIGNATURE, new byte[] {1, 0}, 2), 0));
        for (int i = 0; i < 8; i++) {
            // Pitches 60 to 67 in turn, each note ending where the next starts, so no two
            // channel-0 notes overlap.
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 90), i * 480));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 480 + 480));
        }
        // Channel 9 is the General MIDI drum channel, and this is the note importSongSkipDrums
        // leaves out: 9 pitches against 8.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 9, 36, 90), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 9, 36, 0), 240));
        File f = new File(tmp.getRoot(), name);
        MidiSystem.write(seq, 1, f);
        return f;
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Collects the MIDI pitches of every voice in voice order and skips notes with a negative
     * pitch (rests), so counts ignore gaps.
     */
    private static List<Integer> pitches(Song song) throws Exception {
        List<Integer> r = new ArrayList<Integer>();
        for (int v = 0; v < song.getNumVoices(); v++) {
            for (SimpleNote n : song.getVoice(v).getNotes()) {
                if (n.getMidiNote() >= 0) {
                    r.add(n.getMidiNote());
                }
            }
        }
        return r;
    }

    @Test
    public void importsByFileExtension() throws Exception {
        File mid = writeMidi("a.mid");
        assertEquals(9, pitches(SongImporter.importSong(mid)).size());
        Song noDrums = SongImporter.importSongSkipDrums(mid);
        assertEquals(8, pitches(noDrums).size());
        assertEquals(480, noDrums.getResolution());

        // One measure with divisions 1 and two notes of duration 2, that is, two half notes, C4
        // and G4.
        File xml = write("b.xml", "<?xml version=\"1.0\"?><score-partwise><part-list>"
                + "<score-part id=\"P1\"><part-name>S</part-name></score-part></part-list>"
                + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>1</divisions>"
                + "<key><fifths>0</fifths></key><time><beats>4</beats><beat-type>4</beat-type></time></attributes>"
                + "<note><pitch><step>C</step><octave>4</octave></pitch><duration>2</duration></note>"
                + "<note><pitch><step>G</step><octave>4</octave></pitch><duration>2</duration></note>"
                + "</measure></part></score-partwise>");
        List<Integer> xmlPitches = pitches(SongImporter.importSong(xml));
        // C and G; only the pitch classes are checked here
        assertEquals(List.of(0, 7), List.of(xmlPitches.get(0) % 12, xmlPitches.get(1) % 12));

        File txt = write("c.txt", "x");
        // Both entry points must refuse the extension with ImportException; the AssertionError
        // sits inside the try but escapes, since the catch only takes ImportException.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) SongImporter.importSong(txt); else SongImporter.importSongSkipDrums(txt);
                throw new AssertionError("accepted a .txt file");
            } catch (ImportException expected) {
            }
        }
    }

    @Test
    public void readsTheMelismaAnalysisWithTheSongTempo() throws Exception {
        File mid = writeMidi("m.mid");
        // Each chord symbol is placed at the @ time written after it, in milliseconds. At 1000 ms
        // and 480 ticks a quarter, V7 @1000 lands on tick 480, IV @3000 on 1440, and the Eb-m key
        // @4000 on 1920.
        write("m.mid.rmn", "% Melisma roman analysis, times in milliseconds\n"
                + "C: @0 I @0 V7 @1000 . @2000 IV @3000 |\n"
                + "Eb-m: @4000 i @4000 viio7 @5000 V/V @6000 Dim @7000 ]|\n");
        Song song = (Song) SongImporter.importSongSkipDrumsWithMelisma(mid);
        song.resetBars();
        song.getBars(); // must keep the tempo and the chord changes

        Vector keys = song.getMetaelements(KeyChange.class);
        assertEquals(2, keys.size());
        KeyChange c = (KeyChange) keys.get(0), ebm = (KeyChange) keys.get(1);
        // C major is key 0 and Eb minor is key 3, counted in semitones above C.
        assertEquals("0 0 M", c.getTime() + " " + c.getKey() + " " + c.getMode());
        assertEquals("1920 3 m", ebm.getTime() + " " + ebm.getKey() + " " + ebm.getMode());

        StringBuilder got = new StringBuilder();
        for (Object o : song.getMetaelements(ChordChange.class)) {
            ChordChange cc = (ChordChange) o;
            // The label is m only for chords tied to the Eb minor KeyChange instance, so i, viio7
            // and V/V are read in that key.
            got.append(cc.getTime()).append(':').append(cc.getDegree())
               .append(cc.getKeyChange() == ebm ? "m " : "M ");
        }
        // the '.' at 2000 ms and the Dim at 7000 ms give no chord
        assertEquals("0:1M 480:5M 1440:4M 1920:1m 2400:7m 2880:5m", got.toString().trim());
        assertEquals(1, song.getMetaelements(Tempo.class).size());
    }

    @Test
    public void placesTheAnalysisThroughTheTempoChanges() throws Exception {
        File mid = writeMidi("t.mid");
        Sequence seq = MidiSystem.getSequence(mid); // twice as fast from bar 2 (4000 ms)
        // A second tempo event at tick 1920, the start of bar 2; the sequence is then written back
        // over the same file before the import.
        seq.getTracks()[0].add(new MidiEvent(new MetaMessage(IMidiConstants.TEMPO, new byte[] {0x07, (byte) 0xA1, 0x20}, 3), 1920));
        MidiSystem.write(seq, 1, mid);
        // V @2000 is two 1000 ms quarters, tick 960. From 4000 ms a quarter lasts 500 ms, so V
        // @5000 is two quarters after 1920, tick 2880.
        write("t.mid.rmn", "C: @0 I @0 V @2000 | G: @4000 I @4000 V @5000 |\n");
        Song song = (Song) SongImporter.importSongSkipDrumsWithMelisma(mid);
        KeyChange g = (KeyChange) song.getMetaelements(KeyChange.class).get(1);
        assertEquals("1920 7 M", g.getTime() + " " + g.getKey() + " " + g.getMode());
        StringBuilder got = new StringBuilder();
        for (Object o : song.getMetaelements(ChordChange.class))
            got.append(((ChordChange) o).getTime()).append(':').append(((ChordChange) o).getDegree()).append(' ');
        assertEquals("0:1 960:5 1920:1 2880:5", got.toString().trim());
    }

    @Test
    public void reportsAMalformedAnalysisAndKeepsTheSong() throws Exception {
        File mid = writeMidi("bad.mid");
        write("bad.mid.rmn", "C: @0 I @ |\n");
        // System.err is swapped for a buffer to catch the importer's message and restored in
        // finally, so later tests print normally.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        Song song;
        try {
            song = (Song) SongImporter.importSongSkipDrumsWithMelisma(mid);
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("Cannot import melisma file"));
        // The song still comes back with its 8 non-drum notes, and its only KeyChange is the key
        // signature that writeMidi wrote.
        assertEquals(8, pitches(song).size());
        Vector keys = song.getMetaelements(KeyChange.class);
        assertEquals(1, keys.size());
        assertEquals(7, ((KeyChange) keys.get(0)).getKey()); // G major from the MIDI file
    }
}
