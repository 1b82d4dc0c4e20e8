/*
 * Estimates the key of each beat of a Song and writes the result back as KeyChange metaelements.
 * segmentate clears existing key changes and builds a pitch-class-by-time tonal grid. It then
 * scores every beat against 24 keys, 12 tonics in major and in minor, where lower scores mean a
 * better fit. getBestKeySegmentation runs a minimum-cost path search over those scores, paying a
 * fixed penalty for each change of key. It adds a KeyChange wherever the chosen key changes and
 * returns the song's first key change, so both methods modify the song's metaelement list.
 */
package es.ua.dlsi.im.segmentation;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Metaelement;
import es.ua.dlsi.im.model.Song;

import java.util.Iterator;
import java.util.Vector;

/**
 * Segmentation of melodies into differently keyed blocks.
 * 
 * First a tonal grid, a two dimensional data structure, is generated. The
 * first dimension represents the notes of the chromatic scale, 12 semitones
 * from C, starting from 0. The second dimension represents the time slots
 * of the piece. Each beat is then scored against every key and the best
 * key path is found.
 */
public class KeyMelodySegmenter {
	/**
	 * segmentate copies this once at its start; the tonal grid is requested with four times this
	 * value.
	 */
	public static int BEAT_DIVIDER=4;

	
	public static final String MAJOR_CHAR="M";
	public static final String MINOR_CHAR="m";
	
	
	private void plot(Vector[] BKGpr,int NC)
		{
		}
	
	public KeyChange segmentate(Song song)
		throws NoKeyChangeException, NoMeterException, IMException{
		int nBEAT_DIVIDER=BEAT_DIVIDER;
		
		// Remove all key changes, if any
		for(Iterator it=song.getMetaelements().iterator();it.hasNext();) {
			Metaelement metaelement=(Metaelement)it.next();
			// The test is an exact class match. The check below rereads the list through
			// getMetaelements(KeyChange.class) and throws if any key change is still present.
			if (metaelement.getClass() == KeyChange.class) {
				it.remove();
			}
		}
		if (song.getMetaelements(KeyChange.class).size()>0)
			throw new IMException("Key changes badly removed");
		// A temporary KeyChange at time 0, degree 0, 'M' is set as the only key while the grid is
		// built, then removed, so the song has no key change before the computed ones are added.
		KeyChange keyChange = new KeyChange(0, 0, 'M');
		song.setUniqueKey(keyChange);
		int[][] mel=song.getTonalGrid(nBEAT_DIVIDER*4);
		song.getMetaelements().remove(keyChange);
		
		int BMM[][]={
		{0,1,0,1,0,0,1,0,1,0,1,0},
		{0,1,0,0,1,0,1,0,0,1,0,1}
		};
		int tonic[][]={
		{1,0,0,0,1,0,0,0,0,0,0,0},
		{1,0,0,1,0,0,0,0,0,0,0,0}
		};
		int chords[][][]={
		{
		{1,0,0,0,1,0,0,1,0,0,0,0},
		{0,0,1,0,0,0,0,1,0,0,0,1},
		{1,0,0,0,0,1,0,0,0,1,0,0}},
		{
		{1,0,0,1,0,0,0,1,0,0,0,0},
		{0,0,1,0,0,0,0,1,0,0,1,0},
		{1,0,0,0,0,1,0,0,1,0,0,0}
		}
		};

		// NC is the number of time slots and LT the number of whole beats; integer division drops
		// trailing slots that do not fill a beat.
		int NC=mel[0].length;
		int LT=NC/nBEAT_DIVIDER;
		float BKgprob[][][]=new float[2][12][LT];
		float muWE=0.0f;
		int tot=0;
		for(int aa=0;aa<2;aa++)
			for(int bb=0;bb<12;bb++)
				BKgprob[aa][bb][0] = 0.0f;

		for(int aa=0;aa<2;aa++)
			for (int bb=0;bb<12;bb++)
				for(int a=0;a<LT;a++)
					{
					int yup=0;
					int yup2=0;
					int ntot=0;
					int yup3=0;
					for(int c=0;c<nBEAT_DIVIDER;c++)
						for(int n=0;n<12;n++)
							{
							int val=mel[n][a*nBEAT_DIVIDER+c];
							// Each table is read at the interval from candidate tonic bb up to
							// pitch class n, so (n+12-bb)%12 rotates the row to every tonic; for
							// bb=2, pitch class 0 reads entry 10.
							yup  +=BMM[aa][(n+12-bb)%12]*val;
							ntot += val;
							int btot=chords[aa].length; // chords total
							for(int c2=0;c2<btot;c2++)
								{
								int ok=0;
								int tots=0;
								for (int ID=0;ID<12;ID++)
									if (chords[aa][c2][ID]>0)
										{
										tots++;
										if (val>0)
											ok++;
										}
								if (ok==tots)//--canta acorde
									yup3++;
								}
							yup2+=tonic[aa][(n+12-bb)%12]*val;
							}
					float pot = 1.0f;
					// The score is the share of sounding weight on BMM entries marked 1, minus a
					// fifth of the share on tonic entries; a beat with no notes scores 1.0.
					// Example in major with only pitch class 0 sounding once: at bb=0, BMM[0][0]=0
					// and tonic[0][0]=1 give 0-1/5=-0.2, while at bb=1 entry 11 is 0 in both
					// tables and gives 0, so tonic 0 is cheaper.
					if (ntot>0)
						pot=(float)yup/ntot-(float)yup2/ntot/5.0f;
					BKgprob[aa][bb][a] = pot;
					float foop = BKgprob[aa][bb][a];
					tot+=ntot;
					muWE+=pot;
					}
		return getBestKeySegmentation(BKgprob, LT,song);
	}
	
	/**
	 * Builds NOTE_NAMES[degree] followed by MAJOR_CHAR for mode 0 and MINOR_CHAR for any other
	 * mode.
	 */
	private String keyString(int degree, int mode) {
		String name = IMConstants.NOTE_NAMES[degree];
		String res = name + (mode==0? MAJOR_CHAR: MINOR_CHAR);
		return res;
	}

	
	/**
	 * 
	 * @param probabilities Probabilities prob[keyMode][degree][numBeats]
	 */
	private KeyChange getBestKeySegmentation(float[][][] probabilities, int numBeats, Song song) 
		throws IMException,NoKeyChangeException{
		
		// State s stands for degree s/2 and mode s%2 (0 is major), matching the KeyChange built
		// below. minimumCost[s][t] is the cheapest total for beats 1..t ending in s, and
		// previousState holds the predecessor that reached it. Every state starts at cost 0 on
		// beat 0, so beat 0's scores never count.
		float[][] minimumCost = new float[24][numBeats];
		int[][] previousState = new int[24][numBeats];
		
		for (int i=0; i<24; i++) {
			minimumCost[i][0] = 0;
			previousState[i][0] = -1;
		}
		
		for (int t=1; t<numBeats; t++) {
			for (int state=0; state<24; state++) {
				// numBeats is the starting bound; best stays -1 only if no candidate falls below
				// it.
				float min = numBeats;
				int best = -1;
				int degree = state/2;
				int keyMode = (state % 2);
				float probabilityOfDegreeInBeat = probabilities[keyMode][degree][t];
				for (int lastState=0; lastState<24; lastState++) {
					// Staying in the same key costs only the beat's score, while switching also
					// pays 1.5, so a change wins only when it saves more than 1.5 overall. The
					// strict comparison keeps the lowest lastState on ties.
					float cost = probabilityOfDegreeInBeat + minimumCost[lastState][t-1];
					if (lastState!=state)
						cost += 1.5f;
					if (cost < min) {
						min = cost;
						best = lastState;
					}
				}
				minimumCost[state][t] = min;
				previousState[state][t] = best;
			}
			
		}
			
		float min = numBeats;
		int bestState = -1;
		// The cheapest final state is chosen, again preferring the lowest index on ties.
		for (int i=0; i<24; i++) {
			float cost = minimumCost[i][numBeats-1];
			if (cost < min) {
				min = cost;
				bestState = i;
			}
		}
		
		// This requires numBeats of at least 1. Backtracking follows previousState from the last
		// beat to beat 0, giving one state per beat.
		int[] path = new int[numBeats];
		path[numBeats-1] = bestState;
		for (int t=numBeats-2; t>=0; t--) {
			path[t] = previousState[bestState][t+1];
			bestState = path[t];
		}
		
		//Num of times each key is entered in the piece
		int[] NKEY=new int[24];
		for(int k=0; k<24; k++)
			NKEY[k]=0;
		
		//Num current key we are playing
		int C_KEY=-1;
		
		// C_KEY starts at -1, so beat 0 always produces a KeyChange, and afterwards one is added
		// per run of equal states at beat*resolution. Example: path 0,0,3,3 adds degree 0 'M' at 0
		// and degree 1 'm' at 2*resolution.
		for(int beat=0; beat<numBeats; beat++) {
			if (path[beat] != C_KEY) {
				C_KEY=path[beat];
				long moment = beat*song.getResolution();
				KeyChange keyChange = new KeyChange(moment, path[beat]/2, path[beat]%2 == 0 ? 'M' : 'm');
				song.addMetaelement(keyChange);				
				NKEY[C_KEY]++;
				System.out.println(keyChange.toString());
			}
		}
		return song.getFirsKeyChange();
	}
	
	/**
	 * Represents a segment in time associated with a key
	 *
	 */	
	class FlatSegment implements Comparable {
		/**
		 * start (beat number)
		 */
		int start;
		/**
		 * end (beat number)
		 */
		int end;
		/**
		 * original length (end-start+1)
		 */
		int originalLength;
		/**
		 * key
		 */
		int key;
		/**
		 * mode, 0 MAJOR, 1 MINOR
		 */
		int mode;
		
		/**
		 * To be removed
		 */
		boolean remove;
		
		public String toString() {
			return "Segment at key: " + key + ", mode " + this.getKeyMode() + ", from " + start + " to " + end;
		}
		
		/**
		 * originalLength is fixed here; join widens start and end but leaves it unchanged, so
		 * getLength can exceed getOriginalLength.
		 */
		public FlatSegment(int key, int mode, int start, int end) {
			this.key=key;
			this.start=start;
			this.end=end;
			this.mode=mode;
			originalLength=end-start+1;
			remove=false;
		}
		
		public char getKeyMode() {
			if (mode == 0)
				return 'M';
			return 'm';
		}
		
		/**
		 * Related means the key values differ by exactly 5 in either direction: 0 and 5 are
		 * related, 0 and 7 are not.
		 */
		public boolean isRelated(FlatSegment flatSegment) {
			int distance = key - flatSegment.key;
			if (distance == 5 || distance == -5)
				return true;
			else
				return false;
		}
		
		/**
		 * Bounds are inclusive, so [1,3] and [3,5] overlap; the last two tests catch a segment
		 * lying wholly inside this one.
		 */
		public boolean overlapsWith(FlatSegment flatSegment) {
			return (start >= flatSegment.start && start <= flatSegment.end) ||
				(end >= flatSegment.start && end <= flatSegment.end) ||
				(flatSegment.start >= start && flatSegment.start <= end) ||
				(flatSegment.end >= start && flatSegment.end <= end);
		}
		
		public void join(FlatSegment otherSegment) {
			start = Math.min(start, otherSegment.start);
			end = Math.max(end, otherSegment.end);
		}
		
		/**
		 * Length of the segment when it was created
		 *
		 */
		public int getOriginalLength() {
			return originalLength;
		}
		
		/**
		 * Only start and end are compared, with key and mode ignored, so same-span segments in
		 * different keys are equal; compareTo agrees by ordering on start, then end.
		 */
		public boolean equals(Object obj) {
			FlatSegment flatSegment = (FlatSegment)obj;
			return start == flatSegment.start && end == flatSegment.end;
		}

		public int compareTo(Object obj) {
			FlatSegment flatSegment = (FlatSegment)obj;
			if (start < flatSegment.start)
				return -1;
			if (start > flatSegment.start)
				return 1;
			if (end < flatSegment.end)
				return -1;
			if (end > flatSegment.end)
				return 1;
			return 0;
		}
		
		public int getLength() {
			return end - start + 1;
		}
	}		
}
