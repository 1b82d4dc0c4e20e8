/*
 * The song model on songs imported from MIDI files the tests write: bars, key-relative analysis
 * and grids, notation, tonal analysis from lyrics and histograms; then the
 * rule that bars follow every change of the metaelements; chord change equality.
 */
package es.ua.dlsi.im.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.io.SongImportExportFactory;
import es.ua.dlsi.im.statistics.Histogram;

import java.io.File;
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
 * Each test imports a song from a MIDI file written into the temporary folder, or builds one in
 * code, and checks what the model derives from it. At 480 ticks a quarter, a 4/4 bar spans 1920
 * ticks and a 3/4 bar 1440.
 */
public class SongTest {
    /**
     * A fresh folder is created for each test and deleted after it, so the fixed file names the
     * tests use never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a type-1 MIDI file at 480 ticks a quarter and imports it with the factory's MIDI importer.
     * The first track also holds a numerator/4 meter and, when fifths is not null, a major key signature.
     * @param tracks per track, notes as {pitch, onset, duration[, channel]}
     */
    public static Song midiSong(File file, int numerator, Integer fifths, int[][]... tracks) throws Exception {
        // PPQ timing at 480 is the scale for every tick value in these tests: a quarter is 480 and
        // a 4/4 bar is 1920.
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        for (int t = 0; t < tracks.length; t++) {
            Track track = sequence.createTrack();
            // Meter and key go only on the first track at tick 0, so the importer meets them
            // before any note.
            if (t == 0) {
                // Time-signature event (0x58). Its bytes are the numerator, the denominator as a
                // power of two (2 gives 4), 24 MIDI clocks a click and 8 thirty-second notes a
                // quarter. The last argument is the data length.
                track.add(new MidiEvent(new MetaMessage(0x58, new byte[]{(byte) numerator, 2, 24, 8}, 4), 0));
                // Key-signature event (0x59). Fifths counts sharps when positive and flats when
                // negative, and the second byte 0 marks major. With null, no key signature is
                // written.
                if (fifths != null)
                    track.add(new MidiEvent(new MetaMessage(0x59, new byte[]{fifths.byteValue(), 0}, 2), 0));
            }
            for (int[] n : tracks[t]) {
                // A fourth entry picks the MIDI channel; notes with three entries go to channel 0.
                int channel = n.length > 3 ? n[3] : 0;
                // Each note becomes a note-on at velocity 90 at its onset and a note-off at onset
                // + duration; for example, {67, 2880, 960} sounds from 2880 to 3840.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, n[0], 90), n[1]));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, n[0], 0), n[1] + n[2]));
            }
        }
        // Type 1 is multi-track: one MIDI track for each int[][] argument, read back as one voice
        // each.
        MidiSystem.write(sequence, 1, file);
        return SongImportExportFactory.createSongImporter(1).importSong(file);
    }

    /** A G major melody with its chords I and V, in two 4/4 bars and without a key signature */
    private Song gMajor() throws Exception {
        // The melody is G A B C D F# G over a G triad (55 59 62) in bar 1 and a D triad (50 54 57)
        // in bar 2. Every pitch lies in G major.
        return midiSong(tmp.newFile("g.mid"), 4, null,
                new int[][]{{67, 0, 480}, {69, 480, 480}, {71, 960, 480}, {72, 1440, 480},
                        {74, 1920, 480}, {66, 2400, 480}, {67, 2880, 960}},
                new int[][]{{55, 0, 1920}, {59, 0, 1920}, {62, 0, 1920}, {50, 1920, 1920}, {54, 1920, 1920}, {57, 1920, 1920}});
    }

    @Test
    public void barsKeyEstimateAndGrids() throws Exception {
        Song song = gMajor();
        song.calculateNotesIntervalFromKey();
        // No key signature was written, so this G major change at tick 0 comes from the song's own
        // work on the notes.
        assertTrue(song.getMetaelements(KeyChange.class).contains(new KeyChange(0, 7, 'M')));
        Voice melody = song.getVoice(0);
        // Intervals are semitones above the tonic G: G67 gives 0, C72 gives 72 − 67 = 5, and F#66
        // gives 11.
        assertEquals(0, melody.getNote(0).getIntervalFromKey());
        assertEquals(5, melody.getNote(3).getIntervalFromKey());
        assertEquals(11, melody.getNote(5).getIntervalFromKey());
        // F#, the leading tone, counts as diatonic in G major.
        assertTrue(melody.getNote(5).isDiatonic());
        Bar[] bars = song.getBars();
        assertEquals(2, bars.length);
        assertEquals(1920, bars[1].getStartTime());
        // Bars are numbered from 1: note 4, the D at tick 1920, is in the second bar.
        assertEquals(2, melody.getNote(4).getBar().getNumber());

        // Sets G major as the only key before the grids, which read intervals from it.
        song.setUniqueKey(new KeyChange(0, 7, 'M'));
        int[][] tonal = song.getTonalGrid(4);
        // There are 9 columns, one more than 2 bars × 4 quarter cells.
        assertEquals(9, tonal[0].length);
        // Row 0 (tonic G): cell 0 counts melody G67 and chord G55, so 2. Cells 1–3 count only the
        // held G55. Cells 4–5 have none. Cells 6–7 count the final G67, held for 960 ticks.
        assertArrayEquals(new int[]{2, 1, 1, 1, 0, 0, 1, 1, 0}, tonal[0]);
        // Cell 5 (ticks 2400–2880) holds melody F#66 and chord F#54, both at interval 11.
        assertEquals(2, tonal[11][5]);
        assertArrayEquals(new int[][]{{1, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 1, 0, 0}}, song.getChordGrid(1, 4));
        // Indexed as [voice][MIDI pitch][480-tick cell]. The chord's G55 lasts 1920 ticks, so it
        // fills cells 0–3 and not cell 4.
        short[][][] pitches = song.getAbsolutePitchGrid(480);
        assertEquals(1, pitches[0][67][0]);
        assertEquals(1, pitches[1][55][3]);
        assertEquals(0, pitches[1][55][4]);
    }

    @Test
    public void aThreeFourSongIsMeasuredInItsOwnMeter() throws Exception {
        // C major in 3/4: a dotted-half melody E D C over the chords I V I
        Song song = midiSong(tmp.newFile("w.mid"), 3, 0,
                new int[][]{{76, 0, 1440}, {74, 1440, 1440}, {72, 2880, 1440}},
                new int[][]{{60, 0, 1440}, {64, 0, 1440}, {67, 0, 1440}, {55, 1440, 1440}, {59, 1440, 1440},
                        {62, 1440, 1440}, {60, 2880, 1440}, {64, 2880, 1440}, {67, 2880, 1440}});
        // Bars of 1440 ticks hold one dotted half each: 3 bars × 3 + 1 = 10 columns. The chord
        // grid then has one row per bar: I V I.
        assertEquals(10, song.getTonalGrid(3)[0].length);
        assertArrayEquals(new int[][]{{1, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 1, 0, 0}, {1, 0, 0, 0, 0, 0, 0}}, song.getChordGrid(1, 3));
        Voice melody = song.getVoice(0);
        // Notation is built against the song's own meter list, quantized to 16ths. Each dotted
        // half fills one measure, so no tie splits any note.
        melody.constructNotatedVersion(song.getMetaelements(Meter.class), IMConstants.FIG_16th);
        assertEquals(3, melody.getNumNotatedMeasures());
        assertEquals(3, melody.getNotatedNotes().size());
    }

    @Test
    public void aBarTakesTheLastKeyChangeBeforeItsEnd() throws Exception {
        // Each F# whole note fills one bar.
        Song song = midiSong(tmp.newFile("b.mid"), 4, null, new int[][]{{66, 0, 1920}, {66, 1920, 1920}, {66, 3840, 1920}});
        song.getBars(); // adds C major at 0
        song.addMetaelement(new KeyChange(960, 6, 'M'));
        Bar[] bars = song.getBars();
        // The change at 960 lies inside bar 1, yet every bar, including bar 1, is expected to
        // report F# major.
        for (Bar bar : bars)
            assertEquals(new KeyChange(0, 6, 'M'), bar.getKeyChange());
    }

    @Test
    public void restsAreNoPitchesInGridsAndHistograms() throws Exception {
        // C, a quarter's rest, D, E in C major
        Song song = midiSong(tmp.newFile("r.mid"), 4, 0, new int[][]{{60, 0, 480}, {62, 960, 480}, {64, 1440, 480}});
        // The quarter gap between C (ending at 480) and D (starting at 960) becomes a rest.
        song.getVoice(0).fillUpWithRests();
        // One bar gives 1 × 4 + 1 = 5 columns. Row 11 stays all zero: no sounding note lies a
        // semitone below C, and the rest adds nothing.
        assertArrayEquals(new int[5], song.getTonalGrid(4)[11]);
        // D starts at 960, which is cell 2 of 480 ticks.
        assertEquals(1, song.getAbsolutePitchGrid(480)[0][62][2]);
        // Only C→D and D→E count, 2 semitones each; the rest between C and D adds no interval.
        Histogram intervals = song.absoluteIntervalHistogram(null);
        assertEquals(2, intervals.getCountOfElements());
        assertEquals(2, intervals.getCountOfElement(2));
        // Onsets 0, 960 and 1440 give IOIs of 960 and 480; the rest's onset at 480 is not counted.
        Histogram iois = song.IOIHistogram(null);
        assertEquals(2, iois.getCountOfElements());
        assertEquals(1, iois.getCountOfElement(960L));
    }

    @Test
    public void pitchSpellingSetsTheAccidental() throws Exception {
        // G B D F# in G major
        Song song = midiSong(tmp.newFile("p.mid"), 4, 1, new int[][]{{67, 0, 480}, {71, 480, 480}, {74, 960, 480}, {66, 1440, 480}});
        // Bars are built before spelling, as in every test here that spells.
        song.getBars();
        song.pitchSpell();
        Voice voice = song.getVoice(0);
        // Built only for its effect: it fills the notes' calculated fields read below, and the
        // object itself is dropped.
        new NoteCalcBuilder(voice, false);
        int[] base21 = {8, 12, 3, 7};
        for (int i = 0; i < base21.length; i++)
            assertEquals(base21[i], voice.getNote(i).getNoteCalcFields().getPitchRepresentation(NoteCalcBuilder.PITCH_FORMAT_BASE21));
        assertEquals(21, voice.getNote(3).getNoteCalcFields().getPitchRepresentation(NoteCalcBuilder.PITCH_FORMAT_BASE40));
    }

    @Test
    public void notationPlayedVersionAndSpelling() throws Exception {
        // D major; the melody starts on the second beat and its C# is tied over the bar line
        Song song = midiSong(tmp.newFile("d.mid"), 4, 2,
                new int[][]{{66, 480, 480}, {69, 960, 480}, {73, 1440, 960}, {74, 2400, 1440}});
        // The melody starts at 480, so a rest fills 0–480. The C# from 1440 to 2400 crosses the
        // bar line at 1920 and becomes two tied quarters. The D from 2400 lasts 1440 ticks, a
        // dotted half.
        song.constructNotatedVersion(IMConstants.FIG_16th);
        Voice voice = song.getVoice(0);
        assertEquals(2, voice.getNumNotatedMeasures());
        Vector<NotatedNote> notated = voice.getNotatedNotes();
        assertEquals(6, notated.size());
        assertTrue(notated.get(0).isSilence());
        long[] times = {0, 480, 960, 1440, 1920, 2400};
        for (int i = 0; i < times.length; i++)
            assertEquals(times[i], notated.get(i).getTime());
        assertTrue(notated.get(3).isStartingTie());
        assertFalse(notated.get(4).isStartingTie());
        assertEquals(IMConstants.HALF, notated.get(5).getFigure());
        assertEquals(1, notated.get(5).getDots());

        // Spelling writes names and accidentals that are read both from the played notes and from
        // the notated notes.
        song.getBars();
        song.pitchSpell();
        // Before the played version is rebuilt, index 2 is still the C#, since no rest precedes it
        // yet.
        assertEquals(1, voice.getNote(2).getBase7Name());
        assertEquals(4, notated.get(1).getNoteName());
        assertEquals(1, notated.get(1).getAccidental());

        // Rebuilds the played notes from the notation. The leading rest becomes note 0, shifting
        // every index by one, and the two tied C# quarters join into one note at 1440 lasting 960
        // ticks.
        song.constructPlayedVersion();
        assertEquals(5, voice.getNumNotes());
        assertTrue(voice.getNote(0).isSilence());
        assertEquals(1440, voice.getNote(3).getTime());
        assertEquals(960, voice.getNote(3).getDuration());
    }

    @Test
    public void lyricsGiveKeysAndChords() throws Exception {
        Song song = new Song();
        Voice voice = song.addVoice();
        // Each note's lyrics hold a key name, a roman-numeral degree, a tonal function letter (T,
        // D, SD) or a melodic label (pt).
        String[][] lyrics = {{"G", "I", "T"}, {"V", "D"}, {"pt"}, {"IV", "SD"}};
        for (int i = 0; i < lyrics.length; i++) {
            Note note = new Note(voice, i * 220L, 67 + i, 220);
            for (String lyric : lyrics[i])
                note.addLyric(lyric);
            voice.addNote(note);
        }
        song.lyricsToTonalAnalysis();
        KeyChange g = new KeyChange(0, 7, 'M');
        assertEquals(g, song.getFirsKeyChange());
        // There are three chord changes for four notes: note 2 carries only "pt", so it keeps the
        // dominant of note 1, as checked below.
        assertEquals(3, song.getMetaelements(ChordChange.class).size());
        assertEquals(1, voice.getNote(0).getChordChange().getDegree());
        ChordChange dominant = voice.getNote(1).getChordChange();
        assertEquals(5, dominant.getDegree());
        assertEquals('D', dominant.getTonalFunction());
        // The dominant carries G major even though only note 0 names the key.
        assertEquals(g, dominant.getKeyChange());
        assertEquals(dominant, voice.getNote(2).getChordChange());
        assertEquals("pt", voice.getNote(2).getMelodicAnalysis());
        // "SD" gives the function 'S'.
        assertEquals('S', voice.getNote(3).getChordChange().getTonalFunction());
    }

    @Test
    public void chordChangesWithoutAKeyOrAgainstOtherTypesAreComparable() throws Exception {
        ChordChange dominant = new ChordChange(0, 5, 'D');
        // Equality ignores the onset: the same degree and function at 0 and at 480 compare equal.
        assertEquals(dominant, new ChordChange(480, 5, 'D'));
        ChordChange inG = new ChordChange(0, 5, 'D');
        inG.setKeyChange(new KeyChange(0, 7, 'M'));
        // A key on only one side makes them unequal, in both directions.
        assertFalse(dominant.equals(inG));
        assertFalse(inG.equals(dominant));
        // Comparing with another metaelement type gives false, not an exception.
        assertFalse(dominant.equals(new Meter(480, 0, 4, 4)));
    }

    @Test
    public void intervalAndIOIHistograms() throws Exception {
        // C and E sound together at 0, then G at 480 and F at 1440.
        Song song = midiSong(tmp.newFile("h.mid"), 4, null,
                new int[][]{{60, 0, 480}, {64, 0, 480}, {67, 480, 480}, {65, 1440, 480}});
        Histogram intervals = song.absoluteIntervalHistogram(null);
        // Each of the two first notes pairs with G: C→G gives 7 and E→G gives 3. Then G→F adds 2.
        assertEquals(3, intervals.getCountOfElements());
        for (int interval : new int[]{7, 3, 2})
            assertEquals(1, intervals.getCountOfElement(interval));
        // A fresh histogram is passed here in place of null.
        Histogram iois = song.IOIHistogram(new Histogram());
        // The two onsets at 0 count once, giving IOIs of 480 (0→480) and 960 (480→1440).
        assertEquals(2, iois.getCountOfElements());
        assertEquals(1, iois.getCountOfElement(480L));
        assertEquals(1, iois.getCountOfElement(960L));
    }

    @Test
    public void barsFollowTheMetaelementChanges() throws Exception {
        Song song = midiSong(tmp.newFile("k.mid"), 4, 2, new int[][]{{70, 0, 1920}, {70, 1920, 1920}});
        song.getBars();
        song.pitchSpell();
        // The D major signature spells pitch 70 as A#. After the key becomes F major and the bars
        // are rebuilt, it spells as Bb.
        assertEquals("A#5", song.getVoice(0).getNote(0).getName());
        song.setUniqueKey(new KeyChange(0, 5, 'M'));
        song.getBars();
        song.pitchSpell();
        assertEquals("Bb5", song.getVoice(0).getNote(0).getName());

        // This key change starts bar 2, which then reports D major.
        song.addMetaelement(new KeyChange(1920, 2, 'M'));
        assertEquals(new KeyChange(0, 2, 'M'), song.getBars()[1].getKeyChange());
        Vector changes = new Vector();
        changes.add(new KeyChange(0, 10, 'M'));
        // After the list is replaced, bar 2 no longer takes the D major change and reports B flat
        // major instead.
        song.setKeyChanges(changes);
        assertEquals(changes.get(0), song.getBars()[1].getKeyChange());

        // A 2/4 meter from tick 1920 turns ticks 1920–3840 into two bars of 960, so 1 + 2 = 3
        // bars.
        song.addMetaelement(new Meter(480, 1920, 2, 4));
        assertEquals(3, song.getBars().length);
        // Only the first meter remains, so 4/4 runs throughout again.
        song.leaveFirstMeterChange();
        assertEquals(2, song.getBars().length);
    }

    @Test
    public void aNoteOfSeveralFiguresOverABarLineStaysOneTiedNote() throws Exception {
        // C4 of a quarter and a 16th, then D4 over the bar line by one 16th
        Song song = midiSong(tmp.newFile("t.mid"), 4, null, new int[][]{{60, 0, 600}, {62, 600, 1440}});
        // C lasts 600 ticks, a quarter plus a 16th, and is split at 480. D runs from 600 to 2040
        // across the bar at 1920 and is split into 600–1560 (960, a half), 1560–1920 (360, a
        // dotted eighth) and 1920–2040 (a 16th in bar 2).
        song.constructNotatedVersion(IMConstants.FIG_16th);
        Voice voice = song.getVoice(0);
        Vector<NotatedNote> notated = voice.getNotatedNotes();
        long[] times = {0, 480, 600, 1560, 1920};
        for (int i = 0; i < times.length; i++)
            assertEquals(times[i], notated.get(i).getTime());
        // The piece before the bar line starts a tie.
        assertTrue(notated.get(3).isStartingTie());
        song.constructPlayedVersion();
        // The tied pieces join back: C returns at 600 ticks and D at 1440.
        assertEquals(3, voice.getNumNotes());
        assertEquals(600, voice.getNote(0).getDuration());
        assertEquals(1440, voice.getNote(1).getDuration());
    }

    @Test
    public void notatedNotesKeepTheirTimesAndTheLastSoundingNote() throws Exception {
        // One quarter C4 and then the rest of the bar
        Song song = midiSong(tmp.newFile("l.mid"), 4, null, new int[][]{{60, 0, 480}});
        song.constructNotatedVersion(IMConstants.FIG_16th);
        Voice voice = song.getVoice(0);
        // The only note lies in the first bar, which is reported as 1.
        assertEquals(1, voice.getLastMeasureWithNotatedNotes());

        Voice other = song.addVoice();
        other.addNotatedNote(new NotatedNote(other, 480, IMConstants.QUARTER, 0));
        // Added out of time order; the read below finds the tick-0 note at index 0.
        other.addNotatedNote(new NotatedNote(other, 0, IMConstants.QUARTER, 0));
        assertEquals(0, other.getNotatedNote(0).getTime());
        // A notated note built from a played note takes its onset.
        assertEquals(480, new NotatedNote(new Note(voice, 480, 62, 480), IMConstants.QUARTER, 0).getTime());
    }

    @Test
    public void anUnspelledNoteIsNaturalAndARestHasNoName() throws Exception {
        // Pitch −1 marks a rest, here with no voice.
        Note rest = new Note(null, 0, -1, 480);
        assertEquals("", rest.getNoteName());
        // A note that was never spelled gets accidental index 2.
        assertEquals(2, new Note(null, 0, 60, 480).getAccidentalIndex());
    }
}
