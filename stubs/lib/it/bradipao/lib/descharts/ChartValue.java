// Stand-in for desCharts (it.bradipao.lib.descharts, no Maven artifact): one labelled point of a series.
package it.bradipao.lib.descharts;

public class ChartValue {
    public String sX;
    public float y;

    public ChartValue(String label, float y) {
        this.sX = label;
        this.y = y;
    }
}
