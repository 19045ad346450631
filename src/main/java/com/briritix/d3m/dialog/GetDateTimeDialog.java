/*
 * Wraps an ExtensibleDialog around one DX_Calendar that asks for a time to schedule a forced
 * update, and exposes the calendar's result as a generalized-time string.
 */
package com.briritix.d3m.dialog;

import com.briritix.swt.dialog.DX_Calendar;
import com.briritix.swt.dialog.ExtensibleDialog;
import com.briritix.util.Logger;

import org.eclipse.swt.widgets.Shell;

public class GetDateTimeDialog extends ExtensibleDialog
  {
  protected static final Logger logger_ = Logger.getLogger();

  public GetDateTimeDialog(Shell parent, String title)
    {
    super(parent, title);
    
    // The calendar is built with this dialog as its owner, so it exists before the caller opens
    // the dialog.
    calendar_ = new DX_Calendar(
      this, "Please select a time at which to schedule the forced update", (String)null, false);
    }

  private DX_Calendar calendar_ = null;

  public String getGeneralizedTime()
    {
    return calendar_.getResultGeneralizedTime();
    }
  }
