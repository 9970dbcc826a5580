/*
 * Periodic task that keeps the summed value length of all entries in the local Ehcache under a
 * configured limit. Each run walks the cache and adds up the ValueHolder lengths. When the sum is
 * over the limit, it first asks every holder, longest first, to drop entries that have not been
 * used for a while. It then halves holders, from the longest down, until the sum falls below 66%
 * of the limit. The running total is adjusted by the amounts the holders report as freed and is
 * not measured again. reduceHalfSize runs the same two passes with no limit check, against the
 * size measured when it starts.
 */
package kd.bos.cache.bd.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.impl.statistics.Statistics;
import kd.bos.cache.bd.m.t.CacheBackendTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.ehcache.Cache;

/**
 * 如果开启本地缓存，需要一个计算缓存长度的，超过一定值， 需要清理掉长度较长的
 */
public class CacheSizeCheckTask implements CacheBackendTask {

    private Cache<String, ValueHolder> cache;
    /**
     * Set when the task object is created; the periodic log reports the time elapsed since then.
     */
    private long startAt = System.currentTimeMillis();

    private static Log log = LogFactory.getLog(CacheSizeCheckTask.class);

    public CacheSizeCheckTask(Cache<String, ValueHolder> cache){
        this.cache = cache;
    }

    @Override
    public void call(long periodNumber) {
        try {
            List<ValueHolder> ls = new ArrayList<>(2);
            AtomicLong totalSize = new AtomicLong(0);
            // AtomicLong serves as a mutable total that the lambda can update.
            this.cache.forEach(v -> {
                ls.add(v.getValue());
                totalSize.addAndGet(v.getValue().getValueLength());
            });
            //开始回收空间，两个算法
            //1、回收最大的后，剩下未达到的，进行比例回收
            //2、针对长度大的MapHolder，进行清理，清理掉 是否使用后已经很久没用的数据，

            long configMaxSize = Configs.getLocalCacheMaxStringTotalLength();
            //如果超过范围
            if (totalSize.get() > configMaxSize) {
                //先对使用一段时间尚未使用的进行清理
                log.info(Configs.LOG_KEY_WORDS + "before callback reduce " + Statistics.getStatisticsInfo().toString());
                // Sorted in descending order of length so the largest holders are trimmed first in
                // both passes.
                Collections.sort(ls, (o1, o2) -> Long.compare(o2.getValueLength(), o1.getValueLength()));
                for(ValueHolder value : ls ){
                    //对使用了一定时间没有使用到的台账进行删除，减少体积
                    totalSize.addAndGet(-1 * value.reduceNotUsed());
                }

                log.info(Configs.LOG_KEY_WORDS + "after callback reduceNotUsed " + Statistics.getStatisticsInfo().toString());
                // 仍超过上限的2/3时，按长度从大到小逐个减半，直到低于该阈值
                long threshold = (long)(configMaxSize * 0.66);
                // With the default limit of 104,857,600, this threshold is 69,206,016.
                if(totalSize.get() > threshold) {
                    for (ValueHolder value : ls) {
                        long total = totalSize.addAndGet(-1 * value.reduceHalfSize());
                        // The holder that takes the total below the threshold has already been
                        // halved before the loop stops.
                        if (total < threshold) {
                            break;
                        }
                    }
                    log.info(Configs.LOG_KEY_WORDS + "after callback reduceHalfSize " + Statistics.getStatisticsInfo().toString());
                }
            }

            // Statistics are logged on every 50th period, counted by the number the caller passes
            // in.
            if(periodNumber % 50 == 0){
                log.info(Configs.LOG_KEY_WORDS + "cost:" + (System.currentTimeMillis() - this.startAt) + "," + Statistics.getStatisticsInfo());
            }
        }catch(Exception e){
            // Exceptions are logged and swallowed, so a failed run does not reach the caller of
            // call.
            log.error(Configs.LOG_KEY_WORDS + "CacheSizeCheckTask ", e);
        }
    }

    public void reduceHalfSize() {
        List<ValueHolder> ls = new ArrayList<>(2);
        AtomicLong totalSize = new AtomicLong(0);
        this.cache.forEach(v -> {
            ls.add(v.getValue());
            totalSize.addAndGet(v.getValue().getValueLength());
        });
        long initialSize = totalSize.get();

        Collections.sort(ls, (o1, o2) -> Long.compare(o2.getValueLength(), o1.getValueLength()));
        for(ValueHolder value : ls ){
            //对使用了一定时间没有使用到的台账进行删除，减少体积
            totalSize.addAndGet(-1 * value.reduceNotUsed());
        }

        for(ValueHolder value : ls ){
            //按长度从大到小逐个减半，直到低于初始大小的2/3
            long total = totalSize.addAndGet(-1 * value.reduceHalfSize());
            // Example: starting at 90,000,000, the loop stops once the total drops below
            // 59,400,000. Unlike call, the limit here comes from the initial size and not from the
            // configured maximum.
            if(total < (initialSize * 0.66)){
                break;
            }
        }
    }

    @Override
    public String getName() {
        return CacheSizeCheckTask.class.getName();
    }
}
