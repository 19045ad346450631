/*
 * Shows the detail text of a D3MException in a bordered, read-only, multi-line text field,
 * replacing a null detail with a fixed message. A "Stack trace..." button opens a StackTraceDialog
 * with the exception's stack trace, and this dialog stays open.
 */
package com.briritix.d3m.dialog;

import com.briritix.d3m.D3MException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DetailDialog extends Dialog
  {
  public DetailDialog(Shell parentShell, D3MException x)
    {
    super(parentShell);
    x_ = x;
    }

  /**
   * Set by the constructor and read by both createDialogArea and the button listener, so it must
   * not be null.
   */
  private D3MException x_ = null;

  @Override
  protected Control createDialogArea(Composite parent)
    {
    Composite dialogArea = new Composite(parent, SWT.NONE);
    dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    GridLayout layout = new GridLayout();
    layout.horizontalSpacing = 12;
    layout.verticalSpacing = 12;
    layout.marginWidth = 12;
    layout.marginHeight = 12;
    dialogArea.setLayout(layout);
      
    // No wrap or scroll style is set, so lines are displayed exactly as they appear in the detail
    // text.
    Text text = new Text(dialogArea,
      SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
    
    GridData td = new GridData(SWT.FILL, SWT.FILL, true, true);
    text.setLayoutData(td);

    text.setText(x_.detail != null ? x_.detail : "No detail provided.");

    return dialogArea;
    }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent)
    {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    // Custom ID 100 leaves this dialog open while the stack-trace dialog is shown.
    Button b = createButton(parent, 100, "Stack trace...", false);
    b.addSelectionListener(new SelectionListener()
      {
      @Override
      public void widgetSelected(SelectionEvent e)
        {
        new StackTraceDialog(getParentShell(), x_.getStackTrace()).open();
        }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
        {
        new StackTraceDialog(getParentShell(), x_.getStackTrace()).open();
        }
      });
    }

  @Override
  protected Point getInitialSize()
    {
    // The width is fixed at 80 average characters, and the height fits the text.
    int width = this.convertWidthInCharsToPixels(80);
    return getShell().computeSize(width, SWT.DEFAULT);
    }
  
  @Override
  protected void configureShell(Shell shell)
    {
    super.configureShell(shell);
    shell.setText("Error Detail");
    }
  }
