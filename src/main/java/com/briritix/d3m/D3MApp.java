/*
 * Starts the console application. It checks the GUI configuration, initialises the schema and
 * makes sure the local directory exists, exiting with an emergency dialog if it cannot. It then
 * builds the single app instance, loads it and picks or creates the main DSAWindow, and runs the
 * event loop. The static fields expose the app and that window to other code.
 */
package com.briritix.d3m;

import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.config.Schema;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.MultiApplicationClosingListener;
import com.briritix.swt.SWTTask;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Briritix;
import com.briritix.util.Logger;

import java.io.File;
import java.util.Iterator;

/**
 * This class represents the entire D3M Application.
 */

public class D3MApp extends MultiApplication implements MultiApplicationClosingListener {
	private static final Logger logger = Logger.getLogger();
	
	/**
	 * Set once in main; stays null until main runs.
	 */
	private static D3MApp theApp = null;
	
	private static DSAWindow dsaWindow = null;

	public static void main(String[] args) {

		SWTUtil.checkGUIConfig("MVC", true, true);
		Schema.init();

		String msg = setupLocalFiles();
		if (msg != null) {
			// The fatal message is logged only when the logger has a non-default handler; the
			// dialog is shown either way.
			if (!logger.isUsingDefaultHandler()) {
				logger.fatal(msg);
			}
			SWTUtil.emergencyStartupDialog(msg);
			System.exit(1);
		}

		theApp = new D3MApp();
		SWTUtil.initialiseApp(theApp, "M-Vault Console", "Directory server manager", D3MImages.applicationIcon, 
							  DSapi.getBuildVersion(true), theApp);
		D3MNonTaskUtil.setMultiApp(theApp);

		theApp.load(false);

		// The cast assumes any current window is a DSAWindow; if there is none, a new one is
		// created.
		dsaWindow = (DSAWindow) theApp.getCurrentWindow();

		if (dsaWindow == null) {
			dsaWindow = new DSAWindow(theApp);
		}

		// Queued before run() starts the event loop, so bind profiles load once the loop is
		// running.
		SWTTask.foregroundExec(new Runnable() {
			public void run() {
				dsaWindow.loadBindProfiles();
			}
		});
		
		theApp.run();

	}

	public static DSAWindow dsaWindow() {
		return dsaWindow;
	}

	/**
	 * @category GUI Construction Methods
	 */
	public static void updateMultiWindowMenus() {
		// Returns without doing anything if main has not yet created the app.
		if (theApp == null) {
			return;
		}

		for (Iterator<?> it = theApp.windowIterator(); it.hasNext();) {
			Object window = it.next();
			if (window instanceof D3MAppWindow) {
			}
		}
	}

	public static String setupLocalFiles() {

		String msg = null;

		// On first run, ensure that the required files are in place.
		File iDir = new File(Briritix.getBriritixDirectory());

		// Returns null if the directory exists or was created; otherwise returns a message,
		// including a compact report of any exception.
		try {
			// should create iDir
			if (iDir.isDirectory()) {
			} else if (iDir.exists()) {
				msg = '"' + iDir.toString() + "\" exists but is not a directory";
			} else if (!iDir.mkdirs()) {
				msg = "Unable to create directory \"" + iDir.toString() + '"';
			}

		} catch (Exception e) {
			msg = D3MUtil.compactExceptionReport(e, true);
		}
		return msg;
	}

	/**
	 * Always allows the app to close, after removing every context.
	 */
	public boolean canClose() {
		DSAContextManager.removeAllContexts();
		return true;
	}

	public void isClosing() {
	}
}
