/*
 * Tests the iStore MIDlet by acting as the emulator context. platformRequest records each URL it
 * is handed, and can answer true or throw, depending on two flags. start boots the app with an
 * optional JAD and a chosen platform string, then settle waits until the work the app queued has
 * run. Only after that do tests read the captured URLs through url(), the "Bookmark" store through
 * record(), and the screen's commands through command() and press().
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

// Plays the phone: MicroEmulator without a window, each start a new launch of iStore in a fresh class loader,
// over record stores that last for the whole test.
public class iStoreTest implements EmulatorContext
{
	/**
	 * Groups: 1 firstRun, 2 userID, 3 timeFromInstall in seconds, 4 launchCount, 5 adcID; a first
	 * launch without a JAD gives firstRun=1, launchCount=1 and adcID=0.
	 */
	private static final Pattern URL = Pattern.compile("http://shop\\.example/i/\\?id=shop&firstRun=([01])&userID=(\\d+)"
		+ "&timeFromInstall=(\\d+)&launchCount=(\\d+)&version=1\\.4&platform=1&adcID=(\\w+)");

	/**
	 * Stops any test after 30 seconds, for example when an app that never ends keeps settle
	 * polling.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private DisplayComponent displayComponent = new NoUiDisplayComponent();
	private InputMethod inputMethod = new J2SEInputMethod();
	private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private FontManager fontManager = new J2SEFontManager();
	/**
	 * Shared by every start within one test, so a later launch reads the records an earlier one
	 * wrote.
	 */
	private MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
	/**
	 * URLs in call order; url(0) is the first launch's request.
	 */
	private Vector urls = new Vector();
	/**
	 * Returned from platformRequest; true is the MIDP answer telling the MIDlet it must exit
	 * before the request can be served.
	 */
	private boolean requestAnswer;
	private boolean requestFails;

	public DisplayComponent getDisplayComponent() { return displayComponent; }
	public InputMethod getDeviceInputMethod() { return inputMethod; }
	public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
	public FontManager getDeviceFontManager() { return fontManager; }
	/**
	 * Returning null means the context supplies no resources.
	 */
	public InputStream getResourceAsStream(String name) { return null; }

	public boolean platformRequest(String url)
	{
		// Stored before any throw, so a failed request still shows in urls.
		urls.addElement(url);
		if (requestFails)
			iStoreTest.<RuntimeException>raise(new ConnectionNotFoundException(url));
		return requestAnswer;
	}

	/**
	 * The cast is unchecked after erasure, so a checked exception such as
	 * ConnectionNotFoundException leaves a method that declares none; raise is called with T bound
	 * to RuntimeException.
	 */
	private static <T extends Exception> void raise(Exception exception) throws T
	{
		throw (T) exception;
	}

	private void start(String platform, String jad) throws Exception
	{
		Common common = new Common(this);
		common.setRecordStoreManager(recordStores);
		// The JAD path goes through "--propertiesjad", so its attributes become app properties.
		ArrayList params = new ArrayList(Arrays.asList(jad == null ? new String[] {"iStore"} : new String[] {"iStore", "--propertiesjad", jad}));
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Set before initMIDlet launches the app, so the launch sees this platform string.
		MIDletSystemProperties.setProperty("microedition.platform", platform);
		common.initMIDlet(true);
		settle();
	}

	private MIDlet midlet()
	{
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Null once no MIDlet is current or the current one isn't iStore; tests read null as "the
		// app ended".
		return midlet != null && midlet.getClass().getName().equals("iStore") ? midlet : null;
	}

	// Runs what the app queued on the MIDP event queue, and what that queued in turn, or until the MIDlet ends.
	private void settle() throws Exception
	{
		for (int round = 0; round < 2; round++)
		{
			final CountDownLatch done = new CountDownLatch(1);
			try
			{
				// When the app has ended, midlet() is null and the resulting NullPointerException
				// is taken as the end.
				Display.getDisplay(midlet()).callSerially(new Runnable() { public void run() { done.countDown(); } });
			}
			catch (NullPointerException ended)
			{
				return;
			}
			// Polls every 10 ms so that an app destroyed before the marker runs does not hang the
			// wait.
			while (!done.await(10, TimeUnit.MILLISECONDS))
				if (midlet() == null)
					return;
		}
	}

	private DisplayAccess screen()
	{
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	private Command command(String label)
	{
		// Matches on label among the current screen's commands and returns null when none match.
		Vector commands = screen().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label))
				return command;
		}
		return null;
	}

	private void press(String label) throws Exception
	{
		// Delivers the command as the screen's listener would receive it, then lets the handler's
		// queued work run.
		screen().commandAction(command(label), screen().getCurrent());
		settle();
	}

	private Matcher url(int index)
	{
		Matcher matcher = URL.matcher((String) urls.elementAt(index));
		// The URL is the failure message, so a mismatch shows what was requested.
		assertTrue((String) urls.elementAt(index), matcher.matches());
		return matcher;
	}

	private String record(int id) throws Exception
	{
		// The tests read id 1 as the first-run flag, 2 as the install time in seconds, 3 as the
		// userID and 4 as the launch count.
		return new String(recordStores.openRecordStore("Bookmark", false).getRecord(id));
	}

	@Test
	public void startHandsTheTrackedURLAndShowsBookmark() throws Exception
	{
		start("MicroEmulator", null);
		Matcher url = url(0);
		assertEquals("1", url.group(1));
		assertTrue(Integer.parseInt(url.group(3)) <= 1);
		assertEquals("1", url.group(4));
		assertEquals("0", url.group(5));
		assertEquals("1", record(1));
		// The install time is compared with now, allowing one second of drift.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(record(2))) <= 1);
		assertEquals(url.group(2), record(3));
		assertEquals("1", record(4));
		assertEquals("Bookmark", screen().getCurrent().getTitle());
		assertEquals(2, screen().getCurrentUI().getCommandsUI().size());
		assertNotNull(command("Open"));
		assertNotNull(command("Exit"));
		assertEquals(1, urls.size());
	}

	@Test
	public void campaignPropertyGoesIntoAdcID() throws Exception
	{
		File jad = File.createTempFile("istore", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("GetJarCampaignID: spring24\n");
		writer.close();
		start("MicroEmulator", jad.getPath());
		assertEquals("spring24", url(0).group(5));
	}

	@Test
	public void launchesAreTrackedAcrossRuns() throws Exception
	{
		start("MicroEmulator", null);
		start("MicroEmulator", null);
		assertEquals("1", url(1).group(1));
		assertEquals("2", url(1).group(4));
		// Exit ends the run and, as the exit test shows, drops record 1, so the next launch
		// reports firstRun=0.
		press("Exit");
		RecordStore store = recordStores.openRecordStore("Bookmark", false);
		// Backdating the install by 3600 s makes the third launch report a timeFromInstall of at
		// least 3600.
		byte installTime[] = String.valueOf(System.currentTimeMillis() / 1000 - 3600).getBytes();
		store.setRecord(2, installTime, 0, installTime.length);
		start("MicroEmulator", null);
		Matcher url = url(2);
		assertEquals("0", url.group(1));
		assertEquals(url(0).group(2), url.group(2));
		assertTrue(Integer.parseInt(url.group(3)) >= 3600);
		assertEquals("3", url.group(4));
	}

	@Test
	public void openHandsTheURLAgainAndCloses() throws Exception
	{
		start("MicroEmulator", null);
		press("Open");
		assertEquals(2, urls.size());
		assertEquals("2", url(1).group(4));
		assertEquals(url(0).group(2), url(1).group(2));
		assertNull(midlet());
	}

	@Test
	public void exitDropsTheFirstLaunchFlagAndEnds() throws Exception
	{
		start("MicroEmulator", null);
		press("Exit");
		assertNull(midlet());
		// Four records fall to three once the exit removes the first-run flag.
		assertEquals(3, recordStores.openRecordStore("Bookmark", false).getNumRecords());
		assertEquals(1, urls.size());
	}

	@Test
	public void closesAfterTheRequestWhereThePhoneNeedsIt() throws Exception
	{
		// On this platform the app ends after its request even though the answer is false. The
		// MicroEmulator launch that follows ends because the answer is true.
		start("Nokia6300/07.21", null);
		assertEquals(1, urls.size());
		assertNull(midlet());
		requestAnswer = true;
		start("MicroEmulator", null);
		assertEquals(2, urls.size());
		assertNull(midlet());
	}

	@Test
	public void failedRequestRollsBackTheLaunchCountAndEnds() throws Exception
	{
		requestFails = true;
		start("MicroEmulator", null);
		assertEquals("1", url(0).group(4));
		// The URL still carried count 1, but after the failure the stored count is back to 0.
		assertEquals("0", record(4));
		assertNull(midlet());
	}

	@Test
	public void resumeAfterStartCloses() throws Exception
	{
		start("MicroEmulator", null);
		// Calling startApp again, as a resume would, ends the app without sending a second
		// request.
		MIDletBridge.getMIDletAccess(midlet()).startApp();
		settle();
		assertNull(midlet());
		assertEquals(1, urls.size());
	}
}
