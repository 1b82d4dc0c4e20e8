package es.ua.dlsi.im.segmentation;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Voice;

import java.util.Vector;

/***********************************************
* 
* Implementa el algoritmo de segmentación de
* melodías LBDM de Cambouropoulos.
************************************************/

public class LBDM implements IMelodySegmenter{

		public static final int LBDM_PITCH=0;
		public static final int LBDM_IOI=1;
		public static final int LBDM_REST=2;

		double weight[] = new double[3]; // pitch,ioi,rest
		double threshold;
		double strengths[]=null;

		public LBDM(double threshold, double weightPitch, double weightIOI,
				double weightRest) {
			this.threshold = threshold;
			this.weight[LBDM_PITCH] = weightPitch;
			this.weight[LBDM_IOI] = weightIOI;
			this.weight[LBDM_REST] = weightRest;
		}

		/**
		 * Returns the profile value for profileType for this note
		 */
		public long getProfileValue(Note n, int profileType)
				throws NoMeterException, IMException {
			long res;
			long maxIOIRest=n.getVoice().getSong().getMeasureDuration();

			if (n.getNoteCalcFields()==null)
				throw new IMException("Cannot get a calculated field for a note because it is not generated yet");

			switch (profileType) {
			case LBDM_PITCH: // Pitch
				res=n.getNoteCalcFields().getInterval();
				if (res < 0)
					res=-res;
				if (res>=12)	//Octave is the jump no matter of the direction
					res = 12;
				break;
			case LBDM_IOI: // IOI
				res = (long) n.getNoteCalcFields().getIoi();
				if (res < 0)
					throw new IMException("The IOI profile value is < 0");
				if (res > maxIOIRest)
					res = maxIOIRest;
				break;
			case LBDM_REST: // Rest
				res = n.getNoteCalcFields().getRest();
				if (res < 0)
					throw new IMException("The rest profile value is < 0");
				if (res > maxIOIRest)
					res = maxIOIRest;
				break;
			default:
				throw new IMException("Invalid profileType: " + profileType);
			}

			return res;
		}
		

		/**
		 * Segmentates a voice that forms part of a song.
		 * @return the notes where a segment boundary is found
		 * @throws IMException 
		 */
		public Note[] segmentate(Voice v) throws IMException{
			try {

				int i, j;
				int size = v.getNumNotes();
				int siz = 0;
				Note currentNote;
				long d1, d2;
				//TODO to study if it's better to use float
				double degreeOfCharge[][] = new double[3][size - 1];
				double normalizedProfileValue[][] = new double[3][size];
				int profileType;
				this.strengths= new double[size];
				Vector selectedNotes;
				v.generateNotesCalculatedFields();
				
				System.out.println("Segmentating using weightPitch= " + this.weight[LBDM_PITCH] + ", weightIOI=" + this.weight[LBDM_IOI] + 
						", weightRest=" + this.weight[LBDM_REST]);

				/* Calculates the degree of charge associated with each point in each profile,
				 * from note 1: note 0 has no interval before it */
				for (profileType = 0; profileType < 3; profileType++) {
					for (i = 1; i < size - 1; i++) {
						currentNote = v.getNote(i);
						d1 = getProfileValue(currentNote, profileType);
						currentNote = v.getNote(i + 1);
						d1 += getProfileValue(currentNote, profileType);
						currentNote = v.getNote(i);
						d2 = getProfileValue(currentNote, profileType);
						currentNote = v.getNote(i + 1);
						d2 -= getProfileValue(currentNote, profileType);
						if (d2 == 0)
							degreeOfCharge[profileType][i] = 0;
						else {
							if (d1 == 0)
								throw new IMException("Problem calculating the degree of charge for the profile type "
											+ profileType + ", " + i	+ "th value is 0 and cannot be a denominator");
							if (d2 < 0)
								d2 = -d2;
							degreeOfCharge[profileType][i] = (float) d2 / d1;
						}
					}
				}

				/*
				 * Calculates the boundary strength value by calculating the
				 * degree of charge at each side of the point and summing the
				 * results
				 */
				for (profileType = 0; profileType < 3; profileType++) {
					double max = 0;
					normalizedProfileValue[profileType][0] = 0;
					for (j = 1; j < size - 1; j++) {
						currentNote = v.getNote(j);
						normalizedProfileValue[profileType][j] = (float) getProfileValue(
								currentNote, profileType);
						normalizedProfileValue[profileType][j] *= (degreeOfCharge[profileType][j - 1] + degreeOfCharge[profileType][j]);						
						if (normalizedProfileValue[profileType][j] > max)
							max = normalizedProfileValue[profileType][j];	
					}
					/* Normalize */
					for (j = 0; max > 0 && j < size; j++) {
						normalizedProfileValue[profileType][j] /= max;
					}
				}				

				/* Calculates the strength values */
				for (i = 0; i < size; i++) {
					/* Factors to apply to each profile */
					float sum = 0;
					for (profileType = 0; profileType < 3; profileType++) {
						sum += normalizedProfileValue[profileType][i]
								* this.weight[profileType];
					}
					strengths[i] = sum;
				}

				/* Selects the notes */
				selectedNotes = new Vector();
				siz = 0;
				for (i = 1; i < size - 1; i++) {
					if ((strengths[i] >= threshold) && (strengths[i] > strengths[i - 1]) && (strengths[i] > strengths[i + 1])) {
						siz++;
						selectedNotes.add(v.getNote(i));
					}
				}
				Note[] selectedNotestmp = new Note[siz];
				for (i = 0; i < selectedNotestmp.length; i++) {
					selectedNotestmp[i] = (Note) selectedNotes.get(i);
				}
				return selectedNotestmp;
			}
			catch (NoMeterException e) {
				throw new IMException ("Cannot get the maximum value for the profile IOI or rest: " +e.getMessage());
			}
		}

		public final double[] getS() {
			return strengths;
		}
}
