/*
 * Concrete hit and miss counters used for the single all-types total in Statistics.
 */
package kd.bos.cache.bd.impl.statistics;

public class TotalStatisticsInfo extends StatisticsInfo {

}
