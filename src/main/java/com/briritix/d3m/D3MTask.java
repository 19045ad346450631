package com.briritix.d3m;

import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.NoSuchEntryException;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.swt.BackgroundTask;

import org.eclipse.swt.widgets.Shell;

/**
 * An abstract task class that is designed to be instantiated by overriding 
 * the abstract 'd3mBGTask' method; it wraps a BackgroundTask.
 * This class also allows exceptions to be caught in a consistent way.
 *
 */
public abstract class D3MTask {
    private final BackgroundTask bgTask;

    /**
     * Override this to perform the background operation.
     * @throws Exception
     */
    public abstract void d3mBGTask() throws Exception;
    
    /**
     * If any operations need to be performed in foreground *after* the background operations are completed
     * then these should be performed in this method not <tt>d3mBGTask</tt>.
     * Generally this is used for displaying information and the like.
     * @throws Exception
     */
    public void d3mFGTask() throws Exception {
    }

    /**
     * This method decides which exceptions are handled by this task.
     * If <tt>true</tt> is returned the exception is handled (and an error message
     * is shown if 'giveErrorMsg' was set); if <tt>false</tt> it is not.
     * The default implementation returns <tt>true</tt> for <tt>DSAPIException</tt>
     * and <tt>D3MException</tt>, and <tt>false</tt> for all others.
     * @param e
     * @return
     */
    public boolean d3mTaskException(Exception e) {
        // Only these two types are reported and marked handled. Any other exception returns false,
        // so it is left unhandled here.
        if(e instanceof DSAPIException
            || e instanceof D3MException    
          ) {
            return true;
        }
        return false;
    }

    /**
     * Initialize this <tt>D3MTask</tt> with a shell, task and title name, whether the task is to be giving finished message or showing error message.
     * The shell will typically be the shell of a dialog. This may be <tt>null</tt>.
     * However care must be taken to understand the disposal/lifecycle of the <tt>Shell</tt>.
     * The 'giveErrorMsg' flag indicates if this <tt>D3MTask</tt> generates its own error message dialog 
     * in case of an error (true) or if the error dialog is generated elsewhere (false).
     * @param shell
     * @param taskName
     * @param titleStr
     * @param giveFinishMsg
     * @param giveErrorMsg
     */
    public D3MTask(final Shell shell, String taskName, final String titleStr, final boolean giveFinishMsg, final boolean giveErrorMsg) {
        // The task name gets " ..." appended, e.g. "Connecting to directory server ...".
        bgTask = new BackgroundTask(taskName + " ...") {
            public void background() throws Exception {
                d3mBGTask();
            }
            public void foreground() throws Exception {
                d3mFGTask();
                // The finish dialog appears only after d3mFGTask returns without throwing.
                if(giveFinishMsg)
                    D3MUtil.infoDialog(shell, titleStr, "The task has been successfully completed.");
            }
            public boolean exception(Exception e) {
                boolean handled = d3mTaskException(e);
                // An error dialog is shown only when the exception is accepted as handled and
                // giveErrorMsg is set. Unhandled exceptions produce no dialog here.
                if(handled && giveErrorMsg) // handle error here (only if exception is not ignored here explicitly)
                    giveErrorMessage(shell, titleStr, e);
                return handled; // return that exception is handled or not (ignored)
                
            }
        };
    }
    
    /**
     * Start the background task.
     */
    public void start() {
        bgTask.start();
    }

    /**
     * As <tt>start()</tt>, but runs the task synchronously.
     */
    public void syncStart() {
        bgTask.syncStart();
    }
    
    
    public static void giveErrorMessage(Shell shell, String title, Exception e) {
        // For a D3MException this includes the detail after ": ".
        String msg = e.getLocalizedMessage();
        // Hints are added only for a ReadFailedException caused by NotBoundException or
        // NoSuchEntryException. Other causes show the plain message.
        if (e instanceof ReadFailedException) {
            if (e.getCause() instanceof NotBoundException)
                msg = msg + "\nYou need to reconnect to the DSA. If the DSA has stopped, it needs to be restarted.";
            else if (e.getCause() instanceof NoSuchEntryException)
                msg = msg + "\nEither you do not have the access rights to read the information or there is no information configured in the Directory Server or the Directory Server is not bound.";
        }
        D3MUtil.errorDialog(shell, 
                            title,
                            msg);
    }
}
