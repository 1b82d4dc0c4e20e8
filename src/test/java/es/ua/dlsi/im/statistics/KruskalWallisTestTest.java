/*
 * The Kruskal-Wallis test at 0.05, in its own implementation (KruskalWallisTest) and in the
 * one built on the JSC library (KruskalWallisTestJSC), on two and on three groups; the tie correction.
 */
package es.ua.dlsi.im.statistics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class KruskalWallisTestTest {

	private static Vector<double[]> groups(double[]... g) {
		return new Vector<double[]>(Arrays.asList(g));
	}

	private static void assertDecision(boolean significant, double h, Vector<double[]> samples) throws Exception {
		KruskalWallisTest kw = new KruskalWallisTest(samples.size(), 15, 0.05);
		assertEquals(significant, kw.run(samples, true));
		assertEquals(h, kw.getStatisticH(), 1e-9);
		assertEquals(significant, new KruskalWallisTestJSC(0.05).run(samples));
	}

	@Test
	public void tellsDifferentGroupsApart() throws Exception {
		double[] low = {1, 2, 3, 4, 5}, high = {11, 12, 13, 14, 15};
		// H = 12 / (n (n + 1)) * sum(R_i^2 / n_i) - 3 (n + 1), with the rank sums R_i
		assertDecision(true, 12.0 / 110 * (15 * 15 + 40 * 40) / 5 - 33, groups(low, high));
		assertDecision(false, 12.0 / 110 * (27 * 27 + 28 * 28) / 5 - 33,
				groups(new double[] {1, 4, 5, 8, 9}, new double[] {2, 3, 6, 7, 10}));
		assertDecision(true, 12.0 / 240 * (15 * 15 + 40 * 40 + 65 * 65) / 5 - 48,
				groups(low, new double[] {6, 7, 8, 9, 10}, high));
		assertDecision(false, 12.0 / 240 * (35 * 35 + 40 * 40 + 45 * 45) / 5 - 48,
				groups(new double[] {1, 4, 7, 10, 13}, new double[] {2, 5, 8, 11, 14}, new double[] {3, 6, 9, 12, 15}));
	}

	@Test
	public void ranksATieAtTheTopOfTheData() throws Exception {
		// ranks -4:1 -3:2 -2:3 -1:4 0:5.5 0:5.5, both rank sums 10.5
		assertDecision(false, 0, groups(new double[] {-3, -2, 0}, new double[] {-1, 0, -4}));
	}

	@Test
	public void correctsForLongRunsOfTiesAndForLargeSamples() throws Exception {
		// two runs of 60 equal values: c = 1 - sum(t^3 - t) / (n^3 - n)
		double[] ones = new double[60], twos = new double[60];
		Arrays.fill(ones, 1);
		Arrays.fill(twos, 2);
		KruskalWallisTest kw = new KruskalWallisTest(2, 60, 0.05);
		kw.run(groups(ones, twos), true);
		assertEquals(1 - 2.0 * (60 * 60 * 60 - 60) / (120 * 120 * 120 - 120), kw.getCorrectionC(), 1e-9);
		// 1400 values, 28 of them 50 times each
		double[] a = new double[700];
		for (int i = 0; i < a.length; i++)
			a[i] = i % 28;
		kw = new KruskalWallisTest(2, 700, 0.05);
		kw.run(groups(a, a.clone()), true);
		assertEquals(1 - 28.0 * (50 * 50 * 50 - 50) / (1400.0 * 1400 * 1400 - 1400), kw.getCorrectionC(), 1e-9);
	}
}
