/*
 * Computes weighted edit distances between token arrays, strings and Sequence objects, all with
 * the same dynamic-programming table. Insertions and deletions cost 1 and a mismatch costs 2, and
 * each cell takes the cheapest of the three moves through min3. The overloads differ in element
 * type and in whether the final cell is divided by the longer length. The Sequence overload also
 * halves its result. The character overload splits both strings into one-character strings and
 * delegates to the unnormalized array version.
 */
package es.ua.dlsi.im.pr;

public class StringDistance {
	/**
	 * Only the three-argument array overload reads this; the two-argument array overload and the
	 * Sequence overloads use a literal 2, so changing it does not affect them.
	 */
	public static int SUBSTITUTION_COST=2;
	
	/**
	 * On ties the b/c branch decides, which gives the same numeric result because the tied values
	 * are equal.
	 */
	public static float min3(float a, float b, float c) {
		if (a < b) {
			if (a < c)
				return a;
			return c;
		}
		if (b < c)
			return b;
		return c;
	}

	public static final float stringDistance(String[] s1, String[] s2) {
		float[][] distances;

		distances = new float[s1.length + 1][s2.length + 1];
		// Both empty returns 0 before the division below, which would otherwise be 0/0 and give
		// NaN; with one side empty the result is length/length = 1.0.
		if ((s1.length == 0) && (s2.length == 0))
			return 0;

		distances[0][0] = 0;
		// Row and column 0 hold the cost of deleting or inserting a whole prefix, which is its
		// length.
		for (int i = 1; i <= s1.length; i++) {
			distances[i][0] = distances[i - 1][0] + 1;
		}
		for (int i = 1; i <= s2.length; i++) {
			distances[0][i] = distances[0][i - 1] + 1;
		}

		for (int i = 1; i <= s1.length; i++) {
			for (int j = 1; j <= s2.length; j++) {
				float weight = s1[i - 1].equals(s2[j - 1]) ? 0 : 2; // 2:
																			// substitution
				distances[i][j] = min3(distances[i - 1][j - 1] + weight,
						distances[i][j - 1] + 1, distances[i - 1][j] + 1);
			}
		}
		// Example: {a,b} vs {a,c} gives d[1][1]=0, d[1][2]=d[2][1]=1 and
		// d[2][2]=min(0+2,1+1,1+1)=2, so the result is 2/2 = 1.0. A mismatch costs the same as a
		// deletion plus an insertion.
		return distances[s1.length][s2.length]
				/ Math.max(s1.length, s2.length);
	}
	
	public static final float stringDistance(String[] s1, String[] s2, boolean normalize) {
		float[][] distances;

		distances = new float[s1.length + 1][s2.length + 1];
		if ((s1.length == 0) && (s2.length == 0))
			return 0;

		distances[0][0] = 0;
		for (int i = 1; i <= s1.length; i++) {
			distances[i][0] = distances[i - 1][0] + 1;
		}
		for (int i = 1; i <= s2.length; i++) {
			distances[0][i] = distances[0][i - 1] + 1;
		}

		for (int i = 1; i <= s1.length; i++) {
			for (int j = 1; j <= s2.length; j++) {
				float weight = s1[i - 1].equals(s2[j - 1]) ? 0 : SUBSTITUTION_COST;
				distances[i][j] = min3(distances[i - 1][j - 1] + weight,
						distances[i][j - 1] + 1, distances[i - 1][j] + 1);
			}
		}
		float res;
		// With normalize false the raw cost is returned, ranging from 0 up to len1+len2.
		if (normalize) 
			res = distances[s1.length][s2.length]
				/ Math.max(s1.length, s2.length);
		else
			res = distances[s1.length][s2.length];
		return res;
	}

	/**
	 * Distance between two strings, compared character by character, not normalized
	 */
	public static final float stringDistance(String string1,
			String string2) {
		StringBuffer stringBuffer1 = new StringBuffer(string1);
		StringBuffer stringBuffer2 = new StringBuffer(string2);
		String[] s1;
		String[] s2;
		// Each character becomes a one-character string so that the String[] equals comparison
		// applies; "ab" vs "ac" returns 2.
		s1 = new String[string1.length()];
		for (int i = 0; i < string1.length(); i++) {
			s1[i] = stringBuffer1.substring(i, i + 1);
		}
		s2 = new String[string2.length()];
		for (int i = 0; i < string2.length(); i++) {
			s2[i] = stringBuffer2.substring(i, i + 1);
		}

		return stringDistance(s1, s2, false);
	}
	
	public static final float stringDistance(Sequence seq1, Sequence seq2) {		
		return stringDistance(seq1, seq2, true);
	}
	
	public static final float stringDistance(Sequence seq1, Sequence seq2, boolean normalize) {		
		float[][] distances;

		distances = new float[seq1.length() + 1][seq2.length() + 1];
		if ((seq1.length() == 0) && (seq2.length() == 0))
			return 0;

		distances[0][0] = 0;
		for (int i = 1; i <= seq1.length(); i++) {
			distances[i][0] = distances[i - 1][0] + 1;
		}
		for (int i = 1; i <= seq2.length(); i++) {
			distances[0][i] = distances[0][i - 1] + 1;
		}

		for (int i = 1; i <= seq1.length(); i++) {
			for (int j = 1; j <= seq2.length(); j++) {
				float weight = seq1.get(i-1).equals(
						seq2.get(j-1)) ? 0 : 2; // 2:
																			// substitution
				distances[i][j] = min3(distances[i - 1][j - 1] + weight,
						distances[i][j - 1] + 1, distances[i - 1][j] + 1);
			}
		}
		
		float res; 
		
		if (normalize)
			 res=distances[seq1.length()][seq2.length()]
				/ Math.max(seq1.length(), seq2.length());
		else
			res = distances[seq1.length()][seq2.length()];
		
		// The result is halved whether or not normalize is set, so {a,b} vs {a,c} as Sequences
		// gives 0.5 normalized and 1.0 raw.
		return res/2;
	}		

	/**
	 * Distancia siguiendo todo el camino
	 */
	public static final float stringDistanceWithAllPossibilities(Sequence seq1, Sequence seq2) {	
		float[][] distances;

		distances = new float[seq1.length() + 1][seq2.length() + 1];
		if ((seq1.length() == 0) && (seq2.length() == 0))
			return 0;

		distances[0][0] = 0;
		for (int i = 1; i <= seq1.length(); i++) {
			distances[i][0] = distances[i - 1][0] + 1;
		}
		for (int i = 1; i <= seq2.length(); i++) {
			distances[0][i] = distances[0][i - 1] + 1;
		}

		for (int i = 1; i <= seq1.length(); i++) {
			for (int j = 1; j <= seq2.length(); j++) {
				// Unlike the other overloads, each cell adds the diagonal, left and upper costs
				// instead of taking their minimum; the final cell is still divided by the longer
				// length.
				float weight = seq1.get(i-1).equals(
						seq2.get(j-1)) ? 0 : 2; // 2:
																			// substitution
				distances[i][j] = 	distances[i - 1][j - 1] + weight + distances[i][j - 1] + 1 + distances[i - 1][j] + 1;
			}
		}
		return distances[seq1.length()][seq2.length()]
				/ Math.max(seq1.length(), seq2.length());
	}			
}
