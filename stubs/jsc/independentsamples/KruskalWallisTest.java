/*
 * Stand-in for the JSC statistics library's KruskalWallisTest (JSC is served by no registry): the
 * Kruskal-Wallis H statistic of grouped data, from the ranks that commons-math3 assigns (ties get
 * their average rank).
 */
package jsc.independentsamples;

import java.util.HashMap;
import java.util.Map;

import jsc.datastructures.GroupedData;
import org.apache.commons.math3.stat.ranking.NaturalRanking;

public class KruskalWallisTest {
    private final double statistic;

    public KruskalWallisTest(GroupedData data) {
        int[] groups = data.groups;
        double[] ranks = new NaturalRanking().rank(data.values);
        Map<Integer, double[]> rankSums = new HashMap<Integer, double[]>(); // group -> {sum of ranks, count}
        for (int i = 0; i < ranks.length; i++) {
            double[] sum = rankSums.computeIfAbsent(groups[i], g -> new double[2]);
            sum[0] += ranks[i];
            sum[1]++;
        }
        int n = ranks.length;
        double h = 0;
        for (double[] sum : rankSums.values()) {
            h += sum[0] * sum[0] / sum[1];
        }
        statistic = 12.0 / (n * (n + 1.0)) * h - 3.0 * (n + 1);
    }

    /** @return The H statistic */
    public double getTestStatistic() {
        return statistic;
    }
}
