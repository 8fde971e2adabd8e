/*
 * Runs a MIDlet that first hands control to VservManager for a start ad and, once
 * VservManager.startMainApp is set, opens the "Bookmark" record store, loads or creates a
 * per-install user ID, and asks the platform to open a URL carrying launch statistics. Values
 * persist across runs in fixed record IDs, so the order of the addRecord calls on a first run
 * decides which ID each value lands in. Every exit path goes through closeApp or the launchBrowser
 * catch, which close the store and hand off to VservManager.showAtEnd. The static flags stop the
 * start and end ad flows from running twice.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class iStore extends MIDlet implements CommandListener
{
	private static final String VERSION = "1.4";
	private RecordStore recordStore;
	private String url;
	private String userID;
	/**
	 * Set on the first startMainApp call, so any later call closes the app instead of opening the
	 * store again.
	 */
	private boolean started;
	private Command open;
	private Command exit;
	/**
	 * Shared by the start and end ad flows; each flow replaces it with a new table before building
	 * its VservManager.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet ;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;

    public iStore()
    {
        constructorMainApp();
    }

    public void startMainApp()
    {
        if(!started)
        {
            started = true;
            try
            {
                // If opening fails, recordStore stays null and every later record call throws into
                // its catch, so reads fall back to defaults.
                recordStore = RecordStore.openRecordStore("Bookmark", true);
            }
            catch(Exception exception) { }
            // Must run before launchBrowser, because the URL needs userID and the first-launch
            // flag. On a first run it also creates records 1 to 3, so the launch count can then
            // take record 4.
            readUserID();
            launchBrowser();
            Form form = new Form("Bookmark");
            form.addCommand(open);
            form.addCommand(exit);
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);
        } 
        else
        {
            closeApp();
        }
    }

    public void pauseMainApp() { }

    /**
     * recordStore may be null here; the resulting exception is swallowed.
     */
    public void destroyApp(boolean unconditional)
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    public void closeApp()
    {
        // Deleting record 1 makes isFirstLaunch return false on later runs. MIDP does not reuse
        // deleted record IDs, so the launch count stays at ID 4.
        if(isFirstLaunch())
            deleteFirstLaunchStore();
        vservMidlet = this;
		
		// closeApp can be reached several times, for example from launchBrowser and then again
		// from commandAction, but only the first call shows the end ad.
		if(isEndInstanceRunning) 
			return;
		
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure","false");
		configHashTable.put("zoneId","YOUR_ZONE_ID");
		configHashTable.put("viewMandatory","true");
		configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");	
		configHashTable.put("staticAdPosition","0");
		configHashTable.put("staticAdTemplate","staticAd_end.txt");
		configHashTable.put("showAds","true");
		
		// The store is closed before the end ad takes over.
		destroyApp(true);
		VservManager vservManagerInstance = new VservManager(vservMidlet,configHashTable);
		vservManagerInstance.showAtEnd();
    }

    public void launchBrowser()
    {
	// The count is saved before the request is made, and the catch below rolls it back if any step
	// throws.
	int launchCount = getLaunchCount();
	launchCount++;
        try
        {
	    storeLaunchCount(launchCount);
            String adcID = getAppProperty("GetJarCampaignID");
	    if (adcID == null)
		adcID="0";
            // timeFromInstall is the current time in seconds minus the stored install seconds. For
            // example, an install at 1000 and a current time of 1600 give 600. If record 2 is
            // missing, getInstallTime returns 0 and the full current seconds are sent.
            String urlBuilt = url+"&firstRun="+(isFirstLaunch() ? "1":"0")+"&userID="+userID+"&timeFromInstall="+(System.currentTimeMillis()/1000 - getInstallTime())+"&launchCount="+launchCount+"&version="+VERSION+"&platform="+1+"&adcID="+adcID;
            // A true result means the MIDlet must exit before the platform can handle the request,
            // so the app closes at once.
            if(platformRequest(urlBuilt))
            {  
                closeApp();
                return;
            }
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception exception1) { }
            // If the platform property is null, this line throws into the catch below, which also
            // undoes the launch count.
            String platform = System.getProperty("microedition.platform").toLowerCase();
            if(platform.indexOf("nokia") != -1 || platform.indexOf("sonyericsson") != -1 || platform.indexOf("rim") != -1)
                closeApp();
        }
        catch(Exception e) 
	{
		// Restores the count saved before the failed attempt. The end ad is then shown without
		// closing the store first.
		storeLaunchCount(launchCount-1);
        	vservMidlet = this;
		if(isEndInstanceRunning) 
			return;
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure","false");
		configHashTable.put("zoneId","YOUR_ZONE_ID");
		configHashTable.put("viewMandatory","true");
		configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");	
		configHashTable.put("staticAdPosition","0");
		configHashTable.put("staticAdTemplate","staticAd_end.txt");
		configHashTable.put("showAds","true");
		VservManager vservManagerInstance = new VservManager(vservMidlet,configHashTable);
		vservManagerInstance.showAtEnd();
	}
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == open)
        {
            launchBrowser();
            // The isEndInstanceRunning guard keeps a second closeApp from showing the ad again
            // when launchBrowser has already closed the app.
            closeApp();
        } 
        else
        if(command == exit)
            closeApp();
    }

    // Records: 1 first-launch flag, 2 install time, 3 user ID, 4 launch count
    private void readUserID()
    {
        try
        {
            // Record 3 is absent on a first run, which sends control to the catch that creates
            // records 1, 2 and 3 in that order.
            byte record[] = recordStore.getRecord(3);
            userID = new String(record, 0, record.length);
        }
        catch(Exception exception)
        {
            storeFirstLaunch();
            storeInstallTime();
            try
            {
                userID = generateUserID();
                byte bytes[] = userID.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            catch(Exception exception1) { }
        }
    }

    private String generateUserID()
    {
        long seconds = System.currentTimeMillis() / 1000L;
        Random random = new Random(System.currentTimeMillis());
        // The ID is the current seconds followed by a non-negative random int. For example,
        // seconds 1700 and random 42 give "170042".
        return String.valueOf(seconds) + String.valueOf(Math.abs(random.nextInt()));
    }

    private void storeFirstLaunch()
    {
        try
        {
            byte bytes[] = "1".getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
    }

    private boolean isFirstLaunch()
    {
        try
        {
            byte record[] = recordStore.getRecord(1);
            // An empty record counts as not the first launch, the same as a missing one.
            if(record.length <= 0)
                return false;
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    private void deleteFirstLaunchStore()
    {
        try
        {
            recordStore.deleteRecord(1);
        }
        catch(Exception exception) { }
    }

    private void storeInstallTime()
    {
        try
        {
            byte bytes[] = String.valueOf(System.currentTimeMillis() / 1000L).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
    }

    private int getInstallTime()
    {
        try
        {
            byte record[] = recordStore.getRecord(2);
            try
            {
                return Integer.parseInt(new String(record, 0, record.length));
            }
            catch(Exception parseexception)
            {
                return 0;
            }
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    private void storeLaunchCount(int launchCount)
    {
        byte bytes[] = String.valueOf(launchCount).getBytes();
        try
        {
            // setRecord fails while record 4 does not yet exist, and addRecord then creates it. It
            // only gets ID 4 if records 1 to 3 were added first.
            recordStore.setRecord(4, bytes, 0, bytes.length);
        }
        catch(Exception exception)
        {
            try
            {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            catch(Exception exception1) { }
        }
    }

    private int getLaunchCount()
    {
        try
        {
            byte record[] = recordStore.getRecord(4);
            try
            {
                return Integer.parseInt(new String(record, 0, record.length));
            }
            catch(Exception parseexception)
            {
                return 0;
            }
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public void pauseApp()
    {
        // Pauses are forwarded only after VservManager has passed control to the main app.
        if(!VservManager.startMainApp)
            return;
        pauseMainApp();
    }

    public void constructorMainApp()
    {
        recordStore = null;
        url = "http://shop.example/i/?id=shop";
        open = new Command("Open", Command.SCREEN, 0);
        exit = new Command("Exit", Command.EXIT, 0);
    }

    protected void startApp()
    {
        // Once VservManager sets this flag, startApp runs the main app. Otherwise the start ad is
        // shown only once, however many times startApp is called.
        if (VservManager.startMainApp)
        {
		startMainApp();
		return;
        }
	else if (isStartInstanceRunning) 
		return;
	isStartInstanceRunning = true;
	configHashTable = new Hashtable();
	configHashTable.put("staticAdOnlyOnFailure","false");
	configHashTable.put("staticAdTemplate","staticAd_start.txt");
	configHashTable.put("zoneId","YOUR_ZONE_ID");
	configHashTable.put("viewMandatory","true");
	configHashTable.put("staticAdPosition","0");
	configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
	configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");	
	configHashTable.put("showAds","true");
    	VservManager vservManagerInstance = new VservManager(this,configHashTable);
	vservManagerInstance.showAtStart();

    }
}
