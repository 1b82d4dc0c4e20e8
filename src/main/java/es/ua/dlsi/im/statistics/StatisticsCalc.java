package es.ua.dlsi.im.statistics;

import java.util.Collections;
import java.util.Vector;

/**
 * Calculate statistics for any given set of data.
 */
public class StatisticsCalc {

	/** Number of samples */
	private int num;
	/** Highest absolute value */
	private float highest;
	/** Lowest absolute value */
	private float lowest;
	/** Average */
	private float avg;
	/** Highest normalized value */
	private float highestNormalized;
	/** Lowest normalized value*/
	private float lowestNormalized;
	/** Average normalized values*/
	private float avgNormalized;
	/** Average relative value*/
	private float avgRelative;
	/** Standard Typical Deviation */
	private float typicalDeviation;
	/** Standard Typical Deviation normalized*/
	private float normalizedTypicalDeviation;
	/** Total sum required for updating the average and FD*/
	private float sum;
	/** Total sum of squared elements required for the deviation and normality*/
	private float sumCuad;
	/** Histogram with the number of occurences of the different values*/
	private Histogram histogram;
	/** Vector with the observed samples to calculate their normality*/
	private Vector fxord;
	
	/** Indicate if the normality value has been recalculated */
	private boolean isCalcNorm = false;
	/** Statistics for determining normality*/
	private double fT,fD;
	
	
	/** Initializes all estimators.
	 * @param fLimitSuperior
	 *            Initial lowest value.
	 */
	public StatisticsCalc(float fLimitSuperior) {
			this.lowest = fLimitSuperior;
			highest = -Float.MAX_VALUE;
			histogram = new Histogram();
			fxord = new Vector();
			num = 0;
			sum = 0;
			sumCuad = 0;
	}

	/**
	 * Add a value to the data set, updating all statistics.
	 * 
	 * @param fValue
	 *            Value to be added into the data s set.
	 */
	public void addValue(float fValue) {
		sum += fValue;
		sumCuad += fValue * fValue;
		if (fValue < lowest) {
			lowest = fValue;
		}
		if (fValue > highest) {
			highest = fValue;
		}
		histogram.addElement(new Float(fValue));
		fxord.add(new Float(fValue));
		num++;
		isCalcNorm = false;
	}

	/**
	 * Calculates normality
	 */
	public void calcNormality() {
		Collections.sort(fxord);
		int ia = 1;
		fT = 0;
		int n = fxord.size();
		if (n >= 3) {
			for (Number xord: (Vector<Number>)fxord) {
				// calculate normality
				fT += ia++ * (xord.doubleValue());
			}
			fT -= (((double) (n + 1)) / 2.0) * sum;
			fD = fT / (n * Math.sqrt(n * (sumCuad - ((sum * sum) / n))));
		} else {
			fD = Double.NaN;
		}
		isCalcNorm = true;
	}

	/**
	 * Non-parametric normality statistic
	 * 
	 * @return FD.
	 */
	public float getNormality() {
		if (!isCalcNorm) {
			calcNormality();
		}
		return (float) fD;
	}

	/**
	 * @return the Highest.
	 */
	public float getHighest() {
		if (num > 0) {
			return highest;
		} else {
			return Float.NaN;
		}
	}

	/**
	 * @return the Lowest.
	 */
	public float getLowest() {
		if (num > 0) {
			return lowest;
		} else {
			return Float.NaN;
		}
	}


	/**
	 *  @return Average
	 */
	public float getAvg() {
		avg = sum / num;
		return avg;
	}
	
	/**
	 *  @return highest value after normalization
	 */
	public float getHighestNormalized() {
		if (num>0) {
			return highestNormalized;
		} else {
			return Float.NaN;
		}
	}
	/**
	 *  @return lowest value after normalization
	 */
	public float getLowestNormalized() {
		if (num>0) {
			return lowestNormalized;
		} else {
			return Float.NaN;
		}
	}
	/**
	 *  @return Average after normalization
	 */
	public float getAvgNormalized() {
		if (num>0) {
			return avgNormalized;
		} else {
			return Float.NaN;
		}
	}

	/**
	 *  @return Average relative value
	 */
	public float getAvgRelative() {
		avg = sum / num;
		avgRelative = avg - lowest;
		return avgRelative;
	}
	
	/**
	 *  @return typical deviation
	 */
	public float getTypicalDeviation() {
		avg = sum / num;
		typicalDeviation = (float) Math.sqrt((sumCuad / num) - (avg * avg));
		return typicalDeviation;
	}

	/**
	 * @return normalized typical deviation
	 */
	public float getNormalizedTypicalDeviation() {
		if (num>0) {
			return normalizedTypicalDeviation;
		} else {
			return Float.NaN;
		}
	}

	/**
	 *  @return histogram with the number of occurrences of the different values
	 */
	public Histogram getHistogram() {
		return histogram;
	}
	
	/**
	 * @return most repeated value
	 */
	public float getMostRepeated() {
		if ((Float)histogram.getMaxElement() == null) return Float.NaN;
		else 	return ((Float)histogram.getMaxElement()).floatValue();
	}
	
	/**
	 *  @return number of different values (histogram size)
	 */
	public float getDistinct() {
		if (num > 0) {
			return histogram.size();
		} else {
			return Float.NaN;
		}
	}

	/**
	 * Normalizes the statistics between two values.
	 * 
	 * @param fLimitInferior
	 *            lower limit that will receive normalized value equal to 0
	 * @param fLimitSuperior
	 *            upper limit that will receive normalized value equal to 1
	 */
	public void calcNormalizedValues(float fLimitInferior, float fLimitSuperior) {
		float range = fLimitSuperior - fLimitInferior;
		highestNormalized = (highest - fLimitInferior) / range;
		lowestNormalized = (lowest - fLimitInferior) / range;
		avgNormalized = (getAvg() - fLimitInferior) / range;
		normalizedTypicalDeviation = getTypicalDeviation() / range;
	}

}
