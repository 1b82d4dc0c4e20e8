package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.KeyChange;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class implements the methods needed to store different weighting values
 * for different key candidates in each polyphonic pitch with sound.
 */
public class TonalityTreeKey implements IPolyphonicKeyDecorator {

	/**
	 * The key candidates of this polyphonic pitch and their wheights
	 */
	private TreeMap keys;



	/**
	 * Sorting method used internally to sort all the candidates depending on
	 * their wheight. Those candidates with less wheight are ranked previous to
	 * the ones with more
	 */
	private static Comparator rankingComparator = null;

	/**
	 * Default Constructor.
	 */
	public TonalityTreeKey()
	{		
		rankingComparator = new Comparator()
		{
			public int compare(Object entry1, Object entry2) {
				Map.Entry en1 = (Map.Entry) entry1;
				Map.Entry en2 = (Map.Entry) entry2;
				
				float w1 = ((Float) en1.getValue()).floatValue();
				float w2 = ((Float) en2.getValue()).floatValue();
				
				if (w1 < w2)
					return -1;
				else if (w1 > w2)
					return 1;
				else {
					return ((KeyChange) en1.getKey()).compareTo((KeyChange) en2.getKey());
				}
			}

			public boolean equals(Object other) {
				return false;
			};
		};
		
		// initialize
		keys = new TreeMap();
						
	}




	/**
	 * Add a key candidate and its associated weight to this pitch
	 * 
	 * @param keyChange key change required by this transposition
	 * @param wheight the weight of this candidate
	 * @see KeyChange
	 */
	public void addTonality(KeyChange keyChange, float wheight) {
		TonalityTreeKey.this.keys.put(keyChange, new Float(wheight));
		
	}

	
	/**
	 * Returns the weight associated with a key change. If the key has
	 * not been added for this pitch, it returns the maximum weight
	 * @param keyChange key change required by this transposition
	 * @return the weight associated to this transposition
	 */
	public float getTonalityWheight(KeyChange keyChange) {
		Object aux = keys.get(keyChange);
		
		if (aux == null)
			return Float.MAX_VALUE;
		else
			return ((Float) aux).floatValue(); 
	}
	

	/**
	 * Returns the key candidates and their weights, e.g. "(k1=w1,k2=w2)"
	 * 
	 * @return the candidates and their weights between parentheses
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append('(');
		for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			buffer.append(en.getKey());
			buffer.append('=');
			buffer.append(en.getValue());
			
			if (it.hasNext())
				buffer.append(',');
		}
		
		buffer.append(')');
		
		return buffer.toString();
	}

	/**
	 * Returns the key change(s) with the smallest weight
	 * This method is used only after ranking the candidates
	 * on the tree.
	 * 
	 * @return a possibly empty array of key candidates with the smallest weight
	 */
	public KeyChange[] bestWheight() {
		// Vector used to store the pitches and wheight candidates		
		Vector rankedKeys = null;
		
		float bestWeight = Float.MAX_VALUE;
		
		for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			
			float weight = ((Float)en.getValue()).floatValue();
			
			if (weight == bestWeight)
				rankedKeys.add((KeyChange) en.getKey());
			else if (weight < bestWeight)
			{
				bestWeight = weight;
				rankedKeys = new Vector();
				rankedKeys.add((KeyChange) en.getKey());
			}
		}
		
		
		if (rankedKeys == null)
			return new KeyChange[0];
		
		KeyChange[] candidates = new KeyChange[rankedKeys.size()];

		for (int i = 0; i < rankedKeys.size(); i++) {
			candidates[i] = (KeyChange) rankedKeys.get(i);
		}
		return candidates;

	}

	/**
	 * Update the rank for the key candidates on this pitch
	 * 
	 * @throws IMException
	 */
	public void rank() throws IMException
	
	{
		// Vector used to store the candidates
		// related to this pitch and their wheight
		Vector rankedKeys = new Vector();
		for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			rankedKeys.add(en);
		}
		
		// Sort all the candidates
		Collections.sort(rankedKeys, rankingComparator);
				
		int maxRanking = 0;
		float lastWheight = -Float.MAX_VALUE;
		for (int i = 0; i < rankedKeys.size(); i++) {
			Map.Entry en = (Map.Entry) rankedKeys.get(i);
		
			float w = ((Float) en.getValue()).floatValue();
			
			if (w > lastWheight) {
				if (maxRanking < 8)
					maxRanking += 1;
				
				lastWheight = w;
			} else if (w < lastWheight) {
				// this is an error
				throw new IMException(
						"The sorting previous to the ranking has not worked");
			}
			
			en.setValue(new Float(maxRanking));			
		}

		
	}
}
