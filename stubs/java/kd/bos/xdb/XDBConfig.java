// Stand-in for the host platform's sharding settings: no table is sharded here, so the provider knows none.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;

public class XDBConfig {

    /** Sharding settings by table. */
    public interface ShardingConfigProvider {
        ShardingConfig getConfig(String tableName);
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return tableName -> null;
    }
}
