/*
 * Checks the launch trial end to end in the emulator. One test follows a first launch through
 * screens 5 and 10 to the main menu, 15. The other restarts the MIDlet until the stored count
 * reaches MasUrl.MAS_EXPIRATION_LAUNCHES, then checks the alert's text and that its exit command
 * destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.brabetix.billing.midp.MasUrl;

public class LaunchTest {

    @Test
    public void firstLaunchPassesTheTrialAndReachesTheMainMenu() throws Exception {
        Phone phone = Phone.launch("--appclassloader", "system");
        phone.await("title", () -> phone.num("screen") == 5);
        phone.await("logo", () -> phone.num("screen") == 10);
        phone.press(Phone.SOFT1);
        phone.await("main menu", () -> phone.num("screen") == 15);
        assertEquals(0, phone.num("menuMode"));
        phone.close();
    }

    // Each launch loads the classes anew, as a phone does; the emulator keeps the record stores.
    @Test
    public void launchAfterTheAllowedOnesShowsTheExpiryAndExits() throws Exception {
        Phone first = Phone.launch();
        first.await("logo", () -> first.num("screen") == 10);
        // initMIDlet(true) restarts the MIDlet, and the record store survives each restart, so the
        // count climbs with every one.
        for (int launch = 0; launch < MasUrl.MAS_EXPIRATION_LAUNCHES; launch++) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Phone expired = new Phone(MIDletBridge.getCurrentMIDlet());

        expired.await("alert", () -> Display.getDisplay(expired.midlet).getCurrent() instanceof Alert);
        Alert alert = (Alert) Display.getDisplay(expired.midlet).getCurrent();
        assertEquals(MasUrl.DISPLAY_MESSAGE, alert.getString());
        Thread.sleep(2000);
        // The alert hides the canvas, which moves the game to screen 45, the pause screen that
        // MenuTest reaches by showing a Form; the sleep gives it time.
        assertEquals(45, expired.num("screen"));

        // getCommands is not public, so it is reached by reflection; element 0 is Exit, the
        // alert's only command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command exit = (Command) ((Vector) commands.invoke(alert)).elementAt(0);
        MIDletBridge.getMIDletAccess(expired.midlet).getDisplayAccess().commandAction(exit, alert);
        assertNull(MIDletBridge.getMIDletContext(expired.midlet));
    }
}
