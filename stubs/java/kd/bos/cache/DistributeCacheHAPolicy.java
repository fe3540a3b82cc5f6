// Stand-in for the host platform's distributed-cache availability settings, which the H2-backed cache
// has no use for.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean autoFailover, boolean reboundable) {
    }
}
