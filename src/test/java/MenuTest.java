/*
 * Drives the main menu on screen 15, whose cursor runs over entries 0 to 5 and wraps at both ends.
 * Entry 2 opens the sound setting (menuMode 2), 3 the credits (screen 35), 4 the help (screen 40),
 * and 5 ends the MIDlet; SOFT2 goes back from each.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends AtMainMenu {
    @Test
    public void menuWrapsAndOpensSoundCreditsAndHelp() throws Exception {
        phone.press(Phone.UP);
        assertEquals(5, phone.num("menuCursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("menuCursor"));

        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.num("menuMode"));
        phone.press(Phone.SOFT2);
        assertEquals(0, phone.num("menuMode"));

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(35, phone.num("screen"));
        phone.press(Phone.SOFT2);
        assertEquals(15, phone.num("screen"));

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(40, phone.num("screen"));
        phone.press(Phone.SOFT2);
        assertEquals(15, phone.num("screen"));
        assertEquals(0, phone.num("menuMode"));
    }

    @Test
    public void soundSettingTurnsTheMusicOffAndOn() throws Exception {
        // Entry 2, then DOWN and SOFT1, turns sound off; because the next FIRE starts a match,
        // leaving the setting must put the cursor on entry 0.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.SOFT1);
        assertEquals(0, phone.num("soundEnabled"));
        phone.press(Phone.FIRE);
        phone.await("match", () -> phone.num("screen") == 20);
        // In the Sound stub, 1 is SOUND_STOPPED and 0 is SOUND_PLAYING.
        assertEquals(1, musicState());

        // SOFT1 pauses, DOWN and FIRE open the pause menu's sound entry, UP and SOFT1 turn sound
        // on, and FIRE resumes.
        phone.press(Phone.SOFT1, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.SOFT1);
        assertEquals(1, phone.num("soundEnabled"));
        phone.press(Phone.FIRE);
        assertEquals(0, musicState());
    }

    private int musicState() throws Exception {
        Object[] sounds = (Object[]) phone.get("sounds");
        return ((Integer) sounds[0].getClass().getMethod("getState").invoke(sounds[0])).intValue();
    }

    @Test
    public void creditsScrollDownAndUp() throws Exception {
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(35, phone.num("screen"));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(28, phone.num("creditsScroll"));
        phone.press(Phone.UP);
        assertEquals(14, phone.num("creditsScroll"));
        // Forty DOWNs overrun the text, and the scroll stops at (lines - 7) * 14; with 20 credit
        // lines, for example, that is 182.
        for (int key = 0; key < 40; key++) {
            phone.press(Phone.DOWN);
        }
        assertEquals((((String[]) phone.get("creditText")).length - 7) * 14, phone.num("creditsScroll"));
    }

    @Test
    public void hidingTheCanvasShowsThePauseScreenUntilSoftKey2() throws Exception {
        phone.press(Phone.FIRE);
        phone.await("match", () -> phone.num("screen") == 20);
        Display display = Display.getDisplay(phone.midlet);
        // Showing another Displayable moves the game to pause screen 45, where it stays after the
        // canvas returns until SOFT2 resumes.
        display.setCurrent(new Form(""));
        phone.await("pause screen", () -> phone.num("screen") == 45);
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.canvas);
        phone.await("canvas", () -> display.getCurrent() == phone.canvas);
        phone.press(Phone.SOFT2);
        assertEquals(20, phone.num("screen"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.press(Phone.UP, Phone.FIRE);
        // Entry 5, reached by UP from the top, exits, and the emulator then drops the MIDlet's
        // context.
        phone.await("destroyed", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
    }
}
