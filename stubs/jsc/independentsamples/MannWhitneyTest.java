/*
 * Stand-in for the JSC statistics library's MannWhitneyTest (JSC is served by no registry): the
 * Mann-Whitney U statistic of two samples, computed by commons-math3.
 */
package jsc.independentsamples;

import org.apache.commons.math3.stat.inference.MannWhitneyUTest;

public class MannWhitneyTest {
    private final double statistic;

    public MannWhitneyTest(double[] x, double[] y) {
        statistic = new MannWhitneyUTest().mannWhitneyU(x, y);
    }

    /** @return The U statistic (the larger of U1 and U2) */
    public double getStatistic() {
        return statistic;
    }
}
