/*
 * Keeps the N types with the largest positive values, three by default, in a min-heap whose root
 * is the smallest kept value. Each process call needs one comparison and at most one removal and
 * insertion. Readers get a copy sorted in descending order, and the heap itself is left untouched.
 */
package kd.bos.cache.bd.impl.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class TopNStatistics {
    private final int topN;
    private final PriorityQueue<TypeScore> minHeap;


    public TopNStatistics() {
        this(3);
    }

    public TopNStatistics(int topN) {
        this.topN = topN;
        this.minHeap = new PriorityQueue<>(Comparator.comparingLong(TypeScore::getValue));
    }

    public void process(String type, long value) {
        // Zero and negative values are never ranked, so a list can hold fewer than N entries.
        if (value <= 0) {
            return;
        }
        TypeScore score = new TypeScore(type, value);
        if (minHeap.size() < topN) {
            minHeap.offer(score);
        } else if (score.getValue() > minHeap.peek().getValue()) {
            minHeap.poll();
            minHeap.offer(score);
        }
    }

    @Override
    public String toString() {
        List<TypeScore> sortedList = new ArrayList<>(minHeap);
        sortedList.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return sortedList.toString();
    }

    public List<String> getTopNTypes() {
        List<TypeScore> sortedList = new ArrayList<>(minHeap);
        sortedList.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> rt = new ArrayList<>(sortedList.size());
        sortedList.forEach(t -> rt.add(t.type));
        return rt;
    }


    private static class TypeScore {
        String type;
        long value;

        TypeScore(String type, long score) {
            this.value = score;
            this.type = type;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + "=" + value;
        }
    }
}
