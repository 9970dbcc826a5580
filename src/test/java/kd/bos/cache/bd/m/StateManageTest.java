/*
 * Checks StateManage, which counts key changes per type and per period, and per bucket for
 * sub-types, and says when a batch would pass the limit. It also checks HashUtils.fnv1a64Hash
 * against fixed values.
 */
package kd.bos.cache.bd.m;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StateManageTest {

    private static final String[] EIGHT_KEYS = {"1", "2", "3", "4", "5", "6", "7", "8"};

    /**
     * Asks isOverLoad before each batch of 8 and counts the batch only when it is not over. The
     * counts run 0, 8, 16; the next batch would make 24, over 20, so the last two answers are
     * true.
     */
    private static boolean[] removeFourTimes(StateManage stateManage, String type) {
        boolean[] overLoads = new boolean[4];
        for (int i = 0; i < overLoads.length; i++) {
            overLoads[i] = stateManage.isOverLoad(type, EIGHT_KEYS.length);
            if (!overLoads[i]) {
                stateManage.setModifyTime(type, EIGHT_KEYS);
            }
        }
        return overLoads;
    }

    @Test
    void keyChangesTurnIntoWholeTypeMarksPerTypeAndPerBucket() {
        StateManage stateManage = StateManage.instance();
        // 20 changes a type and period at most: the third batch of 8 is over.
        boolean[] expected = {false, false, true, true};
        assertArrayEquals(expected, removeFourTimes(stateManage, "bd_plain"));
        assertArrayEquals(expected, removeFourTimes(stateManage, "bd_sub[1]"));

        // bd_sub[1..3] share the bucket bd_sub, 50 changes at most: 48 counted, 8 more are over.
        removeFourTimes(stateManage, "bd_sub[2]");
        removeFourTimes(stateManage, "bd_sub[3]");
        assertTrue(stateManage.isOverLoad("bd_sub[4]", 8));
        // bd_other[4] falls in another bucket, so its count starts at zero.
        assertFalse(stateManage.isOverLoad("bd_other[4]", 8));
    }

    @Test
    void fnv1a64MatchesKnownValues() {
        // null gives 0, while the empty string gives the hash's starting value, so the two differ.
        assertEquals(0L, HashUtils.fnv1a64Hash(null));
        assertEquals(0xcbf29ce484222325L, HashUtils.fnv1a64Hash(""));
        assertEquals(0xaf63dc4c8601ec8cL, HashUtils.fnv1a64Hash("a"));
        assertEquals(0x85944171f73967e8L, HashUtils.fnv1a64Hash("foobar"));
        // bytes of UTF-8 above 0x7f count as unsigned
        assertEquals(0x36bd6076ea555163L, HashUtils.fnv1a64Hash("基础资料"));
    }
}
