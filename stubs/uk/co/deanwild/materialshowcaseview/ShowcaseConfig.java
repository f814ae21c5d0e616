/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.ShowcaseConfig (MaterialShowcaseView, only on
 * JitPack): the delay before each showcase of a sequence and the mask colour they share.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;
    private int maskColor = 0xDD000000;

    public long getDelay() { return delay; }

    public void setDelay(long delay) { this.delay = delay; }

    public int getMaskColor() { return maskColor; }

    public void setMaskColor(int maskColor) { this.maskColor = maskColor; }
}
