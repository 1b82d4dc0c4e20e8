/*
 * Turns a Song into a LaTeX document whose body is MusiXTeX code, either for all voices or for
 * chosen voices over a bar range. Both exportSong methods write the same preamble from
 * latexDeclarations and wrap the music built by exportMusixTex. exportMusixTex requires a single
 * meter and picks one note-spacing macro from the shortest notated duration in range. It asks
 * generateStaff for each voice's text, splits that text back into bars on the bar separator, and
 * interleaves the staffs bar by bar with | between them. generateStaff maps each exact duration to
 * a rest or note macro, and each pitch to a letter through getPitchLabel.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Exporter for convert Song into musixtex format.
 * 
 */
public class MusixTexSongExporter implements ISongExporter {
	
	/**
	 * Parameter for the \parindent command in {@link #latexDeclarations()}
	 */
    private static int texParindent = 10;
    
    /**
     * Parameter for the \textwidth command in {@link #latexDeclarations()}
     */
    private static int texWidth = 170;
    
    /**
     * Parameter for the \textheight command in {@link #latexDeclarations()}
     */
    private static int texHeight = 250;
    
    /**
     * Parameter for the \topmargin command in {@link #latexDeclarations()}
     */
    private static int texTop = -10;
    
    /**
     * Parameter for the \oddsidemargin command in {@link #latexDeclarations()}
     */
    private static int texLeft = -10;
    
    /**
     * Set it to true for generating grace notes
     */
    private static boolean grace_notes = false;
    
    /**
     * Pitch letters looked up by getPitchLabel at an octave offset times 7 plus a step within the
     * octave; valid indices run from 0 to 44.
     */
    public final static String[] PITCHES = {"'C", "'D", "'E", "'F", "'G", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "a", "b", "c",
                            "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};


	public void exportSong(File file, Song song) throws ExportException {
		// Only FileNotFoundException and IMException are wrapped; an ExportException from
		// exportMusixTex propagates unchanged, and try-with-resources closes the stream in every
		// case.
		try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
			ps.println("\\documentclass{article}");
			ps.println(latexDeclarations());
			ps.println("\\begin{document}");
	    	ps.println(exportMusixTex(song));
	    	ps.println("\\end{document}");
	    	ps.close();
		} catch (FileNotFoundException e) {
			throw new ExportException(e);
		} catch (IMException e) {
			throw new ExportException(e);
		}
	}

	/**
	 * Voices are one-based song voice numbers, and an endBar of 0 or less exports through the last
	 * bar.
	 */
	public void exportSong(File file, Song song, int[] voices, int fromBar, int endBar) throws ExportException {
		try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
			ps.println("\\documentclass{article}");
			ps.println(latexDeclarations());
			ps.println("\\begin{document}");
	    	ps.println(exportMusixTex(song, voices, fromBar, endBar));
	    	ps.println("\\end{document}");
	    	ps.close();
		} catch (FileNotFoundException e) {
			throw new ExportException(e);
		} catch (IMException e) {
			throw new ExportException(e);
		}

	}
	
	/**
	 * @param song Song to be exported
	 * @param voices Array containing the voices (starting by 1) to be exported
	 * @param fromBar First bar to be exported
	 * @param endBar Last bar to be exported, 0 or less if the last bar must be included
	 * @return The musixtex source code
	 * @throws IMException
	 * @throws ExportException
	 */
	public StringBuffer exportMusixTex(Song song, int[] voices, int fromBar, int endBar) throws IMException, ExportException
	{
		StringBuffer stringBuffer = new StringBuffer();
	    
	    System.out.println("Exporting to MusixTex from measure "+fromBar+" to measure "+endBar);
        // Exactly one Meter meta element is required, because a single generalmeter is written for
        // the whole piece.
        Vector metas = song.getMetaelements(Meter.class);
		if (metas.size() == 0)
			throw new ExportException("Cannot export MusixTex if meter is unknown");
		if (metas.size() > 1)
			throw new ExportException("Cannot export MusixTex with meter changes");
		Meter meter = (Meter)metas.get(0);
	    	    
	    stringBuffer.append("\\begin{music}\n");
	    stringBuffer.append("\\instrumentnumber{1}");
	    // One instrument with one staff per exported voice, and each staff is given clef 0.
	    stringBuffer.append("\\setstaffs1{"+voices.length+"}");
	    stringBuffer.append("\\generalmeter{\\meterfrac{"+meter.getNumerator()+"}{"+meter.getDenominator()+"}}");
	    for (int i = 1; i <= voices.length; i++)
	    {
	    	stringBuffer.append("\\setclef"+i+"{0}");
	    }
	    

        // Bar numbering starts at fromBar, so the printed numbers follow the song's own bars.
        stringBuffer.append("\n\\startbarno="+fromBar+"%\n");
        stringBuffer.append("\\startpiece%\n");
        

        // Get the shorter figure
        long shorterFigureDuration = Integer.MAX_VALUE;
        // The minimum starts at Integer.MAX_VALUE, so if no selected note falls in range it stays
        // there and the first non-grace branch, \NOTEs, is chosen.
        for (int indexVoice = 0; indexVoice < voices.length; indexVoice++)
        	for (int i=0; i<song.getVoice(voices[indexVoice]-1).getNumNotatedNotes(); i++)
	        {
	        	NotatedNote note = song.getVoice(voices[indexVoice]-1).getNotatedNote(i);
	        	if (noteInMeasuresRange(note, fromBar, endBar))
	        	{
		        	if (note.getDuration() < shorterFigureDuration)
		        		shorterFigureDuration = note.getDuration();
	        	}
	        }
        
        // Define the format of notes
        String notesType;
        // With grace_notes set, \notes is used whatever the shortest duration is; otherwise the
        // thresholds are checked from longest to shortest and the first one met wins. Example: if
        // a quarter lasts 480 and a half 960, a shortest duration of 720 fails both half
        // thresholds and meets 480*3/2 = 720, giving \NOtesp.
        if (grace_notes)
        {
        	notesType = "\\notes";
        }
        else if  (shorterFigureDuration >= song.getFigureDuration(IMConstants.HALF)* 3 / 2)
        {
            notesType = "\\NOTEs";
        }
        else if  (shorterFigureDuration >=  song.getFigureDuration(IMConstants.HALF))
        {
            notesType = "\\NOTes";
        }
        else if (shorterFigureDuration >= song.getFigureDuration(IMConstants.QUARTER) * 3/2)
        {
            notesType = "\\NOtesp";
        }
        else if (shorterFigureDuration >= song.getFigureDuration(IMConstants.QUARTER))
        {
            notesType = "\\NOtes";
        }
        else if (shorterFigureDuration >= song.getFigureDuration(IMConstants.FIG_8th) * 3/2)
        {
            notesType = "\\Notesp";
        }
        else if (shorterFigureDuration >= song.getFigureDuration(IMConstants.FIG_8th))
        {
            notesType = "\\Notes";
        }
        else if (shorterFigureDuration >= song.getFigureDuration(IMConstants.FIG_16th) * 3/2)
        {
            notesType = "\\notesp";
        }
        else
        {
            notesType = "\\notes";
        }

        // The staffs are written together bar by bar, a | between them
        String[][] staffBars = new String[voices.length][];
        int numBars = 0;
        for (int indexVoice = 0; indexVoice < voices.length; indexVoice++)
        {
        	Voice voice = song.getVoice(voices[indexVoice]-1);
            // generateStaff starts each new bar with exactly this separator, so splitting recovers
            // one string per bar; the limit of -1 keeps trailing empty segments, so bar counts
            // stay aligned across voices.
            staffBars[indexVoice] = generateStaff(voice, notesType, fromBar, endBar).split(Pattern.quote("\\en\\bar%\n" + notesType), -1);
            numBars = Math.max(numBars, staffBars[indexVoice].length);
        }
        // The first bar opens with notesType alone and every later bar first closes the previous
        // one with \en\bar; voices with fewer bars add an empty string after their |.
        for (int bar = 0; bar < numBars; bar++)
        {
            stringBuffer.append(bar == 0 ? notesType : "\\en\\bar%\n" + notesType);
            for (int indexVoice = 0; indexVoice < voices.length; indexVoice++)
                stringBuffer.append((indexVoice > 0 ? "|" : "") + (bar < staffBars[indexVoice].length ? staffBars[indexVoice][bar] : ""));
        }
        // Closes the last notes group opened by the loop.
        stringBuffer.append(" \\en%\n");
	        
	    stringBuffer.append("\\endpiece%\n");
	    stringBuffer.append("\\end{music}");
	    
	    return stringBuffer;
	}
	
	/**
	 * Exports the entire song, with all its voices.
	 * @param song Song to be exported
	 * @return The musixtex source code
	 * @throws IMException
	 * @throws ExportException
	 */
	public StringBuffer exportMusixTex(Song song) throws IMException, ExportException
	{
		// Voice numbers are one-based, because the range overload subtracts 1 before looking a
		// voice up.
		int voices[] = new int[song.getNumVoices()];
		for (int i=0; i<song.getNumVoices(); i++)
		{
			voices[i] = i+1;
		}
		// Exports from bar 1 to the end, since an endBar of 0 removes the upper limit.
		return exportMusixTex(song, voices, 1, 0);

	}

	/**
	 * Return the declarations in a latex document.
	 * @return StringBuffer containing the musixtex code
	 */
	public StringBuffer latexDeclarations()
	{
		// Page indent, size and margins come from the static tex fields, all in millimetres.
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%\n");
		stringBuffer.append("%                                  %\n");
		stringBuffer.append("% MusixTex output generated by     %\n");
		stringBuffer.append("%       \"info at mail.example\"   %\n");
		stringBuffer.append("%                                  %\n");
		stringBuffer.append("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%\n");
		stringBuffer.append("\n");
		stringBuffer.append("\\usepackage{musixtex}\n");
		stringBuffer.append("\\pagestyle{empty}\n");
		stringBuffer.append("\\setlength{\\parindent}{"+texParindent+"mm}\n");
		stringBuffer.append("\\setlength{\\textwidth}{"+texWidth+"mm}\n");
		stringBuffer.append("\\setlength{\\textheight}{"+texHeight+"mm}\n");
		stringBuffer.append("\\setlength{\\topmargin}{"+texTop+"mm}\n");
		stringBuffer.append("\\setlength{\\oddsidemargin}{"+texLeft+"mm}\n");

		return stringBuffer;	
	}
	

    /**
     * Both bounds are inclusive and are compared with the number of the note's measure; an endBar
     * of 0 or less means there is no upper bound.
     */
    private boolean noteInMeasuresRange(NotatedNote note, int fromBar, int endBar) {
    	if (note.getMeasure().getNumber() >= fromBar &&
    			(endBar <= 0 || note.getMeasure().getNumber() <= endBar))
    	{
    		return true;
    	}
    	else return false;
		
	}
    
    private static String getPitchLabel (int octave, int foldedPitch) throws IMException
    {
        // Maps each of the 12 folded pitches to one of 7 steps; where a value repeats, the two
        // pitches share a letter and differ only by the prefix generateStaff adds from its
        // accidentals table.
        int[] foldedPitchToRelativeNotes = {0, 0,1, 1, 2, 3, 3, 4, 4, 5, 5, 6};

            // Example: octave 4 and folded pitch 7 give octave 2, step 4 and index 2*7+4 = 18,
            // which selects PITCHES[18], N.
            octave -= 2; // Start at C1 (MIDI 24, octave 2)

            if (foldedPitch >= 0 && foldedPitch < foldedPitchToRelativeNotes.length)
            {
                int index = octave*7 + foldedPitchToRelativeNotes[foldedPitch];
                // Octaves too low or too high for the table throw IMException instead of producing
                // a label.
                if (index >= 0 && index < PITCHES.length)
                    return PITCHES[index];
                else
                    throw new IMException ("Cannot assign a PITCH label for the index: "+index+", it should be between 0 and "+(PITCHES.length-1));
            }
            else
                throw new IMException ("Invalid pitch, it should be between 0 and 11, and is: "+foldedPitch);

    }
    
	/**
	 * Builds one voice's notes as a single string and starts a new bar with \en\bar% plus
	 * notesType whenever a note's measure number changes; exportMusixTex relies on this exact
	 * separator. A voice with no notated notes yields an empty string.
	 */
	private String generateStaff(Voice voice, String notesType, int fromBar, int endBar) throws IMException, ExportException
    {
    	//Do not generate staff if the voice is empty
    	if (voice.getNumNotatedNotes() == 0) 
    		return "";
    	
        StringBuffer stringBuffer = new StringBuffer();
        
        long wFigure, hFigure, qFigure, cFigure, sFigure; //Whole, half, quarter, ...
        long thFigure, sfFigure, tfFigure, hnFigure;
        // Figure durations are read once from the song and compared for exact equality; dotted
        // values are sums, so a dotted quarter is qFigure + cFigure.
        wFigure = voice.getSong().getFigureDuration(IMConstants.WHOLE);
        hFigure = voice.getSong().getFigureDuration(IMConstants.HALF);
        qFigure = voice.getSong().getFigureDuration(IMConstants.QUARTER);
        cFigure = voice.getSong().getFigureDuration(IMConstants.FIG_8th);
        sFigure = voice.getSong().getFigureDuration(IMConstants.FIG_16th);
        thFigure = voice.getSong().getFigureDuration(IMConstants.FIG_32th);
        sfFigure = voice.getSong().getFigureDuration(IMConstants.FIG_64th);
        tfFigure = voice.getSong().getFigureDuration(IMConstants.FIG_128th);
        hnFigure = voice.getSong().getFigureDuration(IMConstants.FIG_256th);
        
        // Accidental prefix for each folded pitch
        String[] accidentals = {"=", "^", "=", "^", "=", "=", "^", "=", "^", "=", "^", "="};
        
        // Tie state carried from note to note: whether the previous note opened a tie, and which
        // of the tie numbers 0 to 4 it used.
        boolean startingTie = false;
        int currentTie = 0;
        // Starting at fromBar means the first in-range note writes no separator when it lies in
        // that bar.
        int currentBar = fromBar;
        for (int i=0; i<voice.getNumNotatedNotes(); i++)
        {
        	NotatedNote note = voice.getNotatedNote(i);
        	if (!noteInMeasuresRange(note, fromBar, endBar))
        	{
        		continue;
        	}
        	
        	// Only one separator is written for each change of measure number.
        	if (note.getMeasure().getNumber() != currentBar)
        	{
        		currentBar = note.getMeasure().getNumber();
        		stringBuffer.append("\\en\\bar%\n");
       			stringBuffer.append(notesType);
        	}
        	
        	
        	// A rest's duration must match one of the listed sums exactly; anything else becomes
        	// \caesura with a warning on standard error, and the export continues.
        	if (note.isSilence())
            {
            	String text; //No string by default
            	if (note.getDuration() == wFigure)
            	{
            		text = "\\pause";
            	}
            	else if (note.getDuration() == wFigure + hFigure)
            	{
            		text = "\\pausep";
            	}
            	
            	else if (note.getDuration() == wFigure + hFigure + qFigure)
            	{
            		text = "\\pausep\\qp";
            	}
            	
            	else if (note.getDuration() == hFigure)
            	{
            		text = "\\hpause";
            	}
            	else if (note.getDuration() == hFigure + qFigure)
            	{
            		text = "\\hpausep";
            	}
            	else if (note.getDuration() == hFigure + qFigure + cFigure)
            	{
            		text = "\\hpause\\qp\\ds";
            	}
            	
            	else if (note.getDuration() == qFigure)
        		{
        			text = "\\qp";
        		}
            	else if (note.getDuration() == qFigure + cFigure)
            	{
            		text = "\\qp\\ds";
            		
            	}
            	else if (note.getDuration() == qFigure + cFigure + sFigure) 
            	{
            		text = "\\qp\\ds\\qs";
            		
            	}
        		else if (note.getDuration() == cFigure)
        		{
        			text = "\\ds";
        		}
        		
        		else if (note.getDuration() == cFigure+sFigure)
        		{
        			text = "\\ds\\qs";
        		}
        		
        		else if (note.getDuration() == sFigure) 
        		{
        			text = "\\qs";
        		}
        		
        		else if (note.getDuration() == sFigure+thFigure)
        		{
        			text = "\\qs\\hs";
        		}
        		else if (note.getDuration() == thFigure)
        		{
        			text = "\\hs";
        		}
        		
        		else if (note.getDuration() == thFigure+sfFigure) 
        		{
        			text = "\\hs\\qqs";
        		}
        		else if (note.getDuration() == sfFigure)
        		{
        			text = "\\qqs";
        		}
            	else 
            	{
            		text = "\\caesura";
            		System.err.println ("Musixtex export: unsupported duration: "+note.getDuration()+" on resolution "+voice.getSong().getResolution()+" for silence "+i);
            	}
                stringBuffer.append(text);
            }
        	else // The note is not a silence
        	{
        		if (note.getLyrics() != null)
        		{
        			// Lyrics are placed before the note and inserted into the output unchanged.
        			stringBuffer.append("\\csong{"+note.getLyrics()+"}");
        		}
        		
            	// dots counts the added halves of the base figure: 1 for base plus its half, and 2
            	// for base plus half plus quarter, as in wFigure + hFigure + qFigure.
            	int dots = 0;
            	
            	String text; //No string by default
            	if (note.getDuration() == wFigure)
            		text = "\\wh";
            	else if (note.getDuration() == wFigure + hFigure)
        		{
            		text = "\\wh";
        			dots = 1;
        		}
            	else if (note.getDuration() == wFigure + hFigure + qFigure)
        		{
            		text = "\\wh";
        			dots = 2;
        		}
            	else if (note.getDuration() == hFigure)
            		text = "\\hu";
            	
            	else if (note.getDuration() == hFigure + qFigure)
        		{
            		text = "\\hu";
        			dots = 1;
        		}
            	else if (note.getDuration() == hFigure + qFigure + cFigure)
        		{
            		text = "\\hu";
        			dots = 2;
        		}
            	else if (note.getDuration() == qFigure)
            		text = "\\qu";
            	else if (note.getDuration() == qFigure + cFigure)
            	{
            		text = "\\qu";
             		dots = 1;
            	}
            	else if (note.getDuration() == qFigure + cFigure + sFigure)
            	{
            		text = "\\qu";
            		dots = 2;
            	}
            	else if (note.getDuration() == cFigure)
            		text = "\\cu";
            	else if (note.getDuration() == cFigure + sFigure)
            	{
            		text = "\\cu";
            		dots = 1;
            	}
            	else if (note.getDuration() == cFigure + sFigure+thFigure)
            	{
            		text = "\\cu";
            		dots = 2;
            	}
            	else if (note.getDuration() == sFigure)
            		text = "\\ccu";
            	
            	else if (note.getDuration() == sFigure + thFigure)
            	{
            		text = "\\ccu";
            		dots = 1;
            	}

            	else if (note.getDuration() == sFigure + thFigure + sfFigure)
            	{
            		text = "\\ccu";
            		dots = 2;
            	}

            	else if (note.getDuration() == thFigure)
            		text = "\\cccu";
            	else if (note.getDuration() == thFigure + sfFigure)
            	{
            		text = "\\cccu";
            		dots = 1;
            	}
            	else if (note.getDuration() == sfFigure)
            		text = "\\ccccu";
            	else if (note.getDuration() == sfFigure + tfFigure)
            	{
            		text = "\\ccccu";
            		dots = 1;
                }
            	else if (note.getDuration() == tfFigure)
            	{
            		text = "\\cccccu";
            		dots = 0;
                }
            	else if (note.getDuration() == tfFigure + hnFigure)
            	{
            		text = "\\cccccu";
            		dots = 1;
                }
            	else if (note.getDuration() == hnFigure)
            	{
            		text = "\\grcu";
            		dots = 0;
                }

            	else 
            	{
            		// Unmatched durations fall back to \nq with a warning, so the export still
            		// completes.
            		text = "\\nq";
            		System.err.println("Musixtex export: Unsupported duration: "+note.getDuration()+" on resolution "+voice.getSong().getResolution()+" for notated note "+i);
            		
            	}
            	
            	String postDot;
                if (dots == 1) //Add dot if the note is dotted
                {
                    postDot = ".";
                }
                else if (dots == 2) //Add dot if the note is dotted
                {
                    postDot = "..";
                }
                else 
                    postDot = "";
                
                // Close the tie opened by the previous note
                if (startingTie)
                {
                	// Closing runs before this note's own tie check, so one note can end a tie and
                	// open the next; the number wraps from 4 back to 0.
                	stringBuffer.append("\\ttie");
                	stringBuffer.append(currentTie);
                	startingTie = false;
                	currentTie++;
                	if (currentTie == 5)
        				currentTie = 0;
                }

                // The label is computed for every note because the note macro below needs it as
                // well as any \itied.
                String pitchLabelCode = getPitchLabel(note.getOctave(), note.getFoldedPitch());
                if (note.isStartingTie())
                {
                	startingTie = true;
                    // \itied uses the current number before it advances, so the next note's \ttie
                    // closes the same number.
                    stringBuffer.append("\\itied");
                	stringBuffer.append(currentTie);
                	stringBuffer.append(pitchLabelCode);
                }
                
                //Add the text to the note
                stringBuffer.append(text);
                // Example: a dotted quarter at folded pitch 1 is written as \qu{.^X}, where X is
                // its pitch label; the accidentals table supplies = or ^ for each folded pitch.
                stringBuffer.append("{");
                stringBuffer.append(postDot);
                stringBuffer.append(accidentals[note.getFoldedPitch()]);
        		stringBuffer.append(pitchLabelCode);
	            stringBuffer.append("}");                            
        	}
        } 
        return stringBuffer.toString();
    }
}
