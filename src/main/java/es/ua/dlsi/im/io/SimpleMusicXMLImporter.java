/*
 * Reads a partwise MusicXML file into a Song, with one voice for each score part and one note or
 * rest for each note element. importSong parses the XML into a DOM held in fields, creates the
 * Song, then calls parseDocument, which walks part, measure and note elements in document order.
 * While it walks, it keeps running state per part: the current tick, the meter, the key, the
 * pending tie and the time taken by grace notes. Durations are rescaled from MusicXML divisions to
 * DEFAULT_RESOLUTION ticks. The three lookup helpers search every descendant, not just direct
 * children.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Measure;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SimpleMusicXMLImporter implements ISongImporter {

    /**
     * Receives the warnings about time mismatches, ties between different pitches and a mis-sized
     * first measure.
     */
    public static Logger logger = Logging.getLogger(SimpleMusicXMLImporter.class.toString());

    /**
     * dom, song and parsedFile are set by each importSong call and read by parseDocument, so an
     * instance works on one file at a time.
     */
    private Document dom;
    private Song song;
    /**
     * Ticks per quarter note for every imported song, since a duration d in divisions becomes 480
     * * d / divisions ticks.
     */
    static final int DEFAULT_RESOLUTION=480;
    private File parsedFile;
    /**
     * Stores the file, builds the DOM, then fills a fresh Song through parseDocument; on success
     * the returned Song is the one parseDocument filled.
     */
    @Override
    public Song importSong(File file) throws ImportException {

        this.parsedFile = file;
        try {
            DOMParser parser = new DOMParser();
            // These four features stop the parser from loading the DOCTYPE's external DTD and from
            // resolving external entities, so only the given file is read.
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
                    false);
            // do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities",
                    false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities",
                    false);
            // The stream is closed as soon as parsing ends; the DOM stays available through
            // getDocument.
            try (FileInputStream in = new FileInputStream(file)) {
                parser.parse(new InputSource(in));
            }
            dom = parser.getDocument();

            // The Song must exist before parseDocument, which writes title, author, voices and
            // meta elements into this field.
            song = new Song();
            song.setSourceFileName(file.getAbsolutePath());
            song.setResolution(DEFAULT_RESOLUTION);

            parseDocument();

            return song;
        } catch (Exception ex) {
            // Any failure, including the plain Exceptions thrown inside parseDocument, reaches the
            // caller as one ImportException carrying the absolute path and the cause's text.
            ex.printStackTrace();
            throw new ImportException("Song: " + file.getAbsolutePath() + ": " + ex);
        }
    }

    /**
     * Fills song from dom. Voices are created from part-list first, so each part element can find
     * its voice by id before its measures are read.
     */
    private void parseDocument() throws Exception {

        //get the root element
        Element docEle = this.dom.getDocumentElement();

        // Only score-partwise roots are accepted; any other root stops the import.
        if (!docEle.getNodeName().equals("score-partwise"))
            throw new Exception("No score-partwise at root");

        //Title
        Element movementTitleElement = getElement(docEle, "movement-title",false);
        // getElement searches the whole tree, so a second movement-title anywhere in the score
        // throws instead of being ignored.
        if (movementTitleElement!=null)
            song.setTitle(movementTitleElement.getTextContent());

        //Creator
        //<creator type="composer">Georg Friedrich HÃ¤ndel</creator>
        Element[] creatorElements = getElements (docEle, "creator",false);
        // Each creator whose type is composer overwrites the author, so the last one in document
        // order wins.
        if (creatorElements!= null)
            for (int i=0;i<creatorElements.length;i++) {
                if (creatorElements[i].getAttribute("type")!=null)
                    if (creatorElements[i].getAttribute("type").equals("composer"))
                        song.setAuthor(creatorElements[i].getTextContent());
            }

        //---
        //Gets all voices
        //->get the part-list element
        Element partListElement = getElement(docEle, "part-list", true);
        //->Get all score parts
        Element[] scorePartElements = getElements(partListElement, "score-part", true);

        //<score-part id="P0">
        //   <part-name>Full Score</part-name>
        //</score-part>
        // temp. hash to temporary store the voices; and assign notes to them when parsing the data
        Hashtable voices = new Hashtable();
        //--> Gets the id
        for (int i=0;i<scorePartElements.length;i++) {
            //Get the voice id
            String scorePartId = getAttribute(scorePartElements[i], "id", true);
            // Voices are added to the song in score-part order, and the map lets each part element
            // find its voice by id.
            Voice voice = song.addVoice();
            voices.put(scorePartId,voice);
            Element partNameElement = getElement(scorePartElements[i], "part-name",false);
            if (partNameElement!= null)
                voice.setName(partNameElement.getTextContent());

        }

        //Parse all part elements
        Element[] partElements = getElements(docEle, "part", true);
        // divisions lives outside the part loop, so a value set in one part carries into later
        // parts; a divisions of 0 keeps the previous value.
        int divisions = 0;
        for (int i=0;i<partElements.length;i++) {
            String partId = getAttribute(partElements[i], "id", true);
            // A part whose id was never declared in part-list stops the import.
            Voice voice = (Voice)voices.get(partId);
            if (voice == null)
                throw new Exception("Cannot find the voice with id=" + partId + ", it has not be declarated in the <score-part>");
            Element[] measureElements = getElements(partElements[i], "measure",false);

            //parsing state variables
            Meter currentMeter = null;
            // currentTime is the tick where the next note starts, and measureDuration is the
            // summed meter length of the measures read so far, i.e. the tick where the current
            // measure begins.
            KeyChange currentKeySignature = null;
            long currentTime = 0;
            // Holds divisions taken by grace notes, subtracted from the next non-grace note and
            // then reset to 0.
            double musicXmlStolenTime = 0;
            long measureDuration=0;

            //Measures
            boolean currentNoteTied = false;
            // Tie state is kept across measures, so a tie started in the last note of one measure
            // reaches the first note of the next.
            String currentNoteName = null;
            //<measure number="1" width="151">
            for (int measureIndex=0; measureIndex<measureElements.length; measureIndex++) {
               //Examples:
               //<measure number="0"
               //   <measure number="1" width="151">
               String measureNumberStr = getAttribute(measureElements[measureIndex], "number",false);
               // The number attribute must be a plain integer; a value like "1a" makes parseInt
               // throw.
               Measure current = new Measure(Integer.parseInt(measureNumberStr));

                Element[] attributesElements = getElements( measureElements[measureIndex], "attributes",false);
               //<attributes> key change, clev change or time change...
                if (attributesElements != null) {
                    for (int attributesIndex=0; attributesIndex<attributesElements.length; attributesIndex++) {
                        Element attributesElement = attributesElements[attributesIndex];
                        //- key, clef... or other change !
                        //<divisions> element (if exists)
                        Element divisionsElement = getElement(attributesElement, "divisions",false);
                        if (divisionsElement != null) {
                            // Divisions count units per quarter note; with divisions 2, an eighth
                            // note has duration 1.
                            int divisionsValue = Integer.parseInt(divisionsElement.getTextContent());
                            if (divisionsValue != 0)
                                divisions = divisionsValue;
                        }
                        // Each attributes element needs divisions known by now, from itself or
                        // from an earlier measure or part.
                        if (divisions == 0)
                            throw new Exception("At least a divisions element is required to establish the resolution");

                        for (Element clefElement : getElements(attributesElement, "clef",false)) // a clef for each staff
                        if (clefElement !=null) {
                            String clefSign = getElement(clefElement, "sign",true).getTextContent();
                            String clefLine = getElement(clefElement, "line",true).getTextContent();
                        }
                        //Examples:
                        //<beats>4</beats><beat-type>4</beat-type>
                        Element timeElement = getElement(attributesElement, "time",false);
                        if (timeElement!=null) {
                            String beats = getElement(timeElement, "beats", true).getTextContent();
                            String beatType = getElement(timeElement, "beat-type", true).getTextContent();
                            // The warning fires when the notes read so far end at a different tick
                            // than the summed meter lengths, e.g. after a pickup that was not
                            // shifted.
                            if (currentTime != measureDuration) {
                                logger.warning("Absolute time (sum of durations)=" + currentTime + " is not the same as the accumulated time using measures duration=" +  measureDuration);
                            }

                            //create new model times

                            currentMeter = new Meter(song.getResolution(),
                                    measureDuration,
                                    Integer.parseInt(beats),
                                    Integer.parseInt(beatType));
                            // Each time element creates a new Meter starting at the current
                            // measure's start tick; a meter with no time element is inherited.
                            song.addMetaelement(currentMeter);
                        }

                        current.setMeter(currentMeter);

                        //Examples:
                        //<key><fifths>0</fifths><mode>major</mode></key>
                        Element keyElement = getElement(attributesElement, "key",false);
                        if (keyElement != null) {
                            String fifths = getElement(keyElement, "fifths", true).getTextContent();
                            String modeString = null;
                            // With fifths 0 the mode element is not read, so the key is always
                            // stored as major.
                            if (!fifths.equals("0")) { // keys without alterations are always taken as major
                                Element modeElement = getElement(keyElement, "mode", false);
                                if (modeElement == null)
                                    modeString = "major"; // major by default
                                else
                                    modeString = modeElement.getTextContent();
                            }
                            // A null or "major" mode gives 'M'; any other mode text, such as
                            // "minor" or "dorian", gives 'm'.
                            char mode = (!(modeString != null && !modeString.equals("major"))) ? 'M' : 'm';
                            // The key change is placed at currentTime, the start tick of the notes
                            // that follow it.
                            currentKeySignature = new KeyChange(currentTime, KeyChange.getKeyFromKeySignature(Integer.parseInt(fifths), mode), mode);
                            song.addMetaelement(currentKeySignature);
                        }
                        //Clef, time, key...
                    } //end of attrs. loop
                }

                // A measure without attributes inherits the meter and key from the previous
                // measures of this part.
                current.setMeter(currentMeter);
                current.setTonality(currentKeySignature);

                // getElement throws if a measure holds more than one sound element anywhere inside
                // it.
                Element soundElement = getElement(measureElements[measureIndex], "sound",false);
                if (soundElement != null) {
                //Example:
                //<sound tempo="60"/>
                    String tempoAtr = getAttribute(soundElement, "tempo",false);
                    if (tempoAtr != null) {

                    }
                }

                //NOTES
                Note[] notes;
                // All note elements in the measure are taken in document order, whatever staff or
                // voice they belong to.
                Element[] noteElements = getElements( measureElements[measureIndex], "note", false);
                notes = new Note[noteElements.length];
                int relativeTime = 0;
                int lastDur=0;
                Note note=null;
                //<pitch><step>C</step><octave>4</octave></pitch><duration>1</duration><tie type="start"/><type>eighth</type></note>

                for (int noteIndex = 0; noteIndex < noteElements.length; ++noteIndex) {

                    try {
                        //chord info
                        Element chordElement = getElement(noteElements[noteIndex], "chord",false);
                        if (chordElement != null) {
                            // A chord note rewinds by the previous note's ticks so it starts with
                            // it: a 480-tick note at tick 960 leaves currentTime at 1440, and the
                            // chord note goes back to 960.
                            currentTime-=lastDur;
                            relativeTime-=lastDur;
                        }

                        //GRACE
                        double musicxmlDurationOfNote = 0;
                        boolean isGrace = false;
                        //<note><grace steal-time-following="50" slash="yes"/><rest/>
                        Element graceElement = getElement(noteElements[noteIndex], "grace",false);
                        if (graceElement != null)
                        {
                            //Currently ignoring:
                            //optional attributes for grace notes. These include slash for show/don't show slash (acciaccatura), make-time for entry in MusicXML format,
                            // and steal-time-following and steal-time-previous for entry in SMDL format indicating the percentage of time to steal from the note following or previous this grace note.
                            isGrace = true;
                            double stealTimeFollowing;
                            // An absent or empty steal-time-following gives the grace note a fixed
                            // 0.5 divisions.
                            String stealTimeFollowingStr = getAttribute(graceElement, "steal-time-following",true);
                            if (stealTimeFollowingStr == null || stealTimeFollowingStr.length() == 0)
                            {
                                stealTimeFollowing = 0.5; //TODO
                                System.out.println("Removing " + stealTimeFollowing + " of grace note");
                            }
                            else { // a percentage of the duration of the following note that is no grace
                                // Skips further grace notes to find the note the time is stolen
                                // from; the loop stops before the last element, so a run of graces
                                // at the end uses the last note.
                                int following = noteIndex + 1;
                                while (following < noteElements.length - 1 && getElement(noteElements[following], "grace",false) != null) following++;
                                Element followingDuration = following < noteElements.length ? getElement(noteElements[following], "duration",false) : null;
                                // Percent of the following note's divisions: steal-time-following
                                // 50 before a note of duration 4 gives 2 divisions; a following
                                // note without duration gives 0.5.
                                stealTimeFollowing = followingDuration == null ? 0.5 : new Integer(stealTimeFollowingStr) / 100.0 * Integer.parseInt(followingDuration.getTextContent());
                            }

                            // The grace note's own duration is the stolen amount, and the same
                            // amount is added to the debt of the next non-grace note.
                            musicxmlDurationOfNote = stealTimeFollowing;
                            musicXmlStolenTime += stealTimeFollowing;
                            //Very weirdly, does not include duration
                        }
                        if (!isGrace)
                        {
                            // Get note duration
                            Element durationElement = getElement(noteElements[noteIndex], "duration",true);
                            String durationStr = durationElement.getTextContent();
                            if (durationStr == null)
                                throw new Exception("Duration string is null");
                            // The duration element is mandatory for non-grace notes and must be an
                            // integer number of divisions.
                            musicxmlDurationOfNote= Integer.parseInt(durationStr);
                        }



                        Element rest = getElement(noteElements[noteIndex], "rest",false);
                        // Any note without a rest element must have pitch, step and octave, or the
                        // lookup throws.
                        if (rest==null) {

                            StringBuffer name = new StringBuffer();

                            Element pitchElement = getElement(noteElements[noteIndex], "pitch",true);
                            Element step = getElement(pitchElement,"step",true);
                            String stepName = step.getTextContent();
                            name.append(stepName);
                            Element octave = getElement(pitchElement,"octave",true);
                            String octaveTxt = octave.getTextContent();
                            // The first letter of step is the diatonic letter passed to the pitch
                            // calculation.
                            char base7cat = stepName.toCharArray()[0];
                            String accName = "";

                            // For F sharp, alter is 1, so the name is built as step, accidental
                            // text and octave, e.g. "F" + accidental + "4".
                            Element alter = getElement(noteElements[noteIndex], "alter",false);
                            int alterValue = 0;
                            if (alter != null) {
                                alterValue = Integer.parseInt(alter.getTextContent());
                                // alter is offset by 2 to index Note.ACCIDENTALS, so -2 uses index
                                // 0 and 2 uses index 4; only integer alter text is accepted.
                                accName = Note.ACCIDENTALS[alterValue+2];
                                name.append(accName);
                            }

                            name.append(octaveTxt);
                            // The MusicXML octave is passed plus one to the pitch calculation.
                            int pitch = Note.calculateMidiPitch(base7cat, alterValue, new Integer(octaveTxt) + 1); // C4 is MIDI 60
                            // The duration given here is still in divisions; it is replaced by the
                            // tick value once isGrace has been checked.
                            note = new Note(voice,currentTime, pitch, (long) musicxmlDurationOfNote);
                            note.setName(name.toString());
                            note.setBase7Name(stepName);
                            note.setAccidental(accName);


                            // A tie is honoured only if the full name, accidental and octave
                            // included, matches the previous note; "F#4" tied to "Gb4" only logs a
                            // warning.
                            if (currentNoteTied) {
                                //ties must be between notes with the same name
                                if (currentNoteName != null && note.getName().equals(currentNoteName))
                                    note.setTiedToPrevious(currentNoteTied);
                                else {
                                    logger.warning("Note " + note.getName() + " tied to note with different pitch " + currentNoteName);
                                }
                            }
                            // The pending tie is used only by this note; the tie elements below
                            // may set it again for the next note.
                            currentNoteTied = false;

                            //ties
                            for (Element tieElement : getElements(noteElements[noteIndex], "tie",false)) // a stop and a start may come together
                            if (tieElement!= null) {
                            	String tieType = getAttribute(tieElement, "type",true);
                            	if (tieType.equals("start"))
                            		currentNoteTied = true;
                            	//TODO else (stop) sera otro compas
                            
                            }
                            
                            currentNoteName = note.getName();

                        }
                        else
                        {
                            //silence
                            note = new Note(voice,currentTime, -1, (long) musicxmlDurationOfNote);
                            // Rests use pitch -1 and base-7 name "R", and they break any pending
                            // tie.
                            note.setBase7Name("R");
                            note.setAccidental("");

                            currentNoteTied = false;
                            currentNoteName = null;
                        }
                        int midiDurationOfNote;
                        if (isGrace) //TODO: meta de la duracion
                        {
                            // Grace ticks come straight from the stolen divisions: with divisions
                            // 2, 2 stolen divisions give 480 ticks.
                            midiDurationOfNote =  (int) (DEFAULT_RESOLUTION * (float)musicxmlDurationOfNote / divisions);
                            note.setDuration(midiDurationOfNote);
                        }
                        else
                        {
                            // The stolen divisions are converted and subtracted: with divisions 2,
                            // a duration-4 note after a 2-division grace gets 960 - 480 = 480
                            // ticks.
                            midiDurationOfNote =  (int) (DEFAULT_RESOLUTION * ((float)musicxmlDurationOfNote / (float)divisions)) - (int)  (DEFAULT_RESOLUTION * ((float)musicXmlStolenTime / (float)divisions));
                            // A note whose ticks come out as 0, e.g. one fully taken by grace
                            // notes, stops the import.
                            if (midiDurationOfNote == 0) {
                                throw new Exception("duration 0 found");
                            }
                             note.setDuration(midiDurationOfNote);
                            // The grace debt is cleared only by a non-grace note, so it piles up
                            // over consecutive graces.
                            musicXmlStolenTime = 0;
                        }
                        // Get lyrics
                        Element[] lyricsElements = getElements( noteElements[noteIndex], "lyric",false);
                        if (lyricsElements!= null && lyricsElements.length>0) {
                            for (int lyricIndex = 0; lyricIndex < lyricsElements.length; lyricIndex++) {
                                Element lyricElem = lyricsElements[lyricIndex];
                                // Each lyric must hold exactly one text element anywhere inside
                                // it, or the lookup throws; empty text is skipped.
                                Element textElem = getElement(lyricElem, "text",true);

                                if (textElem != null) {
                                    String lyricTextStr = textElem.getTextContent();
                                    if (lyricTextStr != null && lyricTextStr.length() > 0) {
                                        note.addLyric(lyricTextStr);
                                    }
                                }
                            }
                        }

                        // The next note starts after this one's ticks, which chord notes then
                        // rewind.
                        notes[noteIndex] = note;

                        lastDur = midiDurationOfNote; //TODO: esto probablemente no funcione con los acordes
                        relativeTime += lastDur;
                        currentTime += lastDur;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure in a note is wrapped again and stops the whole import
                        // through importSong's handler.
                        throw new Exception(ex);
                    }

                    // A note is added to the voice only after it has been fully built.
                    voice.addNote(notes[noteIndex]);
                }

                // Each measure needs a meter from a time element in it or in an earlier measure of
                // the part.
                if (currentMeter == null)
                    throw new Exception("No meter in MusicXML: " + parsedFile.toString());

                // measureDuration now points at the tick where the next measure begins.
                measureDuration+=currentMeter.getDuration();


                // an incomplete first measure (anacrusis) shifts the notes read so far to its end
                if (measureIndex == 0) {
                    // A short first measure is treated as a pickup: with a meter duration of 1440
                    // and 480 ticks of notes, every note in the voice moves forward by 960 and
                    // currentTime becomes 1440.
                    if (currentTime < measureDuration) {
                        long offset = measureDuration - currentTime;
                        for (int noteIdx = 0; noteIdx < voice.getNotes().size(); noteIdx++) {
                            SimpleNote simpleNote = voice.getNotes().get(noteIdx);
                            simpleNote.setTime(simpleNote.getTime() + offset);
                        }
                        currentTime = measureDuration;
                    } else if (currentTime > measureDuration) {
                        logger.warning("The xml file " + parsedFile.getAbsolutePath() + " seems to have an incorrect measure subdivision");
                    }
                }
            }

            voice.fillUpWithRests();
        }



    }

    /**
     * Splits pendingTime into written figures with dots, adding one NotatedNote per piece to
     * result until less than minDuration remains. FIGURES is read from longest to shortest
     * duration.
     */
    private void insertNoteOrRest(Voice voice, long measureDuration, Vector result,
                                  int foldedPitch, int octave,
                                  long pendingTime, boolean pendingContinuation, long minDuration, long time)
            throws IMException
    {
        boolean firstNote = true;
        // Each pass consumes the largest figure that fits, plus its dots.
        while (pendingTime >= minDuration) {

            int figure;
            int i=0;
            long pendingDuration = 0;

            // A single note may not exceed the measure duration.
            if (pendingTime > measureDuration)
                throw new IMException("The duration of the note (" + pendingTime + ") is greater than the measure duration (" + measureDuration + ")");

            // Finds the first figure no longer than pendingTime; if none fits, the remainder is
            // shorter than the smallest figure and the call throws.
            while (i < IMConstants.FIGURES.length && (pendingTime < song.getFigureDuration(IMConstants.FIGURES[i])))
                i++;
            if (i == IMConstants.FIGURES.length)
                throw new IMException("The figure is too short: " + pendingTime + ". The minimum is " + song.getFigureDuration(IMConstants.FIGURES[IMConstants.FIGURES.length-1]));
            NotatedNote note;
            figure = IMConstants.FIGURES[i];
            pendingTime -= song.getFigureDuration(IMConstants.FIGURES[i]);
            int points = 0;
            // Each next smaller figure that still fits adds a dot: with figure durations of 960,
            // 480 and 240 and pendingTime 1680, this gives 960 with two dots and leaves 0.
            for (i++; (i < IMConstants.FIGURES.length) && (pendingTime >= song.getFigureDuration(IMConstants.FIGURES[i])); i++) {
                points++;
                pendingTime -= song.getFigureDuration(IMConstants.FIGURES[i]);
            }

            if (foldedPitch == IMConstants.SILENCE)
                note = new NotatedNote(voice, time, figure, points);
            else
                note = new NotatedNote(voice, time, octave, foldedPitch, figure, points);

            // Only the first piece takes its tie from pendingContinuation; a piece that leaves
            // time over always starts a tie to the next piece.
            if (firstNote) {
                note.setStartsTie(pendingContinuation);
                firstNote = false;
            }
            note.setTime(time);
            if (pendingTime>0) {
                note.setStartsTie(true);
            }
            result.add(note);

        }
    }

    /**
     * Returns the attribute text. It throws only when the returned value is null and mandatory is
     * true.
     */
    private String getAttribute(Element element, String attributeName, boolean mandatory) throws ImportException {
        String s = element.getAttribute(attributeName);
        if (s == null && mandatory)
            throw new ImportException("Missing attribute '" + attributeName  + "' for element " + element.getNodeName());

        return s;
    }

    /**
     * Returns every descendant element with the given name in document order, or an empty array
     * when none is found and mandatory is false.
     */
    private Element[] getElements(Element element, String elementName, boolean mandatory) throws ImportException {
        NodeList nl = element.getElementsByTagName(elementName);
        if ((nl == null || nl.getLength() == 0) && mandatory)
            throw new ImportException("There are no elements <" + elementName + ">");
        Element[] result = new Element[nl.getLength()];
        for (int i=0;i<result.length;i++) {
            result[i] = (Element)nl.item(i);
        }
        return result;
    }

    /**
     * Returns the single descendant element with the given name, or null when none is found and
     * mandatory is false.
     */
    private Element getElement(Element element, String elementName, boolean mandatory) throws ImportException {

        NodeList nl = element.getElementsByTagName(elementName);
        if (mandatory) {
            if (nl == null || nl.getLength() == 0)
                throw new ImportException("There are no elements <" + elementName + ">");
        }
        // More than one match throws even for optional lookups, so callers get either zero matches
        // or exactly one.
        if (nl.getLength() > 1)
            throw new ImportException("There are more than one elements <" + elementName + ">");
        return (Element) nl.item(0);
    }

}
