import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application's main class
 */
public final class Game extends MIDlet {

    private WorldCupCanvas mainScreen = new WorldCupCanvas(this);
    
/**
 * Application constructor
 */    
    public Game() {
            // This runs in the constructor, before startApp's trial check.
            Display.getDisplay(this).setCurrent(mainScreen);
            mainScreen.startGameThread();
    }
	
/**
 * MIDlet start/resume method 
 * invocation of mas_startApp should go here
 */
  private static boolean isMasTrialStarted=false;
    /**
     * The static flag limits the launch check to one pass per loaded class, so a resume after
     * pauseApp skips it. On expiry startApp returns early, leaving the flag false so the next
     * start checks again.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
                if (TrialOnLaunches.expirationOnLaunches(this)) {
                    return;
                }
                isMasTrialStarted=true;
                TrialOnLaunches.setIsCheckedExpiration();
        }// end of if
        mas_startApp();
    }    

    /**
     * Called after the trial check on start; left empty
     */
    public void mas_startApp() {
    }
      

    /**
     * MIDlet Destroy 
     */
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * MIDlet pause method 
     */    
    public void pauseApp() {
		
    }

}
