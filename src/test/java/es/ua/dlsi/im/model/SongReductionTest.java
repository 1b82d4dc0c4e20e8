/*
 * Clean-up and reduction of songs imported from MIDI files the tests write: quantize, trim,
 * removeNotes*, poly2Mono, polyReduction, skyline and joinVoices.
 */
package es.ua.dlsi.im.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports songs from MIDI files written by SongTest.midiSong, with each note given as pitch, start
 * tick, duration and, where shown, channel, in bars of 1920 ticks. Each test checks what a
 * clean-up or reduction method leaves, through the pitches, times and durations of the voices'
 * notes.
 */
public class SongReductionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Voice 0: the chord C E G, then D; voice 1: a bass C under a high E and a drum hit on channel 9 */
    private Song polyphonic(String name) throws Exception {
        return SongTest.midiSong(tmp.newFile(name), 4, null,
                new int[][]{{60, 0, 960}, {64, 0, 960}, {67, 0, 960}, {62, 960, 960}},
                new int[][]{{48, 0, 1920, 1}, {76, 960, 480, 1}, {36, 0, 240, 9}});
    }

    private static int[] pitches(Voice voice) {
        int[] pitches = new int[voice.getNumNotes()];
        for (int i = 0; i < pitches.length; i++)
            pitches[i] = voice.getNote(i).getMidiNote();
        return pitches;
    }

    @Test
    public void quantizeTrimAndRemoveNotes() throws Exception {
        // an empty first bar, an off-grid note and a short one
        Song song = SongTest.midiSong(tmp.newFile("q.mid"), 4, null,
                new int[][]{{60, 1910, 490}, {62, 2400, 120}, {64, 2520, 360}, {65, 2880, 960}, {67, 3840, 1920}});
        Voice voice = song.getVoice(0);
        // Snapped to a sixteenth grid, the note at 1910 lasting 490 starts at 1920 and lasts 480.
        song.quantize(IMConstants.FIG_16th, true);
        assertEquals(1920, voice.getNote(0).getTime());
        assertEquals(480, voice.getNote(0).getDuration());

        // The 120-tick 62 at 2400 goes and the previous note takes its time: 480 + 120 = 600,
        // reaching 2520, where 64 starts.
        song.removeNotesShorterThan(240);
        assertArrayEquals(new int[]{60, 64, 65, 67}, pitches(voice));
        assertEquals(600, voice.getNote(0).getDuration());

        assertEquals(3, song.getBars().length);
        // The empty first bar goes, shifting every note back 1920 ticks, so 67 moves from 3840 to
        // 1920.
        song.trim();
        assertEquals(0, voice.getNote(0).getTime());
        assertEquals(1920, voice.getNote(3).getTime());
        assertEquals(2, song.getBars().length);

        // After trim the notes start at 0, 600, 960 and 1920. Removing after 1000 drops 67,
        // removing before 600 drops 60, and 64, starting exactly at 600, stays.
        song.removeNotesAfter(1000);
        song.removeNotesBefore(600);
        assertArrayEquals(new int[]{64, 65}, pitches(voice));
    }

    @Test
    public void monophonicReductions() throws Exception {
        Song song = polyphonic("m.mid");
        // Voice 0 keeps the top of the chord. In voice 1 the bass 48 is cut by the high E and
        // resumes at 1440, when the E ends.
        song.poly2Mono();
        assertArrayEquals(new int[]{67, 62}, pitches(song.getVoice(0)));
        assertArrayEquals(new int[]{48, 76, 48}, pitches(song.getVoice(1)));
        assertEquals(1440, song.getVoice(1).getNote(2).getTime());

        // Method 1 keeps the top of the chord, 2 the lowest, 3 the lowest and the top, each
        // followed by the D.
        int[][] kept = {{67, 62}, {60, 62}, {60, 67, 62}};
        for (int method = 1; method <= 3; method++) {
            song = polyphonic("r" + method + ".mid");
            song.polyReduction(method);
            assertArrayEquals(kept[method - 1], pitches(song.getVoice(0)));
        }

        song = polyphonic("s.mid");
        song.skyline();
        assertEquals(1, song.getNumVoices());
        assertArrayEquals(new int[]{67, 76, 62}, pitches(song.getVoice(0)));
        // The high E over 960-1440 hides the D until 1440, leaving it 480 ticks; the bass under
        // the chord never shows.
        assertEquals(480, song.getVoice(0).getNote(2).getDuration());

        song = polyphonic("j.mid");
        Voice melody = song.getVoice(1);
        // Here joinVoices(1) returns 2 and moves the voice at index 1 to the front, with the
        // former voice 0 after it.
        assertEquals(2, song.joinVoices(1));
        assertSame(melody, song.getVoice(0));
        assertArrayEquals(new int[]{60, 64, 67, 62}, pitches(song.getVoice(1)));
    }

    @Test
    public void trimRemovesEveryEmptyBarAtTheEnd() throws Exception {
        Song song = SongTest.midiSong(tmp.newFile("t.mid"), 4, null, new int[][]{{60, 0, 1920}});
        Voice voice = song.getVoice(0);
        voice.addNote(new Note(voice, 1920, -1, 1920));
        voice.addNote(new Note(voice, 3840, -1, 1920));
        // The two rests at 1920 and 3840 fill bars 2 and 3, and trim must drop both.
        assertEquals(3, song.getBars().length);
        song.trim();
        assertEquals(1, song.getBars().length);
    }

    @Test
    public void joinVoicesKeepsTheDrumsApartAndOrdersTheAccompaniment() throws Exception {
        Song song = SongTest.midiSong(tmp.newFile("d.mid"), 4, null, new int[][]{{72, 0, 1920}},
                new int[][]{{48, 0, 960}, {50, 960, 960}}, new int[][]{{55, 480, 960, 1}}, new int[][]{{36, 0, 240, 9}});
        song.joinVoices(0);
        assertEquals(3, song.getNumVoices());
        // Voices 1 and 2 are merged in start order (48 at 0, 55 at 480, 50 at 960), while the
        // channel-9 voice stays apart.
        assertArrayEquals(new int[]{48, 55, 50}, pitches(song.getVoice(1)));
        assertArrayEquals(new int[]{36}, pitches(song.getVoice(2)));
    }

    @Test
    public void shortFirstNoteAndSpelledNotes() throws Exception {
        // a short first note goes to the next note even when it is the only one left
        Song song = SongTest.midiSong(tmp.newFile("f.mid"), 4, null, new int[][]{{60, 0, 60}, {62, 60, 1860}});
        // The 60-tick first note goes and the next note, D at 60, takes its start: it begins at 0
        // and lasts 60 + 1860 = 1920.
        song.removeNotesShorterThan(120);
        assertEquals(0, song.getVoice(0).getNote(0).getTime());
        assertEquals(1920, song.getVoice(0).getNote(0).getDuration());

        // poly2Mono keeps the letter names of pitch-spelled notes
        song = polyphonic("p.mid");
        song.getBars();
        song.pitchSpell();
        // The top note G and then D keep the letter names that pitchSpell set.
        song.poly2Mono();
        assertEquals(5, song.getVoice(0).getNote(0).getBase7Name());
        assertEquals(2, song.getVoice(0).getNote(1).getBase7Name());
    }
}
