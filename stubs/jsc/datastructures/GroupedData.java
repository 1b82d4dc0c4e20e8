/*
 * Stand-in for the JSC statistics library's GroupedData (JSC is served by no registry): values
 * with the number of the group each one belongs to. Only what KruskalWallisTestJSC calls.
 */
package jsc.datastructures;

public class GroupedData {
    public final double[] values;
    public final int[] groups;

    /**
     * @param values The observations
     * @param groups The group of each observation
     */
    public GroupedData(double[] values, int[] groups) {
        this.values = values;
        this.groups = groups;
    }
}
