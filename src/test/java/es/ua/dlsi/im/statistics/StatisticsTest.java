/*
 * The pitch classes of a song counted from its key (Statistics), on a song with rests.
 */
package es.ua.dlsi.im.statistics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

public class StatisticsTest {

	@Test
	public void countsSixtyFourthsPerIntervalFromTheTonic() throws Exception {
		Song song = new Song();
		song.setResolution(16); // a quarter is 16 sixty-fourths
		song.addMetaelement(new Meter(16, 0, 4, 4));
		song.addMetaelement(new KeyChange(0, 7, 'M')); // G major
		Voice voice = song.addVoice();
		long[][] notes = {{0, 67, 16}, {16, -1, 16}, {32, 74, 32}, {64, -1, 64}, {128, 71, 8}, {512, 72, 64}};
		for (long[] n : notes) {
			voice.addNote(new Note(voice, n[0], (int) n[1], n[2]));
		}

		Histogram h = new Statistics().calcIntervalFromTonicStatistics(song);

		assertEquals(16, h.getCountOfElement("0")); // G
		assertEquals(32, h.getCountOfElement("7")); // D
		assertEquals(8, h.getCountOfElement("4"));  // B
		// rests are no pitch class, and the C at bar 9 is past the eight bars counted
		assertEquals(56, h.getCountOfElements());
	}

	@Test
	public void printedIntervalHistogramSkipsRests() throws Exception {
		String gap = printedStatistics(new long[][] {{0, 62, 480}, {960, 66, 480}});
		String rest = printedStatistics(new long[][] {{0, 62, 480}, {480, -1, 480}, {960, 66, 480}});
		assertEquals(gap, rest);
	}

	private String printedStatistics(long[][] notes) throws Exception {
		Song song = new Song();
		song.setResolution(480);
		song.addMetaelement(new Meter(480, 0, 4, 4));
		song.addMetaelement(new KeyChange(0, 2, 'M'));
		Voice voice = song.addVoice();
		for (long[] n : notes) {
			voice.addNote(new Note(voice, n[0], (int) n[1], n[2]));
		}
		song.calculateNotesIntervalFromKey();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			new Statistics().printSongStatistics(song);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
