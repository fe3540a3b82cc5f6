// Stand-in for the host platform's sharding setting of a table: sharding fields and indexed fields.
package kd.bos.xdb.sharding.config;

import java.util.Set;

public interface ShardingConfig {
    boolean isEnabled();

    String[] getShardingFields();

    Options getOptions();

    /** The options of a sharding setting. */
    interface Options {
        Set<String> getIndexNameSet();
    }
}
