/*
 * Serves as the MIDlet entry point: it publishes itself statically, builds the AppController, and
 * forwards platform start and pause calls to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	public static CMIDlet midlet;
    public static AppController appController = null;
	
	public CMIDlet()
	{
		CMIDlet.midlet=this;
		appController = new AppController();
	}

	public void startApp()
	{
		appController.resumeGame();
	}

	public void pauseApp()
	{
		AppController.pauseGame();
	}

	public void destroyApp(boolean unconditional)
	{
		// Clears the shown screen before signalling destruction.
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
        appController = null;
	}
}
