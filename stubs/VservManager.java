// Stand-in for the ad SDK: it shows no ad. Both placements are queued on the MIDP event queue, so they
// run after the call in progress returns, as a shown ad would.
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class VservManager
{
	public static boolean startMainApp;
	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		Display.getDisplay(midlet).callSerially(new Runnable()
		{
			public void run()
			{
				startMainApp = true;
				try
				{
					// startApp is protected in MIDlet, and resumeRequest does nothing in the host.
					Method startApp = MIDlet.class.getDeclaredMethod("startApp", new Class[0]);
					startApp.setAccessible(true);
					startApp.invoke(midlet, new Object[0]);
				}
				catch(Exception exception)
				{
					throw new RuntimeException(exception.toString());
				}
			}
		});
	}

	public void showAtEnd()
	{
		Display.getDisplay(midlet).callSerially(new Runnable()
		{
			public void run()
			{
				midlet.notifyDestroyed();
			}
		});
	}
}
