/*
 * Parses a Melisma roman-numeral token stream into a list of MelismaBar objects using the ANTLR 3
 * runtime, one method per grammar rule. s() calls bar() repeatedly, and bar() calls tonality(),
 * chord() and time(). Each method peeks with input.LA(1) to choose a branch, then consumes tokens
 * with match(). Each call into a sub-rule is wrapped in pushFollow and a decrement of state._fsp,
 * which keeps the follow-set stack balanced for the runtime's error handling. Any error message
 * the runtime emits is turned into an unchecked exception, so parsing stops at the first reported
 * syntax error.
 */
package es.ua.dlsi.im.io.melisma.roman.antlr;

import es.ua.dlsi.im.io.melisma.roman.MelismaBar;

import java.util.Vector;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class MelismaRomanParser extends Parser {
	/**
	 * The index in this array is the token type, so the literal types map as 11 ':', 12 ']', 13
	 * '|', 14 '@', 15 'o', 16 '/', 17 '.' and 18 '-'.
	 */
	public static final String[] tokenNames = new String[] { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "NUMBER",
			"DEGREE", "NAME", "ACCIDENTAL", "MODE", "NEWLINE", "COMMENT", "':'", "']'", "'|'", "'@'", "'o'", "'/'",
			"'.'", "'-'" };
	public static final int NAME = 6;
	public static final int T__16 = 16;
	public static final int T__15 = 15;
	public static final int NEWLINE = 9;
	public static final int T__18 = 18;
	public static final int T__17 = 17;
	public static final int T__12 = 12;
	public static final int T__11 = 11;
	public static final int T__14 = 14;
	public static final int T__13 = 13;
	public static final int NUMBER = 4;
	public static final int ACCIDENTAL = 7;
	public static final int COMMENT = 10;
	public static final int EOF = -1;
	public static final int MODE = 8;
	public static final int DEGREE = 5;
	/**
	 * Each follow set is pushed just before the matching rule call or match, and the runtime uses
	 * it to resynchronise after a mismatch.
	 */
	public static final BitSet FOLLOW_bar_in_s69 = new BitSet(new long[] { 143458L });
	public static final BitSet FOLLOW_tonality_in_bar98 = new BitSet(new long[] { 2048L });
	public static final BitSet FOLLOW_11_in_bar100 = new BitSet(new long[] { 16384L });
	public static final BitSet FOLLOW_time_in_bar104 = new BitSet(new long[] { 143392L });
	public static final BitSet FOLLOW_chord_in_bar112 = new BitSet(new long[] { 16384L });
	public static final BitSet FOLLOW_time_in_bar116 = new BitSet(new long[] { 143392L });
	public static final BitSet FOLLOW_12_in_bar123 = new BitSet(new long[] { 8192L });
	public static final BitSet FOLLOW_13_in_bar126 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_14_in_time146 = new BitSet(new long[] { 16L });
	public static final BitSet FOLLOW_NUMBER_in_time148 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_DEGREE_in_chord169 = new BitSet(new long[] { 98322L });
	public static final BitSet FOLLOW_15_in_chord173 = new BitSet(new long[] { 65554L });
	public static final BitSet FOLLOW_NUMBER_in_chord176 = new BitSet(new long[] { 65554L });
	public static final BitSet FOLLOW_16_in_chord181 = new BitSet(new long[] { 32L });
	public static final BitSet FOLLOW_DEGREE_in_chord185 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_17_in_chord194 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_NAME_in_tonality221 = new BitSet(new long[] { 262530L });
	public static final BitSet FOLLOW_ACCIDENTAL_in_tonality226 = new BitSet(new long[] { 262402L });
	public static final BitSet FOLLOW_18_in_tonality233 = new BitSet(new long[] { 258L });
	public static final BitSet FOLLOW_MODE_in_tonality237 = new BitSet(new long[] { 2L });

	public MelismaRomanParser(TokenStream stream) {
		this(stream, new RecognizerSharedState());
	}

	public MelismaRomanParser(TokenStream stream, RecognizerSharedState sharedState) {
		super(stream, sharedState);
	}

	public String[] getTokenNames() {
		return tokenNames;
	}

	public String getGrammarFileName() {
		return "/Users/developer/cmg/investigacion/software/imjava/core/grammars/MelismaRoman.g";
	}

	@Override
	public void emitErrorMessage(String msg) {
		System.err.println(msg);
		throw new RuntimeException(msg);
	}

	/**
	 * Reads one or more bars and returns them in input order; if no bar starts at the current
	 * token, an EarlyExitException is raised and reported.
	 */
	public final Vector<MelismaBar> s()
			throws RecognitionException
	{
		MelismaBar bar = null;
		Vector<MelismaBar> bars = new Vector<MelismaBar>();
		try {
			int i = 0;
			do {
				int alt = 2;
				int c = this.input.LA(1);
				// These are the token types that can begin a bar: DEGREE, NAME, ']', '|' and '.'.
				// A lone '|' is therefore an empty bar.
				if (((c >= DEGREE) && (c <= NAME)) || ((c >= 12) && (c <= 13)) || (c == 17)) {
					alt = 1;
				}
				switch (alt) {
				case 1:
					pushFollow(FOLLOW_bar_in_s69);
					bar = bar();

					// Pops the follow set pushed before bar(), keeping the stack depth matched to
					// the rule nesting.
					this.state._fsp -= 1;

					bars.add(bar);

					i++;

					break;
				default:
					// The loop stops at the first token that cannot start a bar, which is accepted
					// only after at least one bar has been read.
					if (i >= 1) {
						return bars;
					}

					EarlyExitException exitException = new EarlyExitException(1, this.input);
					throw exitException;
				}
			}

			while (true);
		}

		catch (RecognitionException rec) {
			reportError(rec);
			throw rec;
		}
	}

	public final MelismaBar bar()
			throws RecognitionException
	{
		String tonality = null;
		long tonalityTime = 0L;
		String chord = null;
		long chordTime = 0L;
		MelismaBar bar = new MelismaBar();

		try {
			int alt = 2;
			int c = this.input.LA(1);
			if (c == NAME) {
				alt = 1;
			}
			
			switch (alt) {
			case 1:
				pushFollow(FOLLOW_tonality_in_bar98);
				tonality = tonality();
				this.state._fsp -= 1;
				match(this.input, 11, FOLLOW_11_in_bar100);
				pushFollow(FOLLOW_time_in_bar104);
				tonalityTime = time();
				this.state._fsp -= 1;

				bar.tonality = tonality;
				bar.tonalityTime = tonalityTime;

				break;

			default:

				break;
			}

			// Any token other than DEGREE or '.' ends the chord list, and the bar must then close.
			// For example, DEGREE '@' NUMBER '|' adds one chord and returns.
			while (true) {
				int alt2 = 2;
				int c2 = this.input.LA(1);
				if ((c2 == DEGREE) || (c2 == 17)) {
					alt2 = 1;
				}
				switch (alt2) {
				case 1:
					pushFollow(FOLLOW_chord_in_bar112);
					chord = chord();
					this.state._fsp -= 1;

					pushFollow(FOLLOW_time_in_bar116);
					chordTime = time();
					this.state._fsp -= 1;

					// The time is passed first and the chord text second; for a '.' chord the text
					// is ".".
					bar.addChord(chordTime, chord);

					break;

				default:
					alt2 = 2;
					c2 = this.input.LA(1);
					if (c2 == 12) {
						alt2 = 1;
					}
					switch (alt2) {
					case 1:
						match(this.input, 12, FOLLOW_12_in_bar123);

						break;

					default:

						break;
					}

					// The closing '|' is always required. If it is absent, match() fails and the
					// error goes through emitErrorMessage.
					match(this.input, 13, FOLLOW_13_in_bar126);

					return bar;

				}

			}
		}
		catch (RecognitionException rec) {
			reportError(rec);
			throw rec;
			
		} 
	}

	/**
	 * Reads '@' followed by a NUMBER and returns the number's value, so '@' "480" gives 480L.
	 */
	public final long time()
			throws RecognitionException
	{
		Token t = null;
		long time = 0L;
		try {
			match(this.input, 14, FOLLOW_14_in_time146);
			t = (Token)match(this.input, NUMBER, FOLLOW_NUMBER_in_time148);

			// The text is parsed as a decimal long, so digits beyond the long range raise a
			// NumberFormatException rather than a RecognitionException.
			time = new Long(t != null ? t.getText() : null).longValue();
			return time;
		}

		catch (RecognitionException rec) {
			reportError(rec);
			throw rec;
		} 
	}

	/**
	 * Returns the text of the base DEGREE token, or "." for the '.' placeholder. Anything else at
	 * this point raises NoViableAltException.
	 */
	public final String chord()
			throws RecognitionException
	{
		String chord = null;
		Token base = null;
		try {
			int alt = 2;
			int c = this.input.LA(1);
			if (c == DEGREE) {
				alt = 1;
			} else if (c == 17) {
				alt = 2;
			} else {
				NoViableAltException nvae = new NoViableAltException("", 8, 0, this.input);
				throw nvae;
			}
			
			switch (alt) {
			case 1:
				base = (Token)match(this.input, DEGREE, FOLLOW_DEGREE_in_chord169);
				
				chord = base != null ? base.getText() : null;

				alt = 2;
				c = this.input.LA(1);
				// The optional 'o' marker is consumed but not added to the returned text.
				if (c == 15) {
					alt = 1;
				}
				switch (alt) {
				case 1:
					match(this.input, 15, FOLLOW_15_in_chord173);

					break;

				default:

					break;
				}

				// the numbers and the applied degree are consumed but only the base degree is kept
				numbers:
				while (true) {
					alt = 2;
					c = this.input.LA(1);
					if (c == NUMBER) {
						alt = 1;
					}
					switch (alt) {
					case 1:
						match(this.input, NUMBER, FOLLOW_NUMBER_in_chord176);

						break;

					default:

						break numbers;
					}

				}

				alt = 2;
				c = this.input.LA(1);
				if (c == 16) {
					alt = 1;
				}
				switch (alt) {
				case 1:
					match(this.input, 16, FOLLOW_16_in_chord181);
					match(this.input, DEGREE, FOLLOW_DEGREE_in_chord185);

					break;

				default:

					break;
				}
				break;

			case 2:
				match(this.input, 17, FOLLOW_17_in_chord194);
				// The '.' alternative returns a fixed "." and consumes no further tokens.
				chord = ".";
			}

			return chord;
		}
		catch (RecognitionException rec) {
		
			reportError(rec);
			throw rec;
		} 
	}

	/**
	 * Builds the key string by joining the NAME text, the optional ACCIDENTAL text and the
	 * optional MODE text, with no separators.
	 */
	public final String tonality()
			throws RecognitionException
	{
		Token name = null;
		Token accidental = null;
		Token mode = null;
		String tonality = "";
		try {
			name = (Token)match(this.input, NAME, FOLLOW_NAME_in_tonality221);
			tonality = name != null ? name.getText() : null;

			int alt = 2;
			int c = this.input.LA(1);
			if (c == ACCIDENTAL) {
				alt = 1;
			}
			switch (alt) {
			case 1:
				accidental = (Token)match(this.input, ACCIDENTAL, FOLLOW_ACCIDENTAL_in_tonality226);
				tonality = tonality + (accidental != null ? accidental.getText() : null);

				break;

			default:

				break;
			}

			alt = 2;
			c = this.input.LA(1);
			if (c == 18) {
				alt = 1;
			}
			switch (alt) {
			case 1:
				 // The '-' separator is consumed but left out of the result, so NAME '-' MODE
				 // yields the NAME text directly followed by the MODE text.
				 match(this.input, 18, FOLLOW_18_in_tonality233);
				break;
			}
	

			alt = 2;
			c = this.input.LA(1);
			if (c == MODE) {
				alt = 1;
			}
			switch (alt) {
			case 1:
				mode = (Token)match(this.input, MODE, FOLLOW_MODE_in_tonality237);
				tonality += (mode != null ? mode.getText() : null);
			}

			return tonality;

		}
		catch (RecognitionException rec) {
			reportError(rec);
			throw rec;
			
		} 

	}
}
