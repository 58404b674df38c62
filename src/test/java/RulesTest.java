/*
 * Calls the canvas's adjustChance and nextPlay through Phone.call after setting the score, stats,
 * play index and state by hand. The first test maps chance codes to variants by score, by one stat
 * or by the random number. The second checks that nextPlay looks at stamina first, then the
 * schedule's end, then the score after the second half.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest extends AtMainMenu {
    /**
     * goalCounts holds our goals, then theirs; the chance is boxed as a Byte so that the
     * reflective call matches the byte parameter.
     */
    private int adjust(int chance, int ours, int theirs) throws Exception {
        phone.set("goalCounts", new byte[]{(byte) ours, (byte) theirs});
        return ((Byte) phone.call("adjustChance", Byte.valueOf((byte) chance))).intValue();
    }

    /**
     * Default save stats with one changed, at 0-0.
     */
    private int adjustWithStat(int chance, int stat, int value) throws Exception {
        byte[] stats = {30, 30, 50, 100, 50, 30, 50};
        stats[stat] = (byte) value;
        phone.set("playerStats", stats);
        return adjust(chance, 0, 0);
    }

    @Test
    public void adjustChancePicksTheVariantFromScoreStatsOrChance() throws Exception {
        assertEquals(2, adjust(0, 1, 1));
        assertEquals(16, adjust(5, 0, 1));
        assertEquals(6, adjust(2, 2, 1));
        // 49 and 50 for stat 6, and 39 and 40 for stat 5, sit on either side of a boundary.
        assertEquals(11, adjustWithStat(3, 6, 49));
        assertEquals(10, adjustWithStat(3, 6, 50));
        assertEquals(9, adjustWithStat(3, 6, 80));
        assertEquals(20, adjustWithStat(6, 5, 39));
        assertEquals(19, adjustWithStat(6, 5, 40));
        assertEquals(18, adjustWithStat(6, 5, 60));
        phone.fixRandom(2);
        assertEquals(14, adjust(4, 0, 0));
    }

    @Test
    public void nextPlayChecksStaminaThenTheEndThenTheScoreAfterTheSecondHalf() throws Exception {
        phone.continueSave(0, new byte[]{30, 30, 50, 100, 50, 30, 50});
        phone.select(3);
        phone.await("team 1's match", () -> phone.num("subState") == 0);
        int end = phone.num("secondHalfEnd");

        // Behind by more than team 1's threshold: only a play after the second half ends the match.
        phone.set("goalCounts", new byte[]{0, 5});
        // From end - 1, a deficit of 5 is not checked; from end, 0-1 plays on and 0-2 loses, so
        // team 1 tolerates a deficit of 1.
        phone.set("playIndex", Byte.valueOf((byte) (end - 1)));
        phone.call("nextPlay");
        assertEquals(end, phone.num("playIndex"));
        phone.set("goalCounts", new byte[]{0, 1});
        phone.call("nextPlay");
        assertEquals(end + 1, phone.num("playIndex"));
        assertEquals(0, phone.num("subState"));
        phone.set("goalCounts", new byte[]{0, 2});
        phone.set("playIndex", Byte.valueOf((byte) end));
        phone.call("nextPlay");
        assertEquals(3, phone.num("subState"));
        assertEquals(1, phone.num("resultReason"));

        // Stamina runs out below 1, even on the last play; with 1 left the match ends normally.
        phone.set("subState", Byte.valueOf((byte) 0));
        byte[] stats = phone.bytes("playerStats");
        stats[3] = 1;
        phone.set("playerStats", stats);
        // With playIndex on the last scheduled play, stamina 1 still ends the match normally.
        phone.set("playIndex", Byte.valueOf((byte) (((byte[][]) phone.get("playSchedule"))[0].length - 1)));
        phone.call("nextPlay");
        assertEquals(1, phone.num("subState"));
        stats[3] = 0;
        phone.set("subState", Byte.valueOf((byte) 0));
        phone.call("nextPlay");
        assertEquals(3, phone.num("subState"));
        assertEquals(0, phone.num("resultReason"));
    }
}
