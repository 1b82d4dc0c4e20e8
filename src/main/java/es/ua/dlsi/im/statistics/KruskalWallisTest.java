/*
 * Runs a Kruskal-Wallis rank test over several groups of doubles. run loads each group into
 * 1-based parallel arrays through input. Kruskal_Wallis then sorts the pooled values, averages
 * tied ranks, sums the ranks per group and compares H with a chi-square critical value, storing H,
 * the tie correction and that value for the getters. The report builds up in outputbuffer and is
 * printed only in debug mode. Bonferroni reuses the mean ranks and the correction, so it must
 * follow a run.
 */
package es.ua.dlsi.im.statistics;

import java.util.Vector;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.ChiSquaredDistribution;
import org.apache.commons.math.distribution.ChiSquaredDistributionImpl;

public class KruskalWallisTest {
    boolean noClassFile = false;
    boolean flagCon_or_All;
    int[] group1;
    double[] data, order;
    /**
     * tg is the number of non-empty groups and tn the total number of values.
     */
    int tg, tn;
    int gn[]; // no of data in a group
    int k;    // total no of data
    double[] totalJuni;
    double[] meanJuni;
    double alpha = 0.05;
    double c;
    StringBuffer outputbuffer = new StringBuffer();
    boolean debug=false;

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }
    double statisticH;  
    double correctionC;
    double correctedH;
    double chiSquareP005;

    public final double getStatisticH() {
        return statisticH;
    }

    public final void setStatisticH(double statisticH) {
        this.statisticH = statisticH;
    }

    public final double getCorrectionC() {
        return correctionC;
    }

    public final void setCorrectionC(double correctionC) {
        this.correctionC = correctionC;
    }

    public final double getCorrectedH() {
        return correctedH;
    }

    public final void setCorrectedH(double correctedH) {
        this.correctedH = correctedH;
    }

    public final double getChiSquareP005() {
        return chiSquareP005;
    }

    public final void setChiSquareP005(double chiSquareP005) {
        this.chiSquareP005 = chiSquareP005;
    }
    
    
    /**
     * Creates a new instance of KruskalWallisTest. The significance level
     * is always 0.05.
     */
     public KruskalWallisTest(int noOfGroup, int totalNoData, double sigLevel) {
        alpha = 0.05;
        // The arrays are 1-based: slot 0 stays unused and values fill 1..k.
        // totalNoData*(noOfGroup+1) must therefore exceed the number of values passed to run.
        group1 = new int[totalNoData * (noOfGroup + 1)];
        data = new double[totalNoData * (noOfGroup + 1)];
        order = new double[totalNoData * (noOfGroup + 1)];
        gn = new int[noOfGroup + 1];
        totalJuni = new double[noOfGroup + 1];
        meanJuni = new double[noOfGroup + 1];
    }
    
    private int samplesSize;
    /**
     * Ejecuta un test Kruskal Wallis con cola última (si all==false) o completo
     * @param samples
     * @throws Exception
     */
    public boolean run (Vector<double []> samples, boolean all) throws Exception{
        // all==false makes Bonferroni compare group 1 against the others; true compares every
        // pair.
        flagCon_or_All = !all;

        samplesSize = samples.size();
                // Resetting k and tg lets input append from index 1. Group ids are 1-based
                // positions in samples.
                k = 0;
        tg = 0;
        
        for (int ix = 0; ix< samples.size(); ix++) {
            input(ix+1, samples.get(ix));
        }
        
        tn = k;
        
         boolean ret = Kruskal_Wallis();
         
         if (debug) {
            System.out.println (outputbuffer.toString());
        } 
         return ret;
    }
    
    void input(int i, double [] samples) throws Exception {
        int ct=0;
  
        for (int ix = 0; ix< samples.length; ix++) {
            k++;
            // k is incremented first, so the first value lands at index 1. order[k]=k is the rank
            // of that position once the values are sorted.
            group1[k] = i;
            data[k] = samples[ix];
            order[k] = k;
            ct++;
        }        

        gn[i] = ct;
        // An empty group records gn 0 and is not counted in tg.
        if (gn[i] <= 0) {
            return;
        }
        tg++;
    }

    boolean Kruskal_Wallis() throws MathException {
        int ties[] = new int[40000]; // sample size must be <40000

        /********************* step 1 sorting order **************************
         * all data is sorted out by its value (linear bubble sort).
         * order of the data can be restored following array of order[].
         *********************************************************************/
        for (int i = 1; i <= (tn - 1); i++) {
            // Ascending exchange sort. Group labels move with their values, while order keeps the
            // positional ranks 1..tn.
            for (int j = i + 1; j <= tn; j++) {
                if (data[j] <= data[i]) {
                    double sav = data[j];
                    int savInt = group1[j];
                    data[j] = data[i];
                    group1[j] = group1[i];
                    data[i] = sav;
                    group1[i] = savInt;
                }
            }
        }

        /********************* step 2 adjustment for equal order ***********************
         * order sequence starts 1;
         * if (order(i)=order(i+1)=...=order(i+s)) then
         * order(i)=order(i+1)=...=order(i+s)=(i+i+1+...+(i+s))/(s+1)
         ******************************************************************************/

        for (int i = 1; i <= (tn - 1); i++) {
            int s = 0; /* ties factor */
            // Walks a run of equal values: s is the run length minus one, and ties[s] counts runs
            // of that length. Sorted values 3,5,5,5,8 get ranks 1,3,3,3,5, because (2+3+4)/3 = 3,
            // and ties[2] becomes 1.
            while (i < tn && data[i] == data[i + 1]) {
                s++;
                i++;
            }
            ties[s]++; 
            // numer of ties each factor of 'ties' (s:factor) 
            double kei = 0;
            for (int j = i - s; j <= i; j++) {
                kei += order[j];
            }
            kei = kei / (s + 1);

            for (int j = i - s; j <= i; j++) {
                order[j] = kei;
            }

        }

        /*********************** step 4 sum over group ******************************
         * To get uj of Jukni,
         * The uj is sum of order [i] due to a group.
         ****************************************************************************/
        for (int i = 1; i <= tg; i++) {
            totalJuni[i] = 0;
            for (int j = 1; j <= tn; j++) {
                if (i == group1[j]) {
                    totalJuni[i] += order[j];
                }
            }
            meanJuni[i] = totalJuni[i] / gn[i]; 
        }

        outputbuffer.append("*** Kruskal-Wallis ANOVA ***\n");
        
        outputbuffer.append("Group\tRank(sum)\tRank(mean)\tn\n");
        for (int i = 1; i <= tg; i++) {
            String ji = (new Double(totalJuni[i])).toString();
            String mj = (new Double(meanJuni[i])).toString();
            outputbuffer.append(">  [" + i + "]" + "\t" + ji + "\t" + leftString(mj, 20) + "\t" + gn[i] + "\n");
        }

        //  H value
        double sumJ2N = 0;
        for (int i = 1; i <= tg; i++) {
            sumJ2N += totalJuni[i] * totalJuni[i] / gn[i];
        }
        // H is 12/(N(N+1)) times the sum of squared rank sums over group sizes, minus 3(N+1). With
        // N=6 in two groups of 3 and rank sums 6 and 15: 12*(12+75)/42 - 21 ≈ 3.857.
        double valueH = 12.0 * sumJ2N / (tn * (tn + 1.0)) - 3.0 * (tn + 1.0);

        // c factor
        double sum = 0;
        // c = 1 - sum(t^3-t)/(N^3-N) over runs of length t = i+1, skipping ties[0], which counts
        // single values. One run of 3 among N=5 gives 1 - 24/120 = 0.8.
        for (int i = 1; i < ties.length; i++) {
            sum += ties[i] * ((i + 1.0) * (i + 1) * (i + 1) - (i + 1));
        }
        c = 1 - sum / ((double) tn * tn * tn - tn);

        outputbuffer.append("Statistic H= " + valueH + "    ");
        outputbuffer.append("Correction c= " + c + "\n");
        outputbuffer.append("Corrected H= " + valueH / c + "    ");

        // Degrees of freedom are the non-empty groups minus one.
        double chiSq = getChi(tg - 1);

        outputbuffer.append("chi square= " + (float) chiSq + " (p=" + alpha + ")\n");
        
        // Both the decision and the return value use the uncorrected H. The corrected H is only
        // reported and stored.
        if (valueH>chiSq) {
            outputbuffer.append("Kruskal-Wallis test : significant");
        } else {
            outputbuffer.append("Kruskal-Wallis test : not significant");
        }

        statisticH =valueH;
        correctionC=c;
        correctedH = valueH/c;
        chiSquareP005 =chiSq;
        
        return valueH>chiSq;

    }

    void Bonferroni() {

        outputbuffer.append("\n");
        outputbuffer.append("*** Non-Parametric Bonferroni-type multiple comparison ***");
        outputbuffer.append("\n");
        // nc is 2 when comparing against group 1, so only row 1 is printed; otherwise nt=tg gives
        // rows 1..tg-1.
        int nc = flagCon_or_All ? 2 : 1;

        // Step 1: computation of the comparison difference                
        int nt = 0;
        int m = 0;
        if (flagCon_or_All) {
            m = (tg - 1);
            nt = nc;
            outputbuffer.append("Comparison between group[1] and others");
            outputbuffer.append(" m (no of comparison) : " + m);

        } else {
            m = tg * (tg - 1) / 2;
            nt = tg;
            outputbuffer.append("Comparison among all groups");
            outputbuffer.append(" m (no of comparison) : " + m);
        }
        
        outputbuffer.append(" *: Rank.Dif > (limit)  [p<0.05 two-tailed] ");


        double suchi;
        if (flagCon_or_All) {
            suchi = getNormInvCon(tg);
        } else {
            suchi = getNormInvAll(tg);
        }

        outputbuffer.append('\n');
        outputbuffer.append("vs");
        for (int i = 2; i <= tg; i++) {
            outputbuffer.append("      [" + i + "]        ");
        }
        outputbuffer.append("\n");

        for (int i = 1; i <= nt - 1; i++) {
            outputbuffer.append("[" + i + "]");
            for (int ix = 1; ix <= i - 1; ix++) {
                outputbuffer.append("                 ");
            }
            for (int ix = i + 1; ix <= tg; ix++) {

                // The limit is suchi times sqrt(N(N+1)/12*(1/ni+1/nj)) with c inside the root. A
                // mean-rank difference above it is starred.
                double rstd = suchi * Math.sqrt(tn * (tn + 1.) / 12. * (1. / gn[i] + 1. / gn[ix]) * c);
                double rj = Math.abs(meanJuni[i] - meanJuni[ix]);
                String f = " ";
                if (rj > rstd) {
                    f = "*";
                }
                String rjs = (new Double(rj)).toString();
                String rstds = (new Double(rstd)).toString();
                outputbuffer.append(f + rjs + "(" + rstds + ")  ");
            }
            outputbuffer.append("\n");
        }

    }

    /**
     * Pads orig with spaces up to size characters, so size must not exceed the length of spaces. A
     * longer string becomes orig.substring(1, size).
     */
    public String leftString(String orig, int size) {
        String spaces = "                                                                                ";

        int len = orig.length();
        if (len <= size) {
            return orig + spaces.substring(len, size);
        } else {
            return orig.substring(1, size);
        }
    }

    /**
     * @return the value of Chi square at the given degrees of freedom and the
     * significance level
     */
    public double getChi(int dfree) throws MathException {


        // The critical value at 1-alpha, about 5.99 for 2 degrees of freedom and alpha 0.05.
        ChiSquaredDistribution chid = new ChiSquaredDistributionImpl(dfree);
        return chid.inverseCumulativeProbability(1-alpha);

    }

    /**
     * Looked up by group count. Only indices 0..6 exist, and a larger count throws
     * ArrayIndexOutOfBoundsException.
     */
    double getNormInvCon(int i) {
        double[] dtm = {9999, 9999, 1.959961082, 2.241395123, 2.393971954,
            2.49769073, 2.575834515}; // 0 to 6
        return dtm[i];
    }

    double getNormInvAll(int j) {
        double[] dtm = {9999, 9999, 1.959961082, 2.393971954, 2.638262231,
            2.807064448, 2.935266821}; // 0 to 6
        return dtm[j];
    }
}
