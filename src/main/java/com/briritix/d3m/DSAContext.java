package com.briritix.d3m;

import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.IncorrectVersionException;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.swt.MultiApplication;
import com.briritix.util.Logger;

import java.util.Date;

import org.eclipse.swt.widgets.Display;

/**
 * Represents a dsa. Allows user to perform operations on
 * dsa's configuration information using a D3MAppWindow.
 */
public class DSAContext {
	private static final Logger logger = Logger.getLogger();

	private BriritixDirectorySession ds = null;
	private D3MAppWindow d3mAppWindow = null;
	Date lastReload = null;
	private Date lastDisplayRefresh = null;

	public DSAContext(BriritixDirectorySession ds) throws IncorrectVersionException, ReadFailedException, ConfigOpFailedException {
		this.ds = ds;
        this.ds.initConfigManager();
        this.ds.getConfigManager().loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
        lastReload = new Date();
	}

	/** Might return a window that was previously created, so you should check isWindowOpen if you're concerned. */
	public D3MAppWindow openWindow(MultiApplication app) {
		// An open window is brought to the front and reused instead of creating a second one.
		if (isWindowOpen()) {
			d3mAppWindow.shell.setActive();
			return d3mAppWindow;
		}
		// The title falls back to the DSA's DN when its bind profile has gone.
		d3mAppWindow = new D3MAppWindow(this, D3MUtil.getDisplayName(ds.getDirectoryServerDN()), app);
		// Marks the new window as showing data newer than the current lastReload, so a pending
		// post-reload refresh is skipped.
		lastDisplayRefresh = new Date();
		return d3mAppWindow;
	}

	public void closeWindow() {
		if (isWindowOpen()) {
			d3mAppWindow.close(false);
		}
		// The reference is dropped even if the window was already disposed, so the next openWindow
		// creates a new one.
		d3mAppWindow = null;
	}

	public boolean isWindowOpen() {
		return d3mAppWindow != null && !d3mAppWindow.isDisposed();
	}

	/** If window is open, update values on it to reflect current state */
	public void updateWindow() {
		if (isWindowOpen()) {
			if (d3mAppWindow.getEditInProgress()) {
				// A refresh is skipped during an edit, and lastDisplayRefresh is left unchanged.
				return; // don't update if editing in progress
			}
			d3mAppWindow.updateWindow();
			lastDisplayRefresh = new Date();
		}
	}
	
	private void reloadConfig(BriritixDirectorySession session) throws ReadFailedException, ConfigOpFailedException {
		try {
			session.initConfigManager().loadConfigObject(ConfigManager.ConfigObjectClass.ALL_CONFIG);
		} catch(IncorrectVersionException ex) {
			// A version mismatch is not declared by this method and is rethrown through
			// logger.unexpected.
			throw logger.unexpected(ex);
		}
    }
	
	private void checkEditInProgress() throws ConfigOpFailedException {
		if (isWindowOpen() && d3mAppWindow.getEditInProgress()) {
			throw new ConfigOpFailedException("Unable to perform operation as an edit is in progress on the window for this directory server.");
		}
	}

	/** 
     * Reload config info, and everything else in directory contexts.
     * @throws com.briritix.dsapi.config.ConfigOpFailedException 
     */
	public void reloadAllObjects() throws ReadFailedException, ConfigOpFailedException {
		// Checked before anything is reloaded, so values under edit in the window are never
		// replaced.
		checkEditInProgress();

		// loadBriritixInfo is outside the try, so if it fails no refresh is scheduled and lastReload
		// keeps its old value.
		ds.loadBriritixInfo();
		try {
			reloadConfig(ds);
		} finally {
			postReloadWork();
		}

	}

	/**
	 * Get the BriritixDirectorySession contained in this context.
	 */
	public BriritixDirectorySession getDS() {
		return ds;
	}

	/**
	 * Sets the BriritixDirectorySession for this context.
	 * Note that this will perform operations on that session that might modify
	 * its state - the caller should not use it once it has been passed to this
	 * context object to avoid conflicts.
	 */
	public void setDS(BriritixDirectorySession session) throws IncorrectVersionException, ReadFailedException, ConfigOpFailedException {
		checkEditInProgress();
		// The new session's configuration is loaded before the old session is unbound. If loading
		// fails, the current session stays bound and in use, and ds is switched only after unbind
		// returns.
		try {
			reloadConfig(session);
			this.ds.unbind(); // Unbind the former connection. 
			ds = session;
		} finally {
			postReloadWork();
		}
	}
	
	private void postReloadWork() {
		lastReload = new Date();
		// asyncExec runs updateWindow later on the SWT UI thread, so a reload may be started from
		// any thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// refresh unless the display was refreshed after the reload
				if (lastDisplayRefresh == null || !lastReload.before(lastDisplayRefresh)) {
					updateWindow();
				}
			}
		});
	}
}
