/*
 * Decides whether several groups of values differ by comparing a rank statistic with the
 * chi-square critical value at 1-alpha, with groups minus one degrees of freedom. Two groups use a
 * Mann-Whitney normal approximation. More groups are flattened into one value array with group
 * labels for the jsc library's Kruskal-Wallis statistic.
 */
package es.ua.dlsi.im.statistics;

import java.util.Vector;

import jsc.datastructures.GroupedData;
import jsc.independentsamples.MannWhitneyTest;

import org.apache.commons.math.distribution.ChiSquaredDistribution;
import org.apache.commons.math.distribution.ChiSquaredDistributionImpl;

public class KruskalWallisTestJSC {
    double alpha;
    
    
    public KruskalWallisTestJSC(double alpha) {
        this.alpha = alpha;
    }
    
    public boolean run(Vector<double[]> samples) throws Exception {
        ChiSquaredDistribution chid = new ChiSquaredDistributionImpl(samples.size()-1);
        double critical;
        
        critical = chid.inverseCumulativeProbability(1-alpha);

        
        double result;
        
        if (samples.size()==2) {
           MannWhitneyTest mwt = new MannWhitneyTest(samples.get(0), samples.get(1));
           double n1 = samples.get(0).length, n2 = samples.get(1).length;
           // z standardises U by its mean n1n2/2 and deviation sqrt(n1n2(n1+n2+1)/12). With
           // n1=n2=5 and U=20, z = 7.5/4.79 ≈ 1.57, so result ≈ 2.45.
           double z = (mwt.getStatistic() - n1 * n2 / 2) / Math.sqrt(n1 * n2 * (n1 + n2 + 1) / 12);
           result = z * z; // U's normal approximation squared: the H of the two groups, chi-square(1)
        } else {
            int totalInstances=0;
            for (int i=0; i<samples.size(); i++) {
                totalInstances+=samples.get(i).length;
            }
            double [] allValues = new double[totalInstances];
            int [] labels = new int[totalInstances];
            
            int ins=0;
            for (int groupNo=0; groupNo<samples.size(); groupNo++) {
                double [] groupValues = samples.get(groupNo);
                for (int instance=0; instance<groupValues.length; instance++) {
                    allValues[ins]=groupValues[instance];
                    // Labels are 0-based group positions in samples.
                    labels[ins]=groupNo;
                    ins++;
                }
            }
            
            
            GroupedData gd = new GroupedData (allValues, labels);
            jsc.independentsamples.KruskalWallisTest ks = new jsc.independentsamples.KruskalWallisTest(gd);
            result = ks.getTestStatistic();
        }

        
        if (result > critical) {
            return true;
        } else {
            return false;
        }
    }
    
}
