/*
 * Represents one song in the Esac text format. The setters store the record's raw text fields, and
 * parseFields then turns the key line and the melody into the inherited song model. parseFields
 * checks the key's four fields (ID, shortest rhythmic unit, tonic and meter). It adds a Meter and
 * a major KeyChange, then passes the tonic's semitone number to parseMelody. parseMelody splits
 * the melody into tokens and builds a NotatedNote from each token. It closes measures at bar marks
 * and phrases at line breaks, pads a short first measure as an anacrusis, and finally adds every
 * note to one new voice. The key and mel fields must be set before parseFields is called.
 */
package es.ua.dlsi.im.formats;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.io.ImportException;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Measure;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Phrase;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Tuplet;
import es.ua.dlsi.im.model.Voice;

import java.util.Iterator;
import java.util.Vector;

/**
 * Of the stored text fields, only key and mel are interpreted. Parsing also sets ID,
 * shortestRhythmicUnit and tonic, and the other fields are kept exactly as given.
 */
public class EsacSong extends Song {

    /**
     * Two spaces in the melody mark a bar line. parseMelody rewrites each such pair into this
     * single character, which the tokenizer and the '|' case then treat as the end of a measure.
     */
    private static final String ESAC_BAR_SEPARATOR_REPLACEMENT = "|";
    private static final String ORIGINAL_ESAC_BAR_SEPARATOR = "  ";

    /**
     * A melody token equal to this marker is skipped without creating a note.
     */
    private static final String END_OF_MELODY = "//";
    /**
     * Separates numerator and denominator in the key's fourth field, as in "3/4".
     */
    private static final String METER_DIVISOR = "/";
    /**
     * A meter field starting with this text makes parseFields throw NoMeterException instead of
     * building a Meter.
     */
    private static final String METER_FREI = "FREI";

    private String collection;
    private String ID;

    /**
     * Key shortest rhythmic unit
     */
    private int shortestRhythmicUnit;
    private String pb;
    private String cnr;
    private String region;
    private String source;
    private String src;
    /**
     * Raw key line. parseFields requires it to be non-empty and splits it into ID, shortest
     * rhythmic unit, tonic and meter.
     */
    private String key;
    private String np;
    private String rhy;
    /**
     * Raw melody. parseMelody replaces it with the version in which double spaces became bar
     * marks, so the value read back after parsing differs from the one set.
     */
    private String mel;
    private String function;
    private String remarks;
    private String lyrics;
    private String fct;
    private String cmt;
    private String stn;
    private String st;
    private String cad;
    private String eth;
    private String acc;
    private String fa;
    private String phras;
    private String fop;
    private String forh;
    private String foc;
    private String mod;
    private String range;
    /**
     * The tonic is kept in Esac string format, with this possible content
     *  C   Major
     *  C#
     *  Cb
     *  D
     *  D#
     *  Db
     *  E
     *  Eb
     *  F
     *  F#
     *  G
     *  Gb
     *  A
     *  A#
     *  Ab
     *  B
     *  Bb
     * All keys are major
     */
    private String tonic;

    public EsacSong () {
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getCmt() {
        return cmt;
    }

    public String getCnr() {
        return cnr;
    }

    public String getFct() {
        return fct;
    }

    public String getFunction() {
        return function;
    }

    public String getKey() {
        return key;
    }

    public String getLyrics() {
        return lyrics;
    }

    public String getMel() {
        return mel;
    }

    public String getRegion() {
        return region;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getSource() {
        return source;
    }

    public void setCmt(String string) {
        cmt = string;
    }

    public void setCnr(String string) {
        cnr = string;
    }

    public void setFct(String string) {
        fct = string;
    }

    public void setFunction(String string) {
        function = string;
    }

    public void setKey(String string) {
        key = string;
    }

    public void setLyrics(String string) {
        lyrics = string;
    }

    public void setRegion(String string) {
        region = string;
    }

    public void setRemarks(String string) {
        remarks = string;
    }

    public void setSource(String string) {
        source = string;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String string) {
        src = string;
    }

    public String getStn() {
        return stn;
    }

    public void setStn(String string) {
        stn = string;
    }

    public String getCad() {
        return cad;
    }

    public String getEth() {
        return eth;
    }

    public void setCad(String string) {
        cad = string;
    }

    public void setEth(String string) {
        eth = string;
    }

    public String getAcc() {
        return acc;
    }

    public void setAcc(String string) {
        acc = string;
    }

    public String getFa() {
        return fa;
    }

    public void setFa(String string) {
        fa = string;
    }

    public void setMel(String string) {
        mel = string;
    }

    public String getID()
    {
        return ID;
    }

    /**
     * Key tonic. Maybe null.
     */
    public String getTonic () {
        return tonic;
    }

    /**
     * parseFields overwrites this with the first field of the key line.
     */
    public void setID(String string) {
        ID = string;
    }

    /**
     * @param tonic - Key tonic.
     */
    public void setTonic(String tonic) {
        // parseFields replaces this with the third field of the key line.
        this.tonic = tonic;
    }


    /**
     * Interprets and sets the musical elements according to the values on the fields
     *
     * @throws es.ua.dlsi.im.io.ImportException
     * @throws es.ua.dlsi.im.NoMeterException
     */
    public void parseFields () throws ImportException, NoMeterException {
        // An absent or empty key line stops parsing before any meta element is added.
        if (key == null || key.length() == 0) {
            throw new ImportException ("Song: "+getTitle()+". key line is empty");
        }

        // Cut the key before "ZZ[" and drop the character that precedes it
        int bez = key.indexOf("ZZ[");
        String keyCorregida;
        if (bez>=0)
        {
            keyCorregida = key.substring(0, bez).trim();
            keyCorregida = keyCorregida.substring(0, keyCorregida.length()-1);
        }
        else
            keyCorregida = key;

        // Fields are separated by spaces or dots. Consecutive separators yield empty strings,
        // which the loop below ignores; for example "A12.8  G 3/4" gives A12, 8, G and 3/4.
        String campos[] = keyCorregida.split("[ .]");
        String camposValidos[] = new String[4];

        if (campos == null)
            throw new ImportException("Song: "+getTitle() +". key line is empty: "+key);
        int numeroCampos = 0;

        for (int i = 0; i < campos.length; i++)
            if (campos[i] != null && campos[i].trim().length() > 0 )
            {
                // A fifth non-empty field is rejected as soon as it is met, before it could be
                // written past the four-slot array.
                if (numeroCampos == 4)
                    throw new ImportException ("The KEY has more that 4 entries, maybe it has a compound meter that is not supported");
                if (numeroCampos == 0) {
                    ID = campos[i];  // El primer campo es el ID
                }
                camposValidos[numeroCampos] = campos[i];

                numeroCampos++;
            }

        // Fewer than four fields is also an error; after this check every slot of camposValidos is
        // filled.
        if (numeroCampos != 4)
            throw new ImportException ("Song: "+getTitle() +". key line ("+key+") has not 4 fields, has : "+numeroCampos);
        String str;

        try
        {
            // The second field must be an integer. parseMelody later maps it to a figure index and
            // to the duration used for anacrusis rests.
            shortestRhythmicUnit = Integer.parseInt(camposValidos[1]);
        }
        catch (NumberFormatException e)
        {
            throw new ImportException("Song: "+getTitle() +". The 2nd field (shortestRhythmicUnit) in key is not a number");
        }
        // The tonic must be one letter from A to G, optionally followed by 'b' or '#'. "F#"
        // passes, while "H", "Cx" and "Bbb" are rejected.
        tonic = camposValidos[2];
        char c = tonic.charAt(0);
        if (c < 'A' || c > 'G')
            throw new ImportException("Song: "+getTitle() +". The tonic is not valid: "+tonic);
        if (tonic.length() > 2)
            throw new ImportException("Song: "+getTitle() +". The tonic length is not valid: "+tonic);
        if (tonic.length() == 2)
        {
            char cr = tonic.charAt(1);
            if (cr != 'b' && cr != '#')
                throw new ImportException("Song: "+getTitle() +". The tonic alteration is not valid: "+tonic);
        }

        // Checked before splitting on '/', so a free-meter field never reaches the numeric
        // parsing.
        if (camposValidos[3].startsWith(METER_FREI))
            throw new NoMeterException("The Esac FREI meters are not supported");


        str = camposValidos[3];
        String componentesCompas[] = str.split(METER_DIVISOR);
        Meter metro;

        // Exactly one '/' is required: "6/8" yields two parts, while "6" or "6/8/2" are rejected.
        if (componentesCompas == null || componentesCompas.length != 2)
            throw new ImportException("Song: "+getTitle() +". The meter string in the key field is invalid: "+str);

        int numerator;
        int denominator;

        try
        {
            numerator = Integer.parseInt(componentesCompas[0]);
        }
        catch (NumberFormatException e)
        {
            throw new ImportException("Song: "+getTitle() +". The 1st field (numerator) in key is not a number: "+componentesCompas[0]);
        }
        try
        {
            denominator = Integer.parseInt(componentesCompas[1]);
        }
        catch (NumberFormatException e)
        {
            throw new ImportException("Song: "+getTitle() +". The 2nd field (denominator) in key is not a number: "+componentesCompas[1]);
        }
        try {
            // The Meter is placed at time 0 with the song's resolution. A failure in its
            // constructor is rethrown as ImportException carrying the original exception's text.
            metro = new Meter(getResolution(), 0, numerator, denominator);
        }
        catch (IMException e)
        {
            throw new ImportException(e.toString());
        }
        // Added before parseMelody runs, so parseMelody's check for an existing Meter finds this
        // one and does not add its 4/4 default.
        addMetaelement(metro);
        int numeroSemitonos;
        // A and B are handled separately because the array is indexed from 'C'; 9 and 11 are their
        // semitone distances above C.
        if (tonic.charAt(0) == 'A')
            numeroSemitonos = 9;
        else if (tonic.charAt(0) == 'B')
            numeroSemitonos = 11;
        else
            numeroSemitonos = IMConstants.SEMITONES[tonic.charAt(0) - 'C']; // Now C is 0, D is 2, etc

        // An accidental moves the tonic one semitone: "Ab" gives 9 - 1 = 8, and "F#" adds 1 to F's
        // value.
        if (tonic.length() == 2)
        {
            if (tonic.charAt(1) == 'b')
                numeroSemitonos -= 1;
            else
                numeroSemitonos += 1;
        }

        // A flat on a tonic whose value is 0 gives -1, which wraps to 11.
        if (numeroSemitonos < 0) numeroSemitonos += 12;

        // Every key is recorded as major ('M') at time 0, using the tonic's semitone number.
        KeyChange kc = new KeyChange(0L, numeroSemitonos, 'M');
        logger.info ("Key signature: "+kc.toString());
        addMetaelement(kc);
        // The same semitone number is the base to which every melody degree is added.
        parseMelody (numeroSemitonos);
    }

    /**
     * Splits the Esac melody into tokens and builds from them the notes, measures,
     * phrases and tuplets of a new voice
     * @param tonica semitones of the tonic, from which the melody degrees are counted
     */
    private void parseMelody (int tonica) throws ImportException, NoMeterException {
        try
        {
            // All notes of the melody go into this single new voice.
            Voice voz = addVoice();
            if (getMetaelements(Meter.class).size() == 0)
            {
                addMetaelement(new Meter(120, 0, 4, 4));
                logger.warning ("Generating 4/4");
            }

            // Underscores lengthen a note starting from this figure index, and anacrusis padding
            // uses rests of this duration.
            int indiceFigura = IMConstants.getFigureIndex(shortestRhythmicUnit);
            long duracionCorchea = getFigureDuration(shortestRhythmicUnit);
            // The full measure length is the threshold for detecting a short first measure, and it
            // is also passed to every Measure.
            long duracionAnacrusa = getMeasureDuration();
            Vector tokens = new Vector();
            StringBuffer stb = new StringBuffer();
            // Valor del último caracter leído
            char ch = 0;
            char chAnt=0;
            int nTotalCh = 0;
            // Appending two spaces before the replacement guarantees a final bar mark, so the last
            // measure is closed; for example "1 2  3 4" becomes "1 2|3 4|".
            mel = (mel + ORIGINAL_ESAC_BAR_SEPARATOR).replaceAll(ORIGINAL_ESAC_BAR_SEPARATOR, ESAC_BAR_SEPARATOR_REPLACEMENT);
            for (int i = 0; i < mel.length(); i++) {
                // chAnt is updated before spaces are skipped, so a space also counts as the
                // previous character.
                chAnt = ch;
                ch = mel.charAt(i);
                if (ch == ' ') continue;
                // Bar marks, octave signs, ties and tuplet openings start a new token, so each
                // stays as a prefix of what follows it.
                if (i > 0)
                    if (ch == ESAC_BAR_SEPARATOR_REPLACEMENT.charAt(0) ||
                            ch == '+' ||
                            ch == '-' ||
                            ch == '^' ||
                            ch == '(')
                        if (stb.length() > 0) {
                            tokens.add(stb.toString());
                            stb = new StringBuffer();
                        }

                // A digit starts a new token unless it follows an octave sign or '(', so "-5_1+2"
                // splits into "-5_", "1" and "+2". Dots, underscores, accidentals, ')' and line
                // breaks stay in the current token.
                if (ch >= '0' && ch <= '9' && chAnt != '+' && chAnt != '-' && chAnt != '(')
                    if (stb.length() > 0) {
                        tokens.add(stb.toString());
                        stb = new StringBuffer();
                    }
                stb.append(ch);
            }
            if (stb.length() > 0) {
                tokens.add(stb.toString());
            }
            long tiempo = 0;
            // -128 means no degree has been seen yet in this token; it lies outside the 0 to 7
            // range a digit can set.
            int altura = -128;
            int alter;
            int numeroNota;
            int indiceFiguraActual;
            int numeroPuntillos;
            Phrase frase = new Phrase();
            int n = 0;
            int octava;
            boolean atado;
            boolean finTupleta;
            NotatedNote nota = null;
            Vector notasTupleta = null;
            Vector notasCompas = new Vector();
            Iterator iterador;
            int nCompas = 1;
            NotatedNote vecNota[];
            Vector notas = new Vector();
            // Each token yields at most one note. Its flags are reset first, so marks from the
            // previous token never carry over.
            for (Iterator iterator = tokens.iterator(); iterator.hasNext();) {
                String t = (String) iterator.next();
                if (t.trim().length() == 0 || t.trim().equals(END_OF_MELODY)) continue;
                altura = -128;
                alter = 0;
                octava = 0;
                atado = false;
                finTupleta = false;
                indiceFiguraActual = indiceFigura;
                numeroPuntillos = 0;
                for (int i = 0; i < t.length(); i++) {
                    ch = t.charAt(i);
                    switch (ch) {
                        case 'x':
                            System.err.println ("@todo Car\u00b7cter x del Esac");
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            // Only degrees 0 to 7 are accepted here; 8 and 9 fall to the default
                            // case and abort the import.
                            altura = ch - '0';
                            break;
                        case '+':
                            // Octave signs set the value rather than add to it, so "++1" still
                            // moves only one octave.
                            octava = 1;
                            break;
                        case '-':
                            octava = -1;
                            break;
                        case '^':
                            atado = true;
                            break;
                        case '(':
                            // A tuplet collects its notes from the note in this token up to the
                            // note whose token carries ')'.
                            notasTupleta = new Vector();
                            break;
                        case ')':
                            finTupleta = true;
                            break;
                        case '_':
                            // Each underscore selects the next longer figure. Index 0 is the whole
                            // note, so lengthening past it is rejected.
                            if (indiceFiguraActual == 0)
                                throw new ImportException("Cannot create a figure greater that a whole");
                            indiceFiguraActual--;
                            break;
                        case '#':
                            alter = 1;
                            break;
                        case 'b':
                            alter = -1;
                            break;
                        case '/':
                            break;
                        case '.':
                            // Dots accumulate and are passed to the note as its dot count.
                            numeroPuntillos++;
                            break;
                        case '|':
                            long duracionCompas = 0;
                            // Vamos a procesar un compás. Hay que comprobar si ha quedado
                            //  incompleto de anacrusa.
                            //  Durante el reconocimiento original el programa no sabe que hay anacrusa.
                            //  Para meterla habrá que:
                            //  . cuando hayamos reconocido un compás, ver si la duración del compás es menor
                            //    que duracionAnacrusa (duracionCompas).
                            //    Si es así, se trata de la anacrusa

                            iterador = notasCompas.iterator();
                            while (iterador.hasNext())
                                duracionCompas += ((NotatedNote) iterador.next()).getDuration();

                            // Only the first measure can be an anacrusis. For example, if a full
                            // measure is 6 shortest units and the first bar sums to 2, difDuracion
                            // is 4 units: the notes so far move 4 units later and 4 rests fill the
                            // start.
                            if (nCompas == 1 && duracionCompas < duracionAnacrusa)
                            {
                                long difDuracion = duracionAnacrusa - duracionCompas;
                                // .  A todas las notas que llevemos creadas habrá que sumarles la diferencia de tiempo.
                                Iterator it = notas.iterator();
                                while (it.hasNext()) {
                                    NotatedNote nn = (NotatedNote) it.next();
                                    nn.setTime(nn.getTime() + difDuracion);
                                }
                                tiempo += difDuracion;
                                // . Meterle los silencios necesarios para alcanzar duracionAnacrusa
                                int numeroSilencios = (int) (difDuracion / duracionCorchea);
                                long ti=0;
                                for (int j = 0; j < numeroSilencios; j++) {
                                    // Rests start at time 0 and are inserted at the front of both
                                    // lists, so they come before the pickup notes in both measure
                                    // order and voice order.
                                    NotatedNote sn = new NotatedNote(voz, ti, 0, IMConstants.SILENCE, shortestRhythmicUnit,0);
                                    ti += sn.getDuration();
                                    notasCompas.insertElementAt(sn, j);
                                    notas.insertElementAt(sn, j);
                                }

                            }

                            // The measure takes the notes collected since the previous bar mark.
                            // The list is then replaced, so the next measure starts empty.
                            vecNota = new NotatedNote[notasCompas.size()];
                            int i2=0;
                            for (Iterator itCompas = notasCompas.iterator();itCompas.hasNext();)
                                vecNota[i2++] = (NotatedNote) itCompas.next();
                            voz.addMeasure(new Measure(nCompas, duracionAnacrusa, vecNota));
                            notasCompas = new Vector();
                            nCompas++;
                            break;
                        // A line break closes the current phrase and starts a new one. A note
                        // built from this same token is added to a phrase only after this loop
                        // ends.
                        case '\n':
                            voz.addPhrase(frase);
                            frase = new Phrase();
                            break;
                        default:
                            throw new ImportException("Invalid character (" + ch + ")in melody: " + mel);
                    }
                }


                // A bar-only token creates no note; trim also removes a line break that follows
                // the bar mark.
                if (t.trim().equals (ESAC_BAR_SEPARATOR_REPLACEMENT)) continue;
                // Every other token needs a degree, unless it is a tie continuation.
                if (altura == -128 && !atado)
                    throw new ImportException("Song: "+getTitle() +". Missing note number in: '" + t+"'");

                // A tie token must carry no degree. It marks the previous note as tied and repeats
                // that note's pitch and octave, with this token's own duration.
                if (atado) {
                    if (altura != -128)
                        throw new ImportException ("Incorrect split into notes of esac melody string: '" + t
                                + "' because have a note number: "+altura);
                    nota.setStartsTie(true);
                    altura = nota.getFoldedPitch();
                    octava = nota.getOctave();
                    nota.setStartsTie(true);
                }
                else if (altura == 0) {
                    altura = IMConstants.SILENCE;
                    octava = 0;
                }
                else {
                    // Pitch is the alteration plus the degree's semitones plus the tonic, then
                    // split into octave and pitch class. A sum of 14 gives octave 6 and pitch 2, a
                    // sum of -1 gives octave 4 and pitch 11, and a '+' or '-' adds or removes one
                    // more octave.
                    altura = alter + IMConstants.getSemitones(altura) + tonica;
                    octava = 5 + octava + Math.floorDiv(altura, 12); // the middle octave holds MIDI 60
                    altura = Math.floorMod(altura, 12);
                }

                // The note starts at the running time, which then advances by its duration. Notes
                // are kept in notas so the anacrusis shift can still change their times before
                // they reach the voice.
                NotatedNote notaNueva = new NotatedNote(voz, tiempo, octava, altura, IMConstants.FIGURES[indiceFiguraActual], numeroPuntillos);
                notas.add(notaNueva);
                notasCompas.add(notaNueva);
                tiempo += notaNueva.getDuration();
                // Remembered so a following tie token can refer to it.
                nota = notaNueva;
                if (finTupleta)
                {
                    // . Cerramos la tupleta
                    notasTupleta.add(nota);
                    // A tuplet must hold at least three notes, and the figure of its first note is
                    // used for the whole group.
                    if (notasTupleta.size() <= 2)
                        throw new IMException ("Incorrect tuplet size: "+notasTupleta.size());
                    NotatedNote vNotas[] = new NotatedNote[notasTupleta.size()];
                    int i=0;
                    for (Iterator iteradorTupleta = notasTupleta.iterator(); iteradorTupleta.hasNext();)
                        vNotas[i++] = (NotatedNote) iteradorTupleta.next();
                    Tuplet tuplet = new Tuplet(vNotas[0].getFigure(), vNotas.length, vNotas);
                    notasTupleta = null;
                }
                // . Vamos añadiendo las notas provisionales a la tupleta
                else if (notasTupleta != null)
                    notasTupleta.add(nota);
                // Every note, rests included, joins the current phrase.
                frase.addNotatedNote(nota);
            }
            // The last phrase is added even when no line break closes it.
            voz.addPhrase(frase);
            // Notes are added to the voice only at this point, after any anacrusis rests and time
            // shifts have been applied.
            for (Iterator iterator = notas.iterator();iterator.hasNext();)
                voz.addNotatedNote((NotatedNote) iterator.next());
            constructPlayedVersion();
        }
        catch (IMException e)
        {
            // Model errors, such as a tuplet of fewer than three notes, reach callers as an
            // ImportException wrapping the original.
            throw new ImportException(e);
        }
    }

    public String getFoc() {
        return foc;
    }

    public String getFop() {
        return fop;
    }

    public String getForh() {
        return forh;
    }

    public String getMod() {
        return mod;
    }

    public String getNp() {
        return np;
    }

    public String getPb() {
        return pb;
    }

    public String getPhras() {
        return phras;
    }

    public String getRange() {
        return range;
    }

    public String getRhy() {
        return rhy;
    }

    public String getSt() {
        return st;
    }

    public void setFoc(String foc) {
        this.foc = foc;
    }

    public void setFop(String fop) {
        this.fop = fop;
    }

    public void setForh(String forh) {
        this.forh = forh;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public void setNp(String np) {
        this.np = np;
    }

    public void setPb(String pb) {
        this.pb = pb;
    }

    public void setPhras(String phras) {
        this.phras = phras;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setRhy(String rhy) {
        this.rhy = rhy;
    }

    public void setSt(String st) {
        this.st = st;
    }
}
