/*
 * The unit shown starts empty here until setShowUnit sets it.
 */
package kd.bos.capacity.limiter;

/**
 * Stand-in for the platform's capacity scene: what is measured and the threshold it may not pass.
 * The three flags of the platform are taken and not used.
 */
public class CapacityScene {

    final String name;
    final String description;
    final long threshold;
    String showUnit = "";

    public CapacityScene(String name, String description, long threshold,
                         boolean flag1, boolean flag2, boolean flag3) {
        this.name = name;
        this.description = description;
        this.threshold = threshold;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }
}
