/*
 * Reads a Melisma roman numeral analysis file (.rmn, found next to a MIDI file as x.mid.rmn) into
 * its bars, through MelismaRomanLexer and MelismaRomanParser.
 */
package es.ua.dlsi.im.io.melisma.roman;

import es.ua.dlsi.im.io.melisma.roman.antlr.MelismaRomanLexer;
import es.ua.dlsi.im.io.melisma.roman.antlr.MelismaRomanParser;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

/**
 * Reader of Melisma roman numeral analysis files
 */
public class MelismaRomanAnalysisReader {

	public MelismaRomanAnalysisReader() {
	}

	/**
	 * @param file The .rmn file
	 * @return The bars of the analysis, in file order
	 * @throws IOException When the file cannot be read
	 * @throws RecognitionException When the file is not well formed (the parser reports syntax
	 * errors as RuntimeException)
	 */
	public Vector<MelismaBar> readMelismaRomanAnalysis(File file) throws IOException, RecognitionException {
		MelismaRomanLexer lexer = new MelismaRomanLexer(new ANTLRFileStream(file.getAbsolutePath()));
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		return new MelismaRomanParser(tokens).s();
	}
}
