package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.formats.CPerezFormat;
import es.ua.dlsi.im.segmentation.TreeKeyMelodySegmenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**A class to generate pitch/duration fields for a monophonic voice. The possible fields involved in the pitch transformation
 * are the following:
 * <ul>
 * <li>Contour: - if it decreases, 0 - if it is equal, + if it increases</li>
 * <li>Interval: the number of semitones of difference with the previous note</li>
 * <li>Interval from tonic: the number of semitones of difference with the key note</li>
 * <li>Folded Pitch: The MIDI pitch folded inside an octave</li>
 * </ul>*/
public class NoteCalcBuilder{
	
	/**A String containing two ZERO caracters: "00"**/
	public final static String ZEROZERO="00";

	/** Indicates that there is no pitch info in this feature vector*/
	public final static int PITCH_FORMAT_EMPTY=0;

	/** Uses the MIDI absolute pitch. The possible values are the following:
	 * 
	 * <ul>
	 * <li>000 - 127: MIDI absolute pitch.</li>
	 * <li>128: Silence.</li>
	 * </ul>
	 */
	public final static int PITCH_FORMAT_ABSOLUTE=1;

	/** The folded MIDI pitch inside an octave.
	 * <ul>
	 * <li>000-011: The number of semitones above pitch class C.</li>
	 * <li>012: Silence.</li>
	 * </ul>
	 */
	public final static int PITCH_FORMAT_FOLDED_PITCH=2;

	/** The contour or gradient of the MIDI pitch
	 * <ul>
	 * <li>-1: down.</li>
	 * <li>0: same pitch.</li>
	 * <li>1: up.</li>
	 * </ul>
	 */
	public final static int PITCH_FORMAT_CONTOUR=3;
	
	/** The high definition contour of the MIDI pitch with respect to the previous note
	 * <ul>
	 * <li>-2: The note is at least 5 semitones lower than the previous one.</li>
	 * <li>-1: The note is lower than the previous one</li>
	 * <li>0: same pitch.</li>
	 * <li>1: The note is higher than the previous one</li>
	 * <li>2: The note is at least 5 semitones higher than the previous one</li>
	 * </ul>
	 */
	public final static int PITCH_FORMAT_HIGH_DEF_CONTOUR=4;
	
	/** The interval between two note, i.e., the number of MIDI semitones between these two notes.
	 */
	public final static int PITCH_FORMAT_INTERVAL=5;
	
	/** The interval from this note and the key
	 */
	public final static int PITCH_FORMAT_INTERVAL_FROM_TONIC=6;
	
	/** The base-21 pitch spelling: the value of the natural note name (C=1, D=3, E=5, F=6, G=8, A=10, B=12)
	 * plus the accidental offset (-2 for double flat, -1 for flat, 1 for sharp, 2 for double sharp). Cb is encoded as 12.
	 */
	public final static int PITCH_FORMAT_BASE21=7;
	
	/** The base40 value the is note is pitch spelled:
	 * <ul>
	 * <li>3: C</li>
	 * <li>9: D</li>
	 * <li>15: E</li>
	 * <li>20: F</li>
	 * <li>26: G</li>
	 * <li>32: A</li>
	 * <li>38: B</li>
	 * </ul>
	 * Sharps sum 1, double sharps 2, flats substract 1, and double flats substract 2.
	 */
	public final static int PITCH_FORMAT_BASE40=8;

	
	
	/** The interval from a central note obtained from the median octave of the excerpt and the key:
	 * from -131 (MIDI 0 below the highest central note, 131) to 127, and 128 for a rest.
	 */
	public final static int PITCH_FORMAT_INTERVAL_FROM_CENTRAL_NOTE=9;
	
	/** The Dorai Samy diatonic pitch encoding from -128 to 128.
	 */
	public final static int PITCH_FORMAT_DORAISAMY=10;
	
	/**The maximum index value for pitch formats.*/
	public final static int MAX_PITCH_FORMAT=10;
	
	/**The string identifiers of each pitch format*/
	public final static String [] PITCH_FORMAT_STRINGS=
	{"EMPTY", "ABSOLUTE", "FOLDED_PITCH", "CONTOUR",  "HIGH_DEF_CONTOUR",
	 "INTERVAL", "INT_TONIC", "BASE21", "BASE40", "INT_CENTRAL_NOTE", "DORAISAMY"};

	/**The number of values for each pitch format*/
	public final static int [] PITCH_ALPHABET_SIZES={Integer.MAX_VALUE, 129,  13, 3,  5, 49, 13, 22, 41, 260, 257};
	
	public final static int [] PITCH_MIN_VALUES={Integer.MAX_VALUE, 0,  0, -1,  -2, -24, -1, 0, 0, -131, -128};

	/** Indicates that there is no duration info in this feature vector*/
	public final static int DURATION_FORMAT_EMPTY=0;

	/** Uses the absolute duration of the note measured in quarter notes (ticks divided by the resolution)
	 */
	public final static int DURATION_FORMAT_ABSOLUTE=1;
	

	/** The duration contour or gradient
	 * <ul>
	 * <li>-1: shorter than the previous note.</li>
	 * <li>0: equal duration to previous note.</li>
	 * <li>1: longer than the previous note.</li>
	 * </ul>
	 */
	public final static int DURATION_FORMAT_CONTOUR=2;
	
	/** The inter-onset interval with the next note, measured in quarter notes
	 */
	public final static int DURATION_FORMAT_IOI=3;
	
	
	/**The ratio between the IOI of a note and the IOI of the next one*/
	
	public final static int DURATION_FORMAT_IOR=4;
	
	/**The high definition duration contour with respect to the previous note:
	 * -2: less than half the previous duration
	 * -1: shorter
	 * 0: same
	 * 1: longer
	 * 2: more than twice the previous duration*/
	public final static int DURATION_FORMAT_HIGH_DEF_CONTOUR=5;

	public final static int DURATION_FORMAT_ABSOLUTE_TIME=6;

	
	/**The strong/weak accent.
	 * 0: weak
	 * 1: strong*/
	public final static int DURATION_FORMAT_ACCENT=7;

	public final static int DURATION_FORMAT_DORAIOSAMY=8;

	
	/**The maximum index value for duration formats.*/
	public final static int MAX_DURATION_FORMAT=8;
	
	public final static String [] DURATION_FORMAT_STRINGS=
	{"EMPTY", "ABSOLUTE", "CONTOUR", "IOI", "IOR", "HIGH_DEF_CONTOUR", "ABSOLUTETIME", "ACCENT", "DORAISAMY"};
	

	/**The number of values for each duration format*/
	public final static int [] DURATION_ALPHABET_SIZES={Integer.MAX_VALUE,
		Integer.MAX_VALUE,  5, Integer.MAX_VALUE, Integer.MAX_VALUE, 7, Integer.MAX_VALUE, 129, 'y'+1};
	
	public final static int [] DURATION_MIN_VALUES={Integer.MAX_VALUE,
		0,  -2, 0, 0, -3, 0, 0, 0};
	
	private boolean includeRests;
	
	
		
	/**
	 * Constructor which creates the PitchDuration strings associated to the @param voice
	 * @param voice The voice from which the NoteCalcFields are to be calculated and stored in each note
	 * @param includeRests Whether rests also get calculated fields
	 * @throws IMException if the voice is not monophonic or it contains no notes.
	 */
	public NoteCalcBuilder(Voice voice, boolean includeRests) throws IMException{
		this.includeRests=includeRests;
		if (!voice.isMonophonic()){
			throw new IMException("The voice from which the PitchDuration must be extracted is not monophonic in file "+voice.getSong().getSourceFileName());
		}
		init((Vector)voice.getNotes(), true);
	}
	

	public static int getPitchContour(int pitchPrevNote, int pitchOfNote){
		
		if (pitchOfNote==-1){
			return 0;
		}
		if (pitchPrevNote<pitchOfNote){
			return 1;
		}
		else if (pitchPrevNote==pitchOfNote)
		{
			return 0;
		}
		else
			return -1;
	}
	
public static int getHDPitchContour(int pitchPrevNote, int pitchOfNote){
		
		if (pitchOfNote==-1){
			return 0;
		}
		if (pitchPrevNote<pitchOfNote-4){
			return 2;
		}
		if (pitchPrevNote<pitchOfNote){
			return 1;
		}
		else if (pitchPrevNote==pitchOfNote)
		{
			return 0;
		}
		else if (pitchPrevNote>pitchOfNote+4){
			return -2;
		}
		else
			return -1;
	}
	

	public static int getPitchInterval(int pitchPrevNote, int pitchOfNote){
		
		if (pitchOfNote==-1)
			return 0;
		int value=pitchOfNote-pitchPrevNote;
				
		if (value < -24)
		    value = -24;
		else if (value > 24)
		    value = 24;		
		
		return value;
	}


	public void init(Vector<Note> notes, boolean calculateMelodicAnalysis) throws IMException{
		if (notes==null || notes.size()==0)
			throw new IMException("Cannot create the PitchDurationString with a sequence of 0 notes");
		int index=0;
		while (index<notes.size() && !(notes.get(index) instanceof Note)){
			index++;
		}
		if (index==notes.size())
			throw new IMException("Cannot find any Note object");
		Song song=notes.get(index).getVoice().getSong();
		
		KeyChange key;
		try {
			key = song.getFirsKeyChange();
		} catch (NoKeyChangeException e) {
			//getKey must be called, if not previously called
			try {
				KeyChange []keys= new TreeKeyMelodySegmenter(song, null).segmentate();
				if (keys==null || keys.length==0)
					throw new IMException("Cannot get the key of song");
				key=keys[0];
			} catch (Exception e1) {
				throw new IMException(e1.toString());
			}
		}
		
		song.resetBars();

		Bar[] bars=song.getBars();
	
		//VARIABLES USADAS PARA LA CODIFICACION
		int prevNoteOfNotes=-1;		//índice de la nota anterior
		Note prevNote=null;			//nota anterior en la secuencia
		Note prevRealNote=null;
		
		//Calculo la octava central en una lista
		ArrayList<Integer> octavas=new ArrayList<Integer>();
		for (int j=0;j<notes.size();j++){
			Note n=notes.get(j);
			if (n.isSilence()){
				continue;
			}
			octavas.add(n.getOctave());
		}
		Collections.sort(octavas);
		int central_octave=octavas.get(octavas.size()/2);
		int centralNote=central_octave*12 + key.getKey();
		
		//VARIABLES USADAS POR RITMO
		Vector<NoteCalcFields> absoluteDurs= new Vector<NoteCalcFields>();	//lista de duraciones absolutas
		
		NoteCalcFields data;
		
		//creo la clase con toda la información necesaria para las codificaciones
		for (int i=0;i<notes.size();i++){
			Note auxNote=notes.get(i);

			//si la nota es la misma que la anterior, no la tengo en cuenta
			if (auxNote==prevNote)
				continue;
			
			//inicializo todos los datos de la nota
			auxNote.setNoteCalcFields(null);
			
			if (!includeRests && auxNote.isSilence())
				continue;
			
			// creo un nuevo PitchDuration si se codifica con la nota siguiente
	 		data=new NoteCalcFields();

	 		absoluteDurs.add(data);
						
			//y la asocio a la nota
			auxNote.setNoteCalcFields(data);

			//DURACION: Calculamos la DURACION EN NEGRAS
			float duracionSnmS= (float)auxNote.getDuration()/song.getResolution();
			data.setAbsoluteDuration(duracionSnmS);
			
			//PITCH
			if (auxNote.isSilence()){
				//no tiene pitch: tienen que asignarse los valores siguientes a ASCII
				data.setFoldedPitch(12);					// DIR & TRHCON
				data.setIntervalFromTonic(12);				// TCDUC
				data.setMidiPitch(128);						// HCABS y TRHCONG
				data.setInterval(0);						// TRHCONGP
				data.setPitchContour(0);					// DIR & TRHCON	
				data.setHdContour(0);					// DIR & TRHCON	
				data.setIntervalFromCentralNote(128);	// TRHCONCNT					
			}
			else{
				//FOLDED PITCH
				data.setFoldedPitch(auxNote.getMidiNote()%12);
				//SCALE DEGREE: distance from the tonic and pitch values
				data.setIntervalFromTonic(key.intervalFromKey(auxNote.getMidiNote()%12));
				
				data.setMidiPitch(auxNote.getMidiNote());
				data.setBase21(calculateBase21(auxNote));
				data.setBase40(calculateBase40(auxNote));
				data.setIntervalFromCentralNote(auxNote.getMidiNote()-centralNote);				
								
				//si no es el primero
				if (prevRealNote!=null)
				{
					//codificamos el PITCH y el GRADIENTE (contorno, subida o bajada)
					int prevPitchtmp=prevRealNote.getMidiNote();
					int currPitchTmp=auxNote.getMidiNote();
					data.setPitchContour(NoteCalcBuilder.getPitchContour(prevPitchtmp, currPitchTmp));	
					data.setHdContour(NoteCalcBuilder.getHDPitchContour(prevPitchtmp, currPitchTmp));
					
					//Variación del pitch
					data.setInterval(NoteCalcBuilder.getPitchInterval(prevPitchtmp, currPitchTmp));
					prevRealNote.getNoteCalcFields().setDoraisamyPitch(CPerezFormat.encodeInterval(currPitchTmp-prevPitchtmp));
				}
				
				prevRealNote=auxNote;
				
			}
			
			//si no es la nota inicial 
			if (prevNote!=null)
			{
				//obtengo las duraciones de esta nota y de la anterior
				long d1=auxNote.getDuration();
				long d2=prevNote.getDuration();
						
				//segun si la duración anterior es menor, igual o mayor que la actual
				if (d2<d1)
					data.setRhythmContour(1);		
				else if (d2==d1)
					data.setRhythmContour(0);		
				else
					data.setRhythmContour(-1);					
				if (d2*2<d1){
					data.setRhythmHDContour(2);
				}
				else if (d2<d1)
					data.setRhythmHDContour(1);		
				else if (d2==d1)
					data.setRhythmHDContour(0);	
				else if (d2>d1*2){
					data.setRhythmHDContour(-2);
				}
				else {
					data.setRhythmHDContour(-1);
				}
				data.setAbsoluteTime(((float)auxNote.getTime()/song.getResolution()));
				prevNote.getNoteCalcFields().setIoi(((float)(auxNote.getTime()-prevNote.getTime())/song.getResolution()));
			}
			prevNoteOfNotes=i;
			prevNote=auxNote;
			data.setRd(((double)auxNote.getDuration())/song.getResolution());
			
			//ACENTO: miro si es fuerte o no
			Bar b;
			try{
			  b=notes.get(prevNoteOfNotes).getBar();
			}
			catch (IMException ex){
				System.out.println(notes.get(prevNoteOfNotes).toString());
				System.out.println(bars[bars.length-1].getEndTime());
				System.out.println(song.getSongDuration());
				throw ex;
			}
    		Meter meter=b.getMeter();
    		if (!meter.isCompound()){
				long barBeat=(notes.get(prevNoteOfNotes).getTime()-b.getStartTime())/song.getResolution();
				long beatRest=(notes.get(prevNoteOfNotes).getTime()-b.getStartTime())%song.getResolution();
				
    			if (meter.getNumerator()==2 || meter.getNumerator()==3)
    				data.setStrong(beatRest==0 && barBeat==0);
    			else if (meter.getNumerator()==4)
    				data.setStrong((beatRest==0) &&(barBeat==0 || barBeat==2));
    			else if (meter.getNumerator()==5)
    				data.setStrong((beatRest==0) && (barBeat==0 || barBeat==3));
    			else if (meter.getNumerator()==1){
    				data.setStrong((beatRest==0) && barBeat==0);
    			}
    			else if (meter.getNumerator()==8){
    				data.setStrong(beatRest==0 && barBeat%2==0);
    			}
    			else{
    				System.err.println("Not implemented meter in NoteCalcBuilder: "+meter.toString()+" in song "+song.getSourceFileName()+", only the first beat will be string");
    				data.setStrong(beatRest==0 && barBeat==0);
    			}
    		}
    		else
    			data.setStrong((notes.get(prevNoteOfNotes).getTime()-b.getStartTime())%((long)(song.getResolution()*1.5))==0);
    			// metro compuesto: fuerte al inicio de cada pulso de negra con puntillo
		}

		prevNote.getNoteCalcFields().setIoi(((float)prevNote.getDuration())/song.getResolution());
		
		//Calculo IORs y el Doraisamy en duracion
		int size = absoluteDurs.size();
		for (int i=1;i<size;i++){
			NoteCalcFields f1=absoluteDurs.get(i-1);
			NoteCalcFields f2=absoluteDurs.get(i);
			NoteCalcFields f3=null;
			
			if (i<size-1)
				f3=absoluteDurs.get(i+1);
				
			float ior;
			ior=f1.getIoi()/f2.getIoi();
			f1.setIor(ior);
			
			f1.setDoraisamyDur(CPerezFormat.encodeIOR(ior));
			
			if (f1!=null && f3!=null){
				double ratio=f2.getRd()/f1.getRd()*(f2.getRd()/f3.getRd());
				f2.setRatio(ratio);
			}
			
		}
		
		if (calculateMelodicAnalysis){
			//Calcula el análisis melódico
			for (int i=0;i<notes.size()-1;i++){
				Note auxNote=notes.get(i);
				Note nextNote=notes.get(i+1);
				NoteCalcFields f1=auxNote.getNoteCalcFields();
				if (f1==null)
					continue;
				
				//Obtengo el next y el prev
				int prev;
				if (i==0 || notes.get(i-1).isSilence()){ //El silencio da igual por delante que por detrás (just for intervals)
					prev=Integer.MAX_VALUE;
				}
				else{
					prev=-f1.getInterval();  //Interval is from prev to this note, invert sense
				}
				
				int next;
				if (nextNote.getNoteCalcFields()==null || nextNote.isSilence()){
					next=Integer.MAX_VALUE;
				}
				else{
					next= nextNote.getNoteCalcFields().getInterval();
				}
				//The note is strong
				if (f1.isStrong()){
					if (prev==0 && (next==-1 || next==-2 || next==1)){ //repeated and then change
						f1.setMelodicAnalysis('A');
					}
					//The rest in this case is valid
				}
				else{
					if (f1.getRatio()<=1){
						if (((prev==-1 || prev==-2) && (next==1 || next==2)) 
								|| ((prev==1 || prev==2)&& (next==-1 || next==-2))    ){
							f1.setMelodicAnalysis('P');
							continue;
						}
						if (((prev==-1 || prev==-2) && (next==-1 || next==-2)) 
								|| ((prev==1 || prev==2)&& (next==1 || next==2))    ){
							f1.setMelodicAnalysis('N');
							continue;
						}
					}
				}
			}
		}

	}
	
	public static int getPitchFormatFromString(String value) throws IMException{
			for (int i=0;i<PITCH_FORMAT_STRINGS.length;i++){
				if (PITCH_FORMAT_STRINGS[i].equals(value))
					return i;
			}
			throw new IMException("The pitch format is not correct: "+value);
	}

	public static int getDurationFormatFromString(String value) throws IMException{
		for (int i=0;i<DURATION_FORMAT_STRINGS.length;i++){
			if (DURATION_FORMAT_STRINGS[i].equals(value))
				return i;
		}
		throw new IMException("The duration format is not correct: "+value);
	}
	

	private final static int BASE21[]={1,3,5,6,8,10,12};
	
	private int calculateBase21(Note note) throws IMException{
		if (note.isSilence())
			return 0; //rest
		
		if (note.getAccidental()==null)
			throw new IMException("The base-21 cannot be obtained for a non pitch-spelled note: "+note.toString());
		
		int _alteration=note.getAccidentalIndex();
		int pitch=note.getBase7Name();
		//Cb se codifica como 12 (el 0 queda para el silencio)
		if (pitch==1 && _alteration==1)
			return 12;
		//en caso contrario, el cálculo de la base 21
		return BASE21[pitch-1]+_alteration-2;
	}

	
	
	private final static int BASE40[]={3,9,15,20,26,32,38};
	
	private int calculateBase40(Note note) throws IMException{
		if (note.getAccidental()==null)
			throw new IMException("The base-40 cannot be obtained for a non pitch-spelled note: "+note.toString());
		
		int _alteration=note.getAccidentalIndex();
		int pitch=note.getBase7Name();
		//el cálculo de la base 40
		return BASE40[pitch-1]+_alteration-2;
	}
	
}
