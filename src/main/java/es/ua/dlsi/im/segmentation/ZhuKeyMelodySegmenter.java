/*
 * Splits a voice's notes into key regions and writes each region into the song as a key change.
 * For each of the 12 transpositions it builds prefix counts of out-of-scale notes, then repeatedly
 * claims the longest accidental-free run that covers at least one unclaimed note, until every note
 * is claimed. Each run then gets a mode from 1 to 6 by scoring triad roots and fifths. Overlapping
 * related runs are widened, runs with the same key and mode are merged, and any remaining overlap
 * is cut in favour of the mode that holds more total duration. The surviving segments, in start
 * order, give the returned notes and the KeyChange meta-elements.
 */
package es.ua.dlsi.im.segmentation;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

import java.util.Collections;
import java.util.Vector;

/**
 * Segments a melody into key regions, starting from the longest stretches
 * of notes without accidentals for each candidate key.
 */
public class ZhuKeyMelodySegmenter implements IMelodySegmenter {
    /**
     * Semitone offset above the key of the degree on which each mode 1 to 6 starts, indexed by
     * mode-1.
     */
    static final int [] semitonesMode = {0, 2, 4, 5, 7, 9};
    /**
     * Two modes are related when their starting degrees are five semitones apart once ordered:
     * modes 1 and 4 give 5-0=5 and modes 2 and 5 give 7-2=5, while modes 1 and 5 give 7. Both
     * arguments must be 1 to 6.
     */
    private static final boolean areModeRelated(int a, int b) {
        int min, max;
        if (a<b) {
            min=a;
            max=b;
        } else {
            min=b;
            max=a;
        }
        int i = semitonesMode[max-1] - semitonesMode[min-1];
        return i==5;
    }
    
    /**
     * Debug function, does nothing
     * @param segmentsByKey
     * @param numNotes 
     */
    private void plot(Vector[] segmentsByKey, int numNotes) {
        
    }
    
    /**
     * Returns the first note of each surviving segment in start order. It also adds one KeyChange
     * per segment to the voice's song and prints the per-mode durations and the segments.
     */
    @Override
    public Note[] segmentate(Voice voice) throws IMException {
        int i, j;
        int numNotes = voice.getNumNotes();
        
        //PASO 0: Mark notes that contain an accidental, according to 
        //each possible key
        int [][] accidentalCountOfEachNote = new int[12][numNotes];
        
        // Row currentKeyCtr counts, up to each note, the notes on the five pitch classes outside
        // the major scale on that key. Two equal entries mean no accidental lies after the first
        // index up to the second. For key 0 and pitch classes 0,1,2,4 the row is 0,1,1,1.
        for (int currentKeyCtr=0; currentKeyCtr<12; currentKeyCtr++) {
            accidentalCountOfEachNote[currentKeyCtr][0] = 0;
            
            for (j=1; j<numNotes; j++) {
                int modelNote = (voice.getNote(j).getMidiNote()- currentKeyCtr)%12;
                boolean isAccidental = 
                        modelNote==1 ||
                        modelNote==3 ||
                        modelNote==6 ||
                        modelNote==8 ||
                        modelNote==10;
                accidentalCountOfEachNote[currentKeyCtr][j] = accidentalCountOfEachNote[currentKeyCtr][j-1] +
                        (isAccidental?1:0);
            }
        }
        
        //PASO 1: Start with biggest key segments
        int []marca = new int[numNotes];
        for (i=0; i<numNotes; i++) {
            marca[i] = 0;
        }
        //de cara al paso 1:
        int sinMarcar=0;
        
        //cada elemento de segmentosPorKey contiene los segmentos de una tonalidad,
        //definidos por su inicio y su fin.
        Vector [] segmentosPorKey = new Vector[12];
        for (i=0; i<12; i++) {
            segmentosPorKey[i] = new Vector<FlatSegment>();
        }
        
        
        //Búsqueda por todas aquellas regiones que contengan el mismo número
        //de alteraciones, para cualquier tonalidad...
        
        sinMarcar=numNotes;
        // Each round claims at least one note, because a run anchored at an unclaimed note is
        // always productive and is at least one note long, so the loop ends.
        while (sinMarcar>0) {
        
        int mejorLongitud=0;
        int mejorNumAccidentales=-1;
        int mejorInicio=-1;
        int mejorFin=-1;
        
        boolean algunSinMarcar=false;
        // numAccidentales is used here as the key index. Only a strictly longer run replaces the
        // best, so on a tie the lowest key wins, then the earliest anchor.
        for (int numAccidentales=0; numAccidentales<12; numAccidentales++) {
            for (int ancla=0; ancla<numNotes; ancla++) {
                int ultimoBueno;
                boolean bueno = true;
                boolean improductivo = marca[ancla]!=0;
                ultimoBueno=-1;
                int lim;
                // Extends while the prefix count is unchanged; ultimoBueno stops before the next
                // accidental. With the row 0,1,1,1, anchor 1 gives the run 1..3 and anchor 0 gives
                // 0..0.
                for (lim=ancla; bueno && lim<numNotes; lim++) {
                    if (accidentalCountOfEachNote[numAccidentales][lim]!=accidentalCountOfEachNote[numAccidentales][ancla]) {
                        bueno=false;
                    } else {
                        if (marca[lim]==0) improductivo=false;
                        ultimoBueno=lim;
                    }
                }
                int miLong = ultimoBueno-ancla+1;
                if (!improductivo) {
                    algunSinMarcar=true;
                    if (miLong>mejorLongitud) {
                        mejorInicio=ancla;
                        mejorFin=ultimoBueno;
                        mejorNumAccidentales=numAccidentales;
                        mejorLongitud = miLong;
                    }
                }
            }
        }
        if (!algunSinMarcar) {
            throw new IMException("Algorithm implementation error: no mark found");
        } else {
            // Only notes that are still unclaimed decrement sinMarcar, which keeps it equal to the
            // number of unclaimed notes.
            if (mejorInicio<=mejorFin) {
                FlatSegment nuevo = new FlatSegment(mejorNumAccidentales, mejorInicio, mejorFin);
                segmentosPorKey[mejorNumAccidentales].add(nuevo);
                for (i=mejorInicio; i<=mejorFin && i<numNotes; i++) {
                    if (marca[i]==0) {
                        marca[i]=1;
                        --sinMarcar;
                    }
                }
            }
        }
        
        }
        for (i=11; i>=0; i--) {
            Collections.sort(segmentosPorKey[i]);
        }
        
        Vector f = new Vector<FlatSegment>();
        for (int currentKeyCtr=0; currentKeyCtr<12; currentKeyCtr++) {
            Vector segmentosEnEstaKey = segmentosPorKey[currentKeyCtr];
            for (j=0; j<segmentosEnEstaKey.size(); j++) {
                FlatSegment u = (FlatSegment) segmentosEnEstaKey.get(j);
                //Comprobar si repesentaba un acorde en: Mayor, mVNatural,mVArmonico
                //mayorIV, m IV Natural, m IV armónico, bien como mayor o como menor...
                //propuesta usar % con los modos: 1, 2, 3, 4, 5 y 6, siendo menos probable, e 2 (VI)
                //recorremos el tramo, contabilizamos en cada modo cuántos se tocan, el mejor consigue el
                //premio, y desempates los debe de haber...
                int mejorCuantosModo=0;
                int mejorModo=-1;
                // Mode x scores each note whose pitch class relative to the key is the root or the
                // fifth of its degree triad: {0,7}, {2,9}, {4,11}, {5,0}, {7,2}, {9,4}. On a tie
                // the earlier mode stays, except that mode 6 takes the tie. Relative classes 0,7,4
                // give mode 1 two points and each other mode at most one. If no note matches, the
                // mode stays -1.
                for (int x=1; x<=6; x++) {
                    int cuantosModo=0;
                    for (int c=u.start; c<=u.end; c++) {
                        int n = (voice.getNote(c).getMidiNote()+12-u.key)%12;
                        switch (x) {
                            case 1:
                                if (n==0 || n==7) {
                                    cuantosModo++;
                                }
                                break;
                            case 2:
                                if (n==2 || n==9) {
                                    cuantosModo++;
                                }
                                break;
                            case 3:
                                if (n==4 || n==11) {
                                    cuantosModo++;
                                }
                                break;
                            case 4:
                                if (n==5 || n==0) {
                                    cuantosModo++;
                                }
                                break;
                            case 5:
                                if (n==7 || n==2) {
                                    cuantosModo++;
                                }
                                break;
                            case 6:
                                if (n==9 || n==4) {
                                    cuantosModo++;
                                }
                                break;
                        }
                    }
                    if (cuantosModo>mejorCuantosModo) {
                        mejorCuantosModo=cuantosModo;
                        mejorModo=x;
                    } else if (cuantosModo==mejorCuantosModo && mejorCuantosModo!=0) {
                        if (x==1 || x==6) {
                            mejorCuantosModo=cuantosModo;
                            mejorModo=x;
                        }
                    }
                }
                u.mode =mejorModo;
                f.add(u);
            }
        }
        
        
        plot(segmentosPorKey, numNotes);
        //PASO 2:
        //unir segmentos superpuestos
        
        boolean unido;
        i=0;
        // First pass: overlapping pairs that both have a mode and are related, by key distance or
        // by mode, both take their union as bounds. Nothing is removed.
        while (i<f.size()) {
            FlatSegment subm1 = (FlatSegment)f.get(i);
            unido = false;
            //ahora, buscar con sucesivos pares...
            for (j=i+1; unido==false && j<f.size(); j++) {
                FlatSegment subm2 = (FlatSegment) f.get(j);
                if (subm2.mode==-1 || subm1.mode==-1) {
                    continue;
                }
                if (subm1.overlapsWith(subm2)) {
                    if (subm1.isRelated(subm2)) {
                        subm1.join(subm2);
                        subm2.join(subm1);
                    }
                }
            }
            if (!unido) {
                i++;
            }
        }
        // Second pass: overlapping segments with the same key and mode merge into the earlier one,
        // and the later one is dropped. continue re-reads index j, which now holds the following
        // segment.
        for (i=0; i<f.size(); i++) {
            FlatSegment subm1 = (FlatSegment) f.get(i);
            j=i+1;
            while (j<f.size()) {
                FlatSegment subm2 = (FlatSegment) f.get(j);
                if (subm1.mode==subm2.mode && subm1.key==subm2.key) {
                    //unir
                    if (subm1.overlapsWith(subm2)) {
                        subm1.join(subm2);
                        f.remove(j);
                        segmentosPorKey[subm2.key].remove(subm2);
                        continue;
                    }
                }
                j++;
            }
        }
        
        // Sums note durations per mode, indexed by mode-1, and a note in several segments counts
        // once for each. These totals decide which side keeps an overlap below.
        int [] cuantasNotasModo = new int[6];
        for (i=0; i<6; i++) {
            cuantasNotasModo[i] = 0;
        }
        
        for (i=0; i<f.size(); i++) {
            FlatSegment subm1 = (FlatSegment) f.get(i);
            if (subm1.mode!=-1) {
                for (j=subm1.start; j<=subm1.end; j++) {
                cuantasNotasModo[subm1.mode-1]+= (voice.getNote(j).getDuration());
                }
            }
        }
        
        for (i=1; i<=6; i++) {
            System.out.println("Notes with mode "+i+"="+cuantasNotasModo[i-1]);
        }
        
        int melhor=1;
        
        int mx = cuantasNotasModo[0];
        
        for (i=2; i<=6; i++) {
            if (mx<cuantasNotasModo[i-1]) {
                mx= cuantasNotasModo[i-1];
                melhor=i;
            }
        }
        
        
        
        // A segment that lies wholly inside another is flagged. In a partial overlap, the segment
        // whose mode has the smaller total, or no mode, gives up the shared notes, and on equal
        // totals subm1 is cut. For subm1 0..10 with total 50 and subm2 5..15 with total 20, subm2
        // starts at 11; with the totals swapped, subm1 ends at 4.
        for (i=0; i<f.size(); i++) {
            FlatSegment subm1 = (FlatSegment) f.get(i);
            for (j=i+1; j<f.size(); j++) {
                FlatSegment subm2 = (FlatSegment) f.get(j);
                if (subm1.start<=subm2.start &&
                    subm2.start<=subm1.end) {
                    if (subm1.start<=subm2.end &&
                        subm2.end<=subm1.end) {
                       subm2.remove=true; 
                    } else {
                        if (subm1.mode!=-1 && (subm2.mode==-1 || cuantasNotasModo[subm1.mode-1]>cuantasNotasModo[subm2.mode-1])) {
                            subm2.start=subm1.end+1;
                        } else {
                            subm1.end=subm2.start-1;
                        }
                    }
                } else if (subm2.start<=subm1.start &&
                        subm1.start<=subm2.end) {
                    if (subm2.start <=subm1.end &&
                        subm1.end<=subm2.end) {
                       subm1.remove=true;
                    } else {
                        if (subm2.mode!=-1 && (subm1.mode==-1 || cuantasNotasModo[subm2.mode-1]>cuantasNotasModo[subm1.mode-1])) {
                            subm1.start=subm2.end+1;
                        } else {
                            subm2.end=subm1.start-1;
                        }
                    }
                }
                if (subm1.start>subm1.end) {
                    subm1.remove = true;
                } else if (subm2.start>subm2.end) {
                    subm2.remove=true;
                }
            }
        }
        
        // i advances only when nothing is removed, because a removal shifts the next segment into
        // index i.
        i=0;
        while (i<f.size()) {
           FlatSegment subm1 = (FlatSegment) f.get(i);
           if (subm1.remove) {
               f.remove(i);
               segmentosPorKey[subm1.key].remove(subm1);
               
           } else {
               i++;
           }
        }
       
        
        plot(segmentosPorKey, numNotes);
        Collections.sort(f);
        for (i=0; i<f.size(); i++) {
           FlatSegment u = (FlatSegment)f.get(i);
           System.out.println("Segment at key: "+u.key+", from "+u.start+" to "+u.end);
        }
        
        // Worked tonic: key 2 in mode 5 gives (2+7)%12 = 9, which getKeyMode reports as major.
        Song song = voice.getSong();
        Note [] notes = new Note[f.size()];
        FlatSegment u;
        for (i=0; i<f.size(); i++) {
            u = (FlatSegment) f.get(i);
            notes[i] = voice.getNote(u.start);
            song.addMetaelement ( new KeyChange (notes[i].getTime(), u.mode==-1 ? u.key : (u.key + semitonesMode[u.mode - 1]) % 12, u.getKeyMode())); // the mode's tonic (no mode: the region's key)
            
        }
        return notes;
    }
    
    /**
     * Holds the note indices start..end, both inclusive, for transposition key, with mode 1 to 6
     * or -1 if none. remove marks the segment for the final sweep.
     */
    class FlatSegment implements Comparable {
        int start;
        int end;
        int key;
        int mode;
        int originalLength;
        boolean remove;
        public FlatSegment (int key, int start, int end) {
            this.key = key;
            this.start = start;
            this.end = end;
            mode=-1;
            originalLength=this.end-this.start+1;
            remove=false;
        }
        
        /**
         * Modes 1, 4 and 5 are major. Every other value, including -1, is minor.
         */
        public char getKeyMode() {
            if (mode==1 || mode==4 || mode==5) {
                return 'M';
            } else {
                return 'm';
            }
        }
        
        /**
         * Keys five semitones apart either way count as related. Otherwise both modes must be 1 to
         * 6.
         */
        public boolean isRelated(FlatSegment other) {
            int jarl = this.key-other.key;
            if (jarl==5 || jarl==-5)
                return (true);
            else {
              return areModeRelated(this.mode, other.mode);
            }
        }
        
        //Dos segmentos se superponen si algún extremo de uno cae dentro del otro
        public boolean overlapsWith(FlatSegment other) {
            // Checking from both sides also catches containment, where neither end of the outer
            // segment falls inside the inner one.
            return (this.start>=other.start&&this.start<=other.end) ||
               (this.end>=other.start&&this.end<=other.end) ||
               (other.start>=this.start&&other.start<=this.end) ||
               (other.end>=this.start&&other.end<=this.end);
        }
        
        public void join(FlatSegment other) {
            this.start = Math.min(this.start, other.start);
            this.end = Math.max(this.end, other.end);
        }
        
        public int getOriginalLength() {
            return originalLength;
        }
        /**
         * equals and compareTo look only at the bounds, so segments of different keys with the
         * same bounds count as equal. Vector.remove(Object) matches through this equals.
         */
        public boolean equals(Object o) {
            FlatSegment jo = (FlatSegment) o;
            return (this.start==jo.start && this.end==jo.end);
        }
        public int compareTo(Object o) {
            FlatSegment jo = (FlatSegment) o;
            if (this.start<jo.start) return -1;
            else if (this.start>jo.start) return +1;
            else {
                if (this.end<jo.end) return -1;
                else if (this.end>jo.end) return +1;
                else return 0;
            }
        }
        public int getLength() {
            return this.end-this.start+1;
        }
    }
    
}
