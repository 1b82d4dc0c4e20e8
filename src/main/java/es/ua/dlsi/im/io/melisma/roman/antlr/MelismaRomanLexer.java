/*
 * Hand-written lexer of Melisma roman numeral analysis files (.rmn) for MelismaRomanParser, with its
 * token types. White space, line breaks and comments ('%' to the end of the line) go to the hidden
 * channel.
 */
package es.ua.dlsi.im.io.melisma.roman.antlr;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

/**
 * Tokens: NUMBER (digits), DEGREE (I..VII, i..vii, "Dim", "Chr"), NAME (A-G), ACCIDENTAL (# or b),
 * MODE (M or m), NEWLINE (any run of white space), COMMENT ('%' to the end of the line) and the
 * single characters : ] | @ o / . -
 */
public class MelismaRomanLexer extends Lexer {
	public static final int NUMBER = 4;
	public static final int DEGREE = 5;
	public static final int NAME = 6;
	public static final int ACCIDENTAL = 7;
	public static final int MODE = 8;
	public static final int NEWLINE = 9;
	public static final int COMMENT = 10;
	/** The single character tokens, whose types are 11 + their index here */
	private static final String LITERALS = ":]|@o/.-";

	public MelismaRomanLexer(CharStream input) {
		super(input);
	}

	@Override
	public void mTokens() throws RecognitionException {
		int c = input.LA(1);
		if (c >= '0' && c <= '9') {
			while (input.LA(1) >= '0' && input.LA(1) <= '9') {
				matchAny();
			}
			state.type = NUMBER;
		} else if (Character.isWhitespace(c)) {
			while (Character.isWhitespace(input.LA(1))) {
				matchAny();
			}
			state.type = NEWLINE;
			state.channel = HIDDEN;
		} else if (c == '%') {
			while (input.LA(1) != '\n' && input.LA(1) != '\r' && input.LA(1) != CharStream.EOF) {
				matchAny();
			}
			state.type = COMMENT;
			state.channel = HIDDEN;
		} else if (c == 'D' && input.LA(2) == 'i' && input.LA(3) == 'm') {
			match("Dim");
			state.type = DEGREE;
		} else if (c == 'C' && input.LA(2) == 'h' && input.LA(3) == 'r') {
			match("Chr");
			state.type = DEGREE;
		} else if (c == 'I' || c == 'V') {
			mRoman('I', 'V');
		} else if (c == 'i' || c == 'v') {
			mRoman('i', 'v');
		} else if (c >= 'A' && c <= 'G') {
			matchAny();
			state.type = NAME;
		} else if (c == '#' || c == 'b') {
			matchAny();
			state.type = ACCIDENTAL;
		} else if (c == 'M' || c == 'm') {
			matchAny();
			state.type = MODE;
		} else if (LITERALS.indexOf(c) >= 0) {
			matchAny();
			state.type = 11 + LITERALS.indexOf(c);
		} else {
			throw new NoViableAltException("", 0, 0, input);
		}
	}

	/**
	 * Matches the longest roman numeral from 1 to 7 (I, II, III, IV, V, VI, VII) in one case
	 */
	private void mRoman(char one, char five) {
		if (input.LA(1) == one) {
			matchAny();
			if (input.LA(1) == five) {
				matchAny();
				state.type = DEGREE;
				return;
			}
		} else {
			matchAny();
		}
		for (int i = 0; i < 2 && input.LA(1) == one; i++) {
			matchAny();
		}
		state.type = DEGREE;
	}
}
