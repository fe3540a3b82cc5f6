// Stand-in for the host platform's distributed-cache availability settings; the H2-backed cache keeps
// them only.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean autoFailover;
    private final boolean reboundable;

    public DistributeCacheHAPolicy(boolean autoFailover, boolean reboundable) {
        this.autoFailover = autoFailover;
        this.reboundable = reboundable;
    }

    public boolean isAutoFailover() {
        return autoFailover;
    }

    public boolean isReboundable() {
        return reboundable;
    }
}
