/*
 * Bundles one type's cached map with a sequence number drawn from the distributed counter and the
 * Statistics created for that type and sequence. The same Statistics goes to the map holder, so
 * both report to one record. Size and eviction calls pass through to the holder.
 */
package kd.bos.cache.bd.impl;

import java.io.Serializable;
import java.util.Map;

import kd.bos.cache.bd.impl.statistics.Statistics;

public class ValueHolder implements Serializable {
    // createAt is sequence
    private long createAt;
    private MapHolder value;

    private Statistics statistics;

    private String type;

    public ValueHolder (String type, Map<String, String> value) {
        this.type = type;
        // The order matters: the sequence feeds Statistics.create, and the Statistics object is
        // needed by MapHolder.create.
        this.createAt = SequenceIdUtils.gen();
        this.statistics = Statistics.create(type,createAt);
        this.value = MapHolder.create(value, statistics);
    }

    public long getCreateAt() {
        return createAt;
    }

    public MapHolder getValue() {
        return value;
    }

    public long getValueLength() {
        return value.totalLength();
    }

    public long reduceHalfSize() {
        return value.reduceHalfLength();
    }

    public long reduceNotUsed() {
        return value.reduceNotUsed();
    }

    public Statistics getStatistics() {
        return statistics;
    }
}
