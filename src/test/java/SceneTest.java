/*
 * Starts each of the game's 18 scenes through setScene, with side, kickResult and bonusAction set
 * first. It then waits for actionDone, with playType showing the scene the chain should end on.
 * One launch serves every scene: the phone is opened in the test and closed at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {
    private Phone phone;

    // Starts a scene as setScene does in the game and waits for it, and the scenes it hands on to, to end.
    private void play(int scene, boolean side, int flag, int bonus, int last) throws Exception {
        phone.set("playerSide", Boolean.valueOf(side));
        phone.set("kickResult", Byte.valueOf((byte) flag));
        phone.set("bonusAction", Byte.valueOf((byte) bonus));
        phone.call("setScene", Byte.valueOf((byte) scene));
        final int start = phone.num("frameCounter");
        String what = "scene " + scene + " side " + side + " flag " + flag + " bonus " + bonus;
        // Waiting two frames past the start keeps the previous scene's done flag from counting as
        // this one's end.
        phone.await(what, () -> phone.num("frameCounter") > start + 1 && ended(last));
        // A hand-on sets the next playType a moment before it clears actionDone: look again a frame later.
        final int seen = phone.num("frameCounter");
        phone.await(what, () -> phone.num("frameCounter") > seen + 1 && ended(last));
        // A scene, with all its hand-ons, must finish within 100 frames.
        assertTrue(what, phone.num("frameCounter") - start < 100);
    }

    private boolean ended(int last) {
        return phone.num("actionDone") == 1 && phone.num("playType") == last;
    }

    @Test
    public void everySceneRunsToItsEnd() throws Exception {
        phone = Phone.atMainMenu();
        phone.continueSave(0, new byte[]{30, 30, 50, 100, 50, 30, 50});
        for (int side = 0; side < 2; side++) {
            boolean own = side == 1;
            for (int scene = 1; scene <= 18; scene++) {
                if (scene == 4) {
                    phone.call("setScene", Byte.valueOf((byte) 2));
                }
                // Scenes 7, 10, 11 and 15 hand on by side, kickResult or bonusAction, and are
                // checked below.
                if (scene != 7 && scene != 10 && scene != 11 && scene != 15) {
                    play(scene, own, 0, 0, scene);
                }
            }
        }
        // On the other side, scene 7 ends in 17, 12 or 13 for kickResult 0, 1 or 2.
        play(7, true, 0, 0, 7);
        play(7, false, 0, 0, 17);
        play(7, false, 1, 0, 12);
        play(7, false, 2, 0, 13);
        play(10, true, 0, 0, 10);
        play(10, true, 0, 8, 8);
        play(10, true, 0, 9, 9);
        play(11, true, 1, 0, 12);
        play(11, false, 2, 0, 13);
        play(15, false, 0, 0, 15);
        byte[] goals = phone.bytes("goalCounts");
        play(15, true, 0, 0, 12);
        assertEquals(goals[0] + 1, phone.bytes("goalCounts")[0]);
        phone.close();
    }
}
