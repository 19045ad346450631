/*
 * Asks the user for a group entry DN. Every edit re-parses the trimmed text into the public dn
 * field, which is set to null when parsing fails. The same edit colours the text field and enables
 * or disables OK. The caller reads dn after the dialog returns; only DN syntax is checked, not the
 * object class that the prompt asks for.
 */
package com.briritix.d3m.dialog;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.SWTUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Prompt the user for the DN of a group-supporting entry whose members will be used
 * to populate a manager list.
 */
    public class GroupSelectorDialog extends Dialog
      {
      /**
       * ok_btn is created in createButtonsForButtonBar, which JFace calls after createDialogArea.
       * It is set before the user can type, so the modify listener can use it.
       */
      private Button ok_btn = null;
      private Text text = null;
      
      /**
       * dn stays null until the first edit that parses. Because OK starts out enabled, pressing it
       * without typing leaves dn null, so the caller must check for null.
       */
      public DN dn = null;
      
      String oc = null;
    
      public GroupSelectorDialog(Shell parent, String oc)
        {
        super(parent);
        setShellStyle(getShellStyle());
        
        this.oc = oc;
        }
      
      @Override
      protected Control createDialogArea(Composite parent)
        {
        Composite composite = (Composite)super.createDialogArea(parent);
        
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 8;
        layout.verticalSpacing = 16;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        // Only top, left and right margins are set, so the grid sits directly on the button bar.
        layout.marginTop = 12;
        layout.marginRight = 12;
        layout.marginLeft = 12;
        layout.marginBottom = 0;
        layout.numColumns = 2;
        composite.setLayout(layout);
      
        Widgets.createLabel(composite, "Please enter the DN of a group entry that contains the set of managers.\n\n" +
          "The chosen entry must have object class 'groupOfNames'.");
          
        Widgets.createLeftLabel(composite, "Group entry DN");
        text = new Text(composite, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Events: this ensures the OK button is disabled when the text
        // is not a valid DN
        // 
        text.addModifyListener(new ModifyListener()
          {
          @Override
          public void modifyText(ModifyEvent e)
            {
            // Trimming means leading or trailing spaces do not make an otherwise valid DN fail.
            String sDN = text.getText().trim();
            try
              {
              dn = new DN(sDN);
              }
            catch (BadDNException e1)
              {
              dn = null;
              }

            // A DN that fails to parse disables OK and shows the error colours; a valid DN does
            // the opposite.
            boolean error = dn == null;
            SWTUtil.showErrorColors(text, error, false);
            
            ok_btn.setEnabled(!error);
            }
          });
        
        return composite;
        }
    
      @Override
      protected void createButtonsForButtonBar(Composite parent)
        {
        ok_btn = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // OK is enabled before any text has been entered; the listener starts disabling it only
        // once the user edits the field.
        ok_btn.setEnabled(true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

      @Override
      protected void configureShell(Shell shell)
        {
        super.configureShell(shell);
        shell.setText("Select group entry");
        }
      }
