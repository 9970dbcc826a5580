/*
 * Snapshot filled by Statistics.getStatisticsInfo: lifetime totals, current totals summed over
 * types, and eleven top-N rankings. The rankings are created here and handed out through getters
 * so the builder fills them in place, while setters take the summed figures. toString renders
 * everything as a multi-line report, computing percentages and KB sizes as it goes.
 */
package kd.bos.cache.bd.impl.statistics;

/**
 * 统计结果
 */
public class StatisticsResult {

    /**
     * 总请求
     */
    private int totalRequest;
    /**
     * 总命中
     */
    private int totalHitCount;

    /**
     * 总类型数
     */
    private int typeCount;


    /**
     * 当前总记录数
     */
    private int curTotalRowCount;
    /**
     * 当前总字符长度
     */
    private long curTotalStrLength;

    /**
     * 当前总请求
     */
    private int curTotalRequest;

    /**
     * 当前总命中
     */
    private int curTotalHitCount;

    /**
     * Types with the most current rows.
     */
    private TopNStatistics rCountTopNStatistics = new TopNStatistics();

    /**
     * Types with the most current requests, counted as hits plus misses.
     */
    private TopNStatistics tRequestTopNStatistics = new TopNStatistics();

    /**
     * Types with the most current hits.
     */
    private TopNStatistics hitTopNStatistics = new TopNStatistics();

    /**
     * Highest current hit rate in whole percent, limited to types holding over 2% of lifetime
     * requests.
     */
    private TopNStatistics hitRateTopNStatistics = new TopNStatistics();

    /**
     * Highest current miss rate in whole percent, under the same 2% request threshold as the
     * hit-rate ranking.
     */
    private TopNStatistics missRateTopNStatistics = new TopNStatistics();

    /**
     * Largest current string length, in characters.
     */
    private TopNStatistics sLengthTopNStatistics = new TopNStatistics();

    /**
     * Same lengths converted to KB at 2 bytes per character; types under 1 KB are absent.
     */
    private TopNStatistics sSizeKBTopNStatistics = new TopNStatistics();

    /**
     * Types removed most often over their lifetime.
     */
    private TopNStatistics removedTypeCountStatistics = new TopNStatistics();

    /**
     * Types reduced most often over their lifetime.
     */
    private TopNStatistics reduceTypeCountStatistics = new TopNStatistics();

    /**
     * Types that lost the most rows to reductions.
     */
    private TopNStatistics reduceTypeRowsStatistics = new TopNStatistics();

    /**
     * Types that lost the most string length to reductions, in KB.
     */
    private TopNStatistics reduceTypeStrLengthStatistics = new TopNStatistics();

    public int getTotalRequest() {
        return totalRequest;
    }

    public void setTotalRequest(int totalRequest) {
        this.totalRequest = totalRequest;
    }

    public int getTotalHitCount() {
        return totalHitCount;
    }

    public void setTotalHitCount(int totalHitCount) {
        this.totalHitCount = totalHitCount;
    }

    public int getTypeCount() {
        return typeCount;
    }

    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }

    public int getCurTotalRowCount() {
        return curTotalRowCount;
    }

    public void setCurTotalRowCount(int curTotalRowCount) {
        this.curTotalRowCount = curTotalRowCount;
    }

    public long getCurTotalStrLength() {
        return curTotalStrLength;
    }

    public void setCurTotalStrLength(long curTotalStrLength) {
        this.curTotalStrLength = curTotalStrLength;
    }


    public int getCurTotalRequest() {
        return curTotalRequest;
    }

    public void setCurTotalRequest(int curTotalRequest) {
        this.curTotalRequest = curTotalRequest;
    }

    public int getCurTotalHitCount() {
        return curTotalHitCount;
    }

    public void setCurTotalHitCount(int curTotalHitCount) {
        this.curTotalHitCount = curTotalHitCount;
    }

    public TopNStatistics getrCountTopNStatistics() {
        return rCountTopNStatistics;
    }

    public TopNStatistics gettRequestTopNStatistics() {
        return tRequestTopNStatistics;
    }

    public TopNStatistics getHitRateTopNStatistics() {
        return hitRateTopNStatistics;
    }

    public TopNStatistics getHitTopNStatistics() {
        return hitTopNStatistics;
    }

    public TopNStatistics getMissRateTopNStatistics() {
        return missRateTopNStatistics;
    }

    public TopNStatistics getsLengthTopNStatistics() {
        return sLengthTopNStatistics;
    }

    public TopNStatistics getsSizeKBTopNStatistics() {
        return sSizeKBTopNStatistics;
    }

    public TopNStatistics getRemovedTypeCountStatistics() {
        return removedTypeCountStatistics;
    }

    public TopNStatistics getReduceTypeCountStatistics() {
        return reduceTypeCountStatistics;
    }

    public TopNStatistics getReduceTypeRowsStatistics() {
        return reduceTypeRowsStatistics;
    }

    public TopNStatistics getReduceTypeStrLengthStatistics() {
        return reduceTypeStrLengthStatistics;
    }


    @Override
    public String toString() {
        // Starts with a CRLF, and so does each section after it, so the report always begins on a
        // fresh line.
        StringBuilder sb = new StringBuilder("\r\n");
        // Hit rate is a truncated percentage: 37 hits of 40 requests gives 3700/40 = 92. Zero
        // requests print Nil, which is still followed by the % appended next.
        sb.append("total request:").append(totalRequest)
                .append(" hitCount:").append(totalHitCount)
                .append(",hitRate:").append(totalRequest == 0 ? "Nil" : (100L * totalHitCount / totalRequest));
        sb.append("%\r\n type count :").append(typeCount);
        // Current figures are sums over registered types; size uses 2 bytes per character, so 1536
        // chars show as 3KB.
        sb.append("\r\n current : \r\n")
                .append(" request:").append(curTotalRequest)
                .append(" hitCount:").append(curTotalHitCount)
                .append(",hitRate:").append(curTotalRequest == 0 ? "Nil" : (100L * curTotalHitCount / curTotalRequest))
                .append("%,rows:").append(curTotalRowCount)
                .append(",strLength:").append(curTotalStrLength)
                .append(",size:").append(curTotalStrLength * 2 / 1024)
                .append("KB");

        // Each ranking prints in descending order as a list such as [a=9, b=4], or [] when empty.
        sb.append("\r\n Type top Request :").append(tRequestTopNStatistics);
        sb.append("\r\n Type top Hit :").append(hitTopNStatistics);
        sb.append("\r\n Type top HitRate :").append(hitRateTopNStatistics);
        // The leading % closes the hit-rate list printed just before; the next line does the same
        // for the miss-rate list.
        sb.append("%\r\n Type top MissRate :").append(missRateTopNStatistics);
        sb.append("%\r\n Type top rows: ").append(rCountTopNStatistics);
        sb.append("\r\n Type top stringLength: ").append(sLengthTopNStatistics);
        sb.append("\r\n Type top size(KB): ").append(sSizeKBTopNStatistics);


        sb.append("\r\n Type top remove type count: ").append(removedTypeCountStatistics);
        sb.append("\r\n Type top reduce type count: ").append(reduceTypeCountStatistics);
        sb.append("\r\n Type top reduce type rows: ").append(reduceTypeRowsStatistics);
        sb.append("\r\n Type top reduce type size(KB): ").append(reduceTypeStrLengthStatistics);
        return sb.toString();
    }
}
