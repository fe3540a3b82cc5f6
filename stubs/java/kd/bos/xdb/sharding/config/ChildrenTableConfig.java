// Stand-in for the host platform's sharding setting of a child table, which follows its parent's.
package kd.bos.xdb.sharding.config;

public interface ChildrenTableConfig extends ShardingConfig {
    ShardingConfig getParent();
}
