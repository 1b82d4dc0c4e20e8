/*
 * Descriptive statistics of a series of values (StatisticsCalc).
 */
package es.ua.dlsi.im.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatisticsCalcTest {

	@Test
	public void describesASeries() {
		StatisticsCalc calc = new StatisticsCalc(Float.MAX_VALUE);
		// Before any value is added, both the most repeated value and the highest come back as
		// NaN.
		assertTrue(Float.isNaN(calc.getMostRepeated()) && Float.isNaN(calc.getHighest()));
		for (float v : new float[] {1, 2, 2, 2, 2.5f, 2.5f, 3.5f, 4.5f}) {
			calc.addValue(v);
		}
		// The values sum to 20, and 20 / 8 = 2.5; the squared deviations 2.25, 0.25 three times,
		// 0, 0, 1 and 4 sum to 8, so 8 / 8 = 1 means the deviation divides by n, not n - 1.
		assertEquals(2.5f, calc.getAvg(), 1e-6f);
		assertEquals(1f, calc.getTypicalDeviation(), 1e-6f);
		assertEquals(4.5f, calc.getHighest(), 0f);
		assertEquals(1f, calc.getLowest(), 0f);
		// 2 occurs three times; the five distinct values are 1, 2, 2.5, 3.5 and 4.5.
		assertEquals(2f, calc.getMostRepeated(), 0f);
		assertEquals(5f, calc.getDistinct(), 0f);

		calc.calcNormalizedValues(0, 5); // 0 maps to 0, 5 to 1
		// 4.5 / 5 = 0.9, 1 / 5 = 0.2 and 2.5 / 5 = 0.5; the deviation is scaled by the same 1 / 5.
		assertEquals(0.9f, calc.getHighestNormalized(), 1e-6f);
		assertEquals(0.2f, calc.getLowestNormalized(), 1e-6f);
		assertEquals(0.5f, calc.getAvgNormalized(), 1e-6f);
		assertEquals(0.2f, calc.getNormalizedTypicalDeviation(), 1e-6f);
		// Using the series' own lowest and highest as bounds maps them to exactly 0 and 1.
		calc.calcNormalizedValues(1, 4.5f);
		assertEquals(1f, calc.getHighestNormalized(), 1e-6f);
		assertEquals(0f, calc.getLowestNormalized(), 1e-6f);

		StatisticsCalc negative = new StatisticsCalc(Float.MAX_VALUE);
		for (float v : new float[] {-3, -1, -2, -1}) {
			negative.addValue(v);
		}
		// In an all-negative series the highest must be the greatest value read, -1.
		assertEquals(-1f, negative.getHighest(), 0f);
	}
}
