/*
 * Shows a D3MException as an error icon next to three bold captions, "While", "Error" and
 * "Details", each followed by the exception's action, error or detail text. The exception and
 * title are stored by the constructor and read in createDialogArea and configureShell, so x must
 * not be null before the dialog opens. A "Detail..." button opens a DetailDialog for the same
 * exception on the parent shell, and this dialog stays open.
 */
package com.briritix.d3m.dialog;

import com.briritix.d3m.D3MException;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class D3MExceptionDialog extends Dialog
  {
  private D3MException x = null;

  private String title = null;
  
  public D3MExceptionDialog(Shell parent, String title, D3MException x)
    {
    super(parent);
    this.x = x;
    this.title = title;
    }
  
  @Override
  protected Control createDialogArea(Composite parent)
    {
    Composite dialogArea = new Composite(parent, SWT.NONE);
    dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    GridLayout layout = new GridLayout();
    layout.horizontalSpacing = 6;
    layout.verticalSpacing = 6;
    layout.marginWidth = 8;
    layout.marginHeight = 8;
    layout.numColumns = 2;
    dialogArea.setLayout(layout);

    // The icon spans four rows of the first column, and GridLayout skips cells that are already
    // taken. So "While", the action, "Error" and the error text fill rows one to four of the
    // second column, and "Details" falls into row five of the first column, next to the detail
    // text.
    VLabel label = new VLabel(dialogArea, SWT.NONE);
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, true, 1, 4));
    label.setImage(Display.getDefault().getSystemImage(SWT.ICON_ERROR));
    
    label = new VLabel(dialogArea, SWT.NONE);
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false));

    // One bold font, derived from the label's font, is shared by all three captions.
    Font boldFont = SWTResourceManager.getBoldFont(label.getFont());
    label.setFont(boldFont);
    label.setText("While");
    
    label = new VLabel(dialogArea, SWT.WRAP);
    label.setLayoutData(new GridData(GridData.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
    label.setText(x.action);
    
    label = new VLabel(dialogArea, SWT.NONE);
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false));
    label.setText("Error");
    label.setFont(boldFont);
    
    label = new VLabel(dialogArea, SWT.WRAP);
    label.setLayoutData(new GridData(GridData.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
    label.setText(x.error);
    
    label = new VLabel(dialogArea, SWT.NONE);
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false));
    label.setText("Details");
    label.setFont(boldFont);
    
    label = new VLabel(dialogArea, SWT.WRAP);
    label.setLayoutData(new GridData(GridData.FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
    label.setText(x.detail);
    
    return dialogArea;
    }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent)
    {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    // ID 100 is not one of the standard dialog IDs, so pressing it does not close this dialog; the
    // listener only opens a second dialog.
    Button b = createButton(parent, 100, "Detail...", false);
    b.addSelectionListener(new SelectionListener()
      {
      @Override
      public void widgetSelected(SelectionEvent e)
        {
        // The new dialog is parented to this dialog's own parent shell, not to this dialog. Both
        // selection callbacks do the same thing.
        DetailDialog dd = new DetailDialog(getParentShell(), x);
        dd.open();
        }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
        {
        DetailDialog dd = new DetailDialog(getParentShell(), x);
        dd.open();
        }
      });
    }

  @Override
  protected Point getInitialSize()
    {
    // The width is fixed at 64 average characters, and the height fits the wrapped labels.
    int width = this.convertWidthInCharsToPixels(64);
    return getShell().computeSize(width, SWT.DEFAULT);
    }
  
  @Override
  protected void configureShell(Shell shell)
    {
    super.configureShell(shell);
    shell.setText(title);
    }
  }
