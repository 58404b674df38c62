/*
 * Plays matches from the main menu and checks the canvas's state fields. Most tests write a save
 * with continueSave to pick the team and stats, and fix the random numbers with fixRandom so the
 * outcomes repeat. They then drive the match with playMatch. subState 0 is a match in play, 1 the
 * training menu, 2 the moving ball and 3 a lost match's result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest extends AtMainMenu {
    /**
     * Stats in save order; index 3 is the stamina a match drains.
     */
    private static final byte[] STATS = {30, 30, 50, 100, 50, 30, 50};

    /**
     * Entry 3 of the training menu starts the next team's match.
     */
    private void nextMatch() throws Exception {
        phone.select(3);
        phone.await("next match", () -> phone.num("subState") == 0);
    }

    /**
     * SOFT1 opens the pause menu, whose fourth entry leaves for the main menu.
     */
    private void toMainMenu() throws Exception {
        phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(15, phone.num("screen"));
        assertEquals(0, phone.num("menuMode"));
    }

    // Stops the ball on the marker of the training entry at the cursor; the marker is set to 50.
    private void train() throws Exception {
        phone.fixRandom(49);
        phone.press(Phone.FIRE);
        phone.await("ball", () -> phone.num("subState") == 2);
        // FIRE goes in only once ballX reaches aimX; if the ball still moves after that, it is
        // stopped again.
        while (phone.num("ballMoving") == 1) {
            phone.await("ball on the marker", () -> phone.num("ballX") == phone.num("aimX"));
            phone.press(Phone.FIRE);
        }
        phone.await("training menu", () -> phone.num("subState") == 1);
    }

    // The result screen of a lost match, its text paged through.
    private void readResult(int result) throws Exception {
        assertEquals(3, phone.num("subState"));
        // resultReason 0 means stamina ran out, and 1 means the score was under the team's
        // threshold.
        assertEquals(result, phone.num("resultReason"));
        while (phone.num("showText") == 1) {
            phone.press(Phone.FIRE);
        }
    }

    @Test
    public void newGamePlaysTeam0ToTheTrainingMenu() throws Exception {
        phone.fixRandom(1);
        phone.press(Phone.FIRE);
        phone.await("match", () -> phone.num("screen") == 20);
        assertEquals(0, phone.num("teamIndex"));
        phone.playMatch(0);
        assertEquals(1, phone.num("subState"));
        // Being past secondHalfEnd shows that the match ran its full length.
        assertTrue(phone.num("playIndex") > phone.num("secondHalfEnd"));
        assertEquals(1, phone.bytes("goalCounts")[0]);
        assertTrue(phone.bytes("playerStats")[3] < 100);
    }

    @Test
    public void trainingRaisesTheStoppedStatToItsCap() throws Exception {
        // Stat 0 starts at 56 and stops at the cap of 60, while stat 1, from 30, gains 8 to 38;
        // the cursor moves on by itself.
        phone.continueSave(0, new byte[]{56, 30, 50, 100, 50, 30, 50});
        train();
        assertEquals(60, phone.bytes("playerStats")[0]);
        assertEquals(1, phone.num("menuCursor"));
        train();
        assertEquals(38, phone.bytes("playerStats")[1]);
    }

    @Test
    public void saveThenContinueRestoresTeamAndStats() throws Exception {
        phone.continueSave(2, STATS);
        train();
        byte[] trained = phone.bytes("playerStats");
        // These choices save the trained game and start a new one; the continue below proves that
        // the save kept team 2 and the trained stats.
        phone.select(2);
        phone.select(4);
        phone.select(3);
        phone.select(0);
        phone.await("new game", () -> phone.num("screen") == 20 && phone.num("teamIndex") == 0);
        toMainMenu();
        // DOWN and FIRE take main-menu entry 1, Continue.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("training menu", () -> phone.num("screen") == 20 && phone.num("subState") == 1);
        assertEquals(2, phone.num("teamIndex"));
        assertArrayEquals(trained, phone.bytes("playerStats"));
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("match", () -> phone.num("screen") == 20);
        assertEquals(0, phone.num("subState"));
        assertEquals(0, phone.num("teamIndex"));
    }

    @Test
    public void nextMatchPlaysTheNextTeamAndTheLastEndsInTheMainMenu() throws Exception {
        // Team 7 is the last, so ending its match leads to the main menu instead of the training
        // menu.
        phone.continueSave(6, new byte[]{60, 60, 50, 100, 50, 30, 50});
        phone.fixRandom(1);
        nextMatch();
        assertEquals(7, phone.num("teamIndex"));
        phone.playMatch(0);
        assertEquals(15, phone.num("screen"));
        assertEquals(0, phone.num("menuMode"));
    }

    @Test
    public void staminaRunOutLosesAndSoftKey1ReplaysFromTheSavedStats() throws Exception {
        phone.continueSave(0, STATS);
        // With random at 99 and choice 2 taken at every list, stamina runs out before the end.
        phone.fixRandom(99);
        nextMatch();
        byte[] before = phone.bytes("playerStats");
        phone.playMatch(2);
        readResult(0);
        // SOFT1 replays: it returns to team 0's training menu with the stats from before the
        // match.
        phone.press(Phone.SOFT1);
        assertEquals(1, phone.num("subState"));
        assertEquals(0, phone.num("teamIndex"));
        assertArrayEquals(before, phone.bytes("playerStats"));
    }

    @Test
    public void scoreUnderTheThresholdLosesAndSoftKey2GoesToTheMainMenu() throws Exception {
        phone.continueSave(4, STATS);
        phone.fixRandom(99);
        nextMatch();
        phone.playMatch(0);
        readResult(1);
        phone.press(Phone.SOFT2);
        assertEquals(15, phone.num("screen"));
        assertEquals(0, phone.num("menuMode"));
    }

    @Test
    public void pauseMenuContinuesTheSamePlayOrLeavesTheMatch() throws Exception {
        phone.press(Phone.FIRE);
        phone.await("match", () -> phone.num("screen") == 20);
        // The two FIREs move play on, so the playIndex and phaseIndex recorded here are mid-match
        // values.
        phone.press(Phone.FIRE, Phone.FIRE);
        int play = phone.num("playIndex");
        int phase = phone.num("phaseIndex");
        phone.press(Phone.SOFT1);
        assertEquals(15, phone.num("screen"));
        assertEquals(1, phone.num("menuMode"));
        phone.press(Phone.FIRE);
        assertEquals(20, phone.num("screen"));
        assertEquals(play, phone.num("playIndex"));
        assertEquals(phase, phone.num("phaseIndex"));
        toMainMenu();
    }
}
