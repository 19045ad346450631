/*
 * Static helpers that find the application's D3M windows through a shared MultiApplication and
 * open a management window for a directory server. Both opening paths connect in a D3MTask
 * background step. In its foreground step they open a window on the server's DSAContext and select
 * the requested function with its arguments. setMultiApp must run first, because the window
 * helpers iterate the stored application and the opening paths pass it to openWindow.
 */
package com.briritix.d3m;

import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.SWTUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public abstract class D3MNonTaskUtil {
    // Possible enum types for DSAContext functions:
    static public enum D3MFunction {
        /**
         * Passed unchanged, with the caller's varargs, to DSAContext's selectFunction when a
         * window is opened.
         */
        CREATE_SUPPLIER,
        CREATE_CONSUMER,
        CREATE_GDAM,
        CREATE_PEER,
        CREATE_LOG_STREAM,
        REFRESH,
        DISPLAY_CONFIGURATION_ADDRESS,
        DISPLAY_CONFIGURATION_OPERATION,
        DISPLAY_CONFIGURATION_SUPERIORKNOWLEDGE,
        DISPLAY_CONFIGURATION_SHADOWING,
        DISPLAY_CONFIGURATION_FAILOVER,
        DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYPEERDSA,
        DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX,
        DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA,
        DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX,
        DISPLAY_DATABASES,
        DISPLAY_PEERDSAS,
        DISPLAY_LOGGING,
        CREATE_FAILOVER_CONFIGURATION,
        CREATE_FAILOVER_MIRROR
    }

    /**
     * Stays null until setMultiApp runs; anyWindowsOpen and getAllAppWindows dereference it
     * directly.
     */
    private static MultiApplication multiApp = null;
    
    static public void setMultiApp(MultiApplication multiApp) {
        D3MNonTaskUtil.multiApp = multiApp;
    }
    
    static public boolean anyWindowsOpen() {
        for(@SuppressWarnings("rawtypes")
        Iterator it = multiApp.windowIterator(); it.hasNext();)
            if(it.next() instanceof D3MAppWindow)
                return true;
        return false;
    }

    /**
     * Builds a new list on each call; the cast below expects the iterator to yield only
     * MultiWindow objects.
     */
    static public List<D3MAppWindow> getAllAppWindows() {
        List<D3MAppWindow> result = new ArrayList<D3MAppWindow>();
        for(@SuppressWarnings("rawtypes")
        Iterator it = multiApp.windowIterator(); it.hasNext();) {
            MultiWindow w = (MultiWindow) it.next();
            if(w instanceof D3MAppWindow)
                result.add((D3MAppWindow) w);
        }
        return result;
    }
    
    static public void refreshAllAppWindowsUI() {
        for(D3MAppWindow window: getAllAppWindows()) {
            window.getDSAContext().updateWindow();
        }
    }

    /**
     * Returns without any message when no profile matches the server's DN or the profile is not
     * managed.
     */
    static public void openD3MAppWindow(final BriritixDirectorySession ds, final D3MFunction function, final Object... args) {
        BindProfile profile = D3MUtil.getProfile(ds.getDirectoryServerDN());

        // Check if this is a managed directory
        if (profile == null || ! profile.isManaged())
            return;
        
        // OK: Connect to directory server

        final D3MTask bgTask = new D3MTask(null, "Connecting to directory server", "Connect to directory server", false, true) {

            // Written in the background step and read in the foreground step, so the foreground
            // step relies on running after a successful background step.
            DSAContext ctx;

            public void d3mBGTask() throws D3MException, DSAPIException {
                ctx = DSAContextManager.getContext(ds, true);
            }

            public void d3mFGTask()  {
                ctx.openWindow(multiApp).selectFunction(function, args);
            }
        };
        bgTask.start();
    }
    
    
    /**
     * Rejects a session whose configuration entry could not be read; the empty detail string means
     * the resulting message shows only the error text.
     */
    static public BriritixDirectorySession connectDSA(BindProfile profile, boolean managedOnly) throws DSAPIException, D3MException {
        BriritixDirectorySession ds = DSAContextManager.getSession(profile, managedOnly);
        // make sure client or server, config entry is really present
        if(ds.getConfigManager().getConfigEntry() == null) {
            throw new D3MException("Connecting to the DSA", "Config entry was not read. Can not proceed further.", "");
        }
        return ds;
    }
    
    
    static public void manageDSA(final BindProfile bp, final D3MFunction function, final Object... args) {
        
        if(!bp.isManaged()) 
            return;
        
        final Shell shell = SWTUtil.getShell(null);

        final D3MTask bgTask = new D3MTask(shell, "Connecting to directory server", "Connect to directory server", false, true) {

            BriritixDirectorySession ds = null;

            public void d3mBGTask() throws DSAPIException, D3MException {
                ds = connectDSA(bp, true);
            }

            public void d3mFGTask() {
                // open an application window for the existing context of this server
                DSAContext ctx = DSAContextManager.getExistingContext(ds.getDirectoryServerDN());
                if(ctx != null) {
                    // A failover mirror asks for confirmation first; answering no ends the task
                    // without opening a window.
                    if(ds.getConfigManager().getConfigEntry().isFailoverMirror()) {
                        if(!MessageDialog.openQuestion(shell, "Failover Member", "This directory server is mirror in a failover group.\nDo you still want to manage it ?")) {
                            return;
                        }
                    }
                    ctx.openWindow(multiApp).selectFunction(function, args);
                }
            }
        };
        bgTask.start();
    }
}
