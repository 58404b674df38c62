/*
 * Gives each subclass test a fresh phone, brought to the main menu by Phone.atMainMenu beforehand
 * and closed afterwards.
 */
import org.junit.After;
import org.junit.Before;

/**
 * Tests that each start on the main menu of a newly launched game.
 */
public abstract class AtMainMenu {
    protected Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }
}
