package es.ua.dlsi.im.formats;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.SimpleTrack;

import java.util.Vector;

/**
 * Provides a method to convert from an in-memory representation of an score
 * to the representation using the intervalic condensed pitches format.
 */
public class CPerezFormat {
    
    /** Creates a new instance of CPerezFormat */
    public CPerezFormat() {
    }
    
    /**
     * Converts a vector of notes in pitch (as given in the Note class) into the
     * Condensed Perez Format. The result of this function must be then
     * codified taken into account that lyrics should also be added.
     */
    public String[][] encode(SimpleTrack simpleTrack) throws IMException {
        return encode(simpleTrack.getNotes());
    }
    
    /**
     * Converts a vector of notes in pitch (as given in the Note class) into the
     * Condensed Perez Format. The result of this function must be then
     * codified taken into account that lyrics should also be added.
     */
    public String[][] encode(Vector noteVector) throws IMException {
        
        System.out.println("# Before encoding voice is converted into mono");
        if (noteVector.size() == 0) {
            throw new IMException("The notes vector is empty");
        }
        int notesSize = noteVector.size();
        Vector monoVector = new Vector();
        for (int i = 0; i < notesSize; i++) {
            Note note = (Note)noteVector.get(i);
            if (note.isSilence())
                continue;
            monoVector.add(note);
        }
        notesSize = monoVector.size();
        long divisionSingleVoice =
                ((SimpleNote)noteVector.get(0)).getVoice().getSong().
                getResolution()*4;
        String result[][] = new String[2][notesSize];
        if (notesSize == 0)
            return result;
        int notesSizeSingleV;
        // Empty strings as last element
        result[0][notesSize-1] = "";
        result[1][notesSize-1] = "";
        for (int i = 0,
                notesSizeSingleVM1 = notesSizeSingleV = monoVector.size()-1;
                i < notesSizeSingleV; i++) {
            String conPitches = "";
            String conRelPitches = "";
            SimpleNote sn1 = (SimpleNote)monoVector.get(i+1);
            SimpleNote sn2 = (SimpleNote)monoVector.get(i);
            if (((int)sn1.getTime()-(int)(sn2.getTime()+sn2.getDuration()) >=
                    (int)divisionSingleVoice) &&
                    divisionSingleVoice > 0) {
                conPitches = "--";
                conRelPitches = "--";
            } else {
                int currentInterval = sn1.getMidiNote()-sn2.getMidiNote();
                int duration1 = (int)(sn1.getTime()-sn2.getTime());
                int duration2;
                if (i == notesSizeSingleVM1-1) {
                    duration2 = (int)sn1.getDuration();
                } else {
                    SimpleNote sn3 = (SimpleNote)monoVector.get(i+2);
                    duration2 = (int)(sn3.getTime()-sn1.getTime());
                }
                float relRatio = (float)duration2/(float)(duration1);
                
                char conInterval = encodeInterval(currentInterval);
                char conRatio = encodeIOR(relRatio);
                conPitches += conInterval;
                conRelPitches += conRatio;
            }
            result[0][i] = conPitches;
            result[1][i] = conRelPitches;
        }
        return result;
    }
    
    /**
     *
     * Interval encoding used in the Condensed Pitches
     *
     * The values are: 0: no change, uppercase letters from 'A' for up and
     * lowercase letters from 'a' for down, scaled by a hyperbolic tangent.
     *
     */
    public static char encodeInterval(int interval) {
        double x = (float)interval/24.0;
        int y = (int)(27.0*Math.tanh(x));
        if (y == 0)
            return '0';
        else if (y > 0)
            return (char)('A'+y-1);
        else
            return (char)('a'+(-y)-1);
        
    }
    
    /**
     *
     * IOR (interlinear offset ration) encoding used in the Condensed Pitches.
     *
     * y: 1/5 extremely very fast i: 1/4 extremely fast h:
     * 1/3 very fast g: 2/5 fast f: 1/2 a little fast e: 3/5 medium speed d:
     * 2/3 a little slow c: 3/4 medium speed b: 4/5 slow a: 5/6
     * Z: 1 very slow A: 6/5 very slow B: 5/4 very slow C: 4/3
     * D: 3/2 very slow E: 5/3 very slow F: 2/1 very slow G: 5/2 very
     * slow H: 3/1 very slow I: 4/1 very slow Y: 5/1 or more very slow
     *
     */
    public static char encodeIOR(float ior) {
        double refValuesP[] = {1.0, 1.2, 1.25, 1.3333333333333333, 1.5,
            1.6666666666666667, 2.0, 2.5, 3.0, 4.0, 5.0};
        double refValuesU[] = {0.2, 0.25, 0.3333333333333333, 0.4, 0.5,
            0.6, 0.6666666666666666, 0.75, 0.8, 0.8333333333333334, 1.0};
        char labelsP[] = {'Z', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'Y'};
        char labelsU[] = {'y', 'i', 'h', 'g', 'f', 'e', 'd', 'c', 'b', 'a', 'Z'};
        char labels[] = null;
        double refValues[] = null;
        if (ior > 4.5)
            return 'Y';
        else if (ior < (2.0/9.0))
            return 'y';
        if (ior >= 1.0) {
            labels = labelsP;
            refValues = refValuesP;
        } else {
            labels = labelsU;
            refValues = refValuesU;
        }
        int i;
        for (i = 0; i < 11; i++)
            if (ior <= refValues[i])
                break;
        // i is not out of bounds because of tests at the beginning of function
        if (i == 0) {
            return labels[0];
        } else if (i == 11) {
            return labels[i-1];
        } else {
            if ((ior-refValues[i-1]) < (refValues[i]-ior))
                return labels[i-1];
            else
                return labels[i];
        }
    }
}
