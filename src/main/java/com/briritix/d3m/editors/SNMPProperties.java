package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.syntax.MonitorMode;
import com.briritix.dsapi.syntax.MonitorMode.Flag;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * SNMP configuration GUI. 
 */
public class SNMPProperties extends D3MProperties {
	/**
	 * Checked state is written to the config entry by updateEditor and read back in redisplay.
	 */
	private Button enableButton;		//Whether SNMP is enabled
	private Button domainSocketButton;	//AgentX: Unix domain socket?
	private 	   Text domainSocketText;		//  Unix domain socket name
	private Button internetButton;		//AgentX: internet address?
	private 	   Combo inProtoCombo;		//    Internet protocol
	private 	   Text inHostText;		//    Host name or address
	private 	   Spinner inPortSpinner;		//    Host port
										//Published information
	private Button opCountersButton;	//   Enable operation counters
	private Button assocsButton;		//   Enable association tracking
	
	private ConfigEntry configEntry;
	
	/**
	 * Constructor.
	 * @param editor The Directory Editor.
	 */
	public SNMPProperties(D3MEditor<?> editor){
		super(editor, Widgets.ScrollType.BOTH, SWT.BORDER);
		
		// Fill the Group with the SNMP configuration widgets.
		fillContents();
	}
	
	/**
	 * Add all the SNMP related widgets to the group.
	 */
	void fillContents() {
		
		// Draw operation label; the buttons below are left aligned and indented.
		Widgets.createGroupLabel(top, "Operation");
		// The enable, operation counters and association tracking buttons each get a copy of
		// this GridData (a layout caches sizes in it), so all three get the same 8 pixel indent.
		GridData operationLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		operationLabelGridData.horizontalIndent = 8;

		// Add enable SNMP button.
		enableButton = Widgets.createCheckButton(top, " Enable SNMP", false);
		enableButton.setLayoutData(operationLabelGridData);
		
		// Draw communication with AgentX master label.
		Widgets.createGroupLabel(top, "Communication with AgentX master");

		// Add a composite to this group's shell
		Composite agentCommunicationComposite = new Composite(top, SWT.NONE);
		agentCommunicationComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Six columns hold the internet row: radio, protocol combo, host label, host text, port
		// label and port spinner.
		GridLayout agentCommunicationlayout = new GridLayout(6, false);
		agentCommunicationComposite.setLayout(agentCommunicationlayout);
		
		// Create Domain Socket button.
		domainSocketButton = new Button(agentCommunicationComposite, SWT.RADIO);
		domainSocketButton.setText("Domain socket:");
		domainSocketButton.setSelection(true);
		GridData domainSocketCenterGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		domainSocketButton.setLayoutData(domainSocketCenterGridData);			
		
		// Create domain socket text box. Grid data states it should fill the remaining five cells.
		domainSocketText = new Text(agentCommunicationComposite, SWT.BORDER);
		// Spans the five columns after the radio button so the domain socket name lines up under
		// the internet row.
		GridData domainSocketFillGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		domainSocketText.setLayoutData(domainSocketFillGridData);
		
		// Create Internet Socket Radio Button.
		internetButton = new Button(agentCommunicationComposite, SWT.RADIO);
		internetButton.setText("Internet protocol:");
		internetButton.setSelection(false);
		internetButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				
		// Create Protocol Binding drop down box.
		inProtoCombo = new Combo(agentCommunicationComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The item order is relied on elsewhere: index 0 is TCP and index 1 is UDP, in both
		// parseInSocket and updateEditor.
		String[] protocols = { "TCP", "UDP"};
		inProtoCombo.setItems(protocols);
		inProtoCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));		
		
		// Create Host Binding Label.
		VLabel bindingHostLabel = new VLabel(agentCommunicationComposite, SWT.NONE);
		bindingHostLabel.setText(" Host:");
		bindingHostLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// Create Host Binding Textbox.
		inHostText = new Text(agentCommunicationComposite, SWT.BORDER);
		inHostText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Create Host Port Binding Label.
		VLabel hostPortBindingLabel = new VLabel(agentCommunicationComposite, SWT.NONE);
		hostPortBindingLabel.setText(" Port:");
		hostPortBindingLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// Create Host Port Binding Spinner.
		inPortSpinner = new Spinner(agentCommunicationComposite, SWT.BORDER);
		// Port range is 1 to 65535; 705 matches the port in the default socket string in
		// displayDefaults.
		inPortSpinner.setMinimum(1);
		inPortSpinner.setMaximum(65535);
		inPortSpinner.setSelection(705);
		
		inPortSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		
		// Created Publish Information Label.
		Widgets.createGroupLabel(top, "Published information");
		
		// Create operation counters button
		opCountersButton = Widgets.createCheckButton(top, "Operation counters", false);
		opCountersButton.setLayoutData(GridDataFactory.createFrom(operationLabelGridData).create());
		
		// Create Association Tracking Button.
		assocsButton = Widgets.createCheckButton(top, "Association tracking", false);
		assocsButton.setLayoutData(GridDataFactory.createFrom(operationLabelGridData).create());
		
		//Display the default values.
		displayDefaults();
		
		//Automatically detect if there are any user changes and update Directory Editor dirty state.
		setupListeners();
		
		//Set the tool tips.
		setupToolTips();
	}
	
	/**
	 * Sets up the tool tips for the widgets of this class.
	 */
	private void setupToolTips() {
		
		enableButton.setToolTipText("Enable monitoring of the DSA with SNMP/AgentX");
		
		domainSocketButton.setToolTipText("Communicate with the AgentX master via a domain socket (UNIX only)");
		
		domainSocketText.setToolTipText("UNIX domain socket name");
		
		internetButton.setToolTipText("Communicate with the AgentX master via an Internet protocol socket");

		inProtoCombo.setToolTipText("Internet transport used to communicate with AgentX master");
		
		inHostText.setToolTipText("Hostname or address of the AgentX master");
		
		inPortSpinner.setToolTipText("Port on which the AgentX master listens");
		
		opCountersButton.setToolTipText("Enable publishing of operation counters");

		assocsButton.setToolTipText("Enable publishing of connections to the DSA");
		
	}
	
	/**
	 * Internet socket specification. 
	 */
	private class InSocketSpec {
		public int proto;
		public String host;
		public int port;
		
		public InSocketSpec() {
			proto = -1;
			host = null;
			port = -1;
		}
		
		public boolean valid() {
			return ((proto >= 0) 			&& 
        			(host != null) 			&& 
        			(host.length() > 0) 	&&
        			(port > 0));
		}
	}
	
	/**
	 * Add listener for each component.
	 */
	private void setupListeners() {
		//Whether SNMP is enabled
		enableButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Acts only when the checkbox differs from the stored value; redisplay then
				// refreshes the enablement of every other widget.
				if (!(new Boolean(enableButton.getSelection()).equals(configEntry.getSNMP()))) {
					updateEditor();
					redisplay();
				}
			}
		});

		//AgentX: Unix domain socket used?
		domainSocketButton.addSelectionListener(new SelectionAdapter() {
											public void widgetSelected(SelectionEvent e) {
												// The text field is disabled only while internet
												// mode is shown, so this acts only on an actual
												// switch to domain socket mode.
												if (!domainSocketText.getEnabled()){
													//Unix domain socket selected
													updateEditor();
													redisplay();
												}
											}});
		
		//Unix domain socket name change
		domainSocketText.addModifyListener(new ModifyListener() {
										   public void modifyText(ModifyEvent e) {
											   updateEditor();
										   }
		});
		
		//Internet protocol socket used?
		internetButton.addSelectionListener(new SelectionAdapter() {
												public void widgetSelected(SelectionEvent e) {
													// Host text is disabled only while domain socket
													// mode is shown, so only a switch to internet mode
													// updates and redisplays.
													if (!inHostText.getEnabled()) {
														//Internet protocol socket selected
														updateEditor();
														redisplay();
													}
												}});
		
		//Binding protocol changed
		inProtoCombo.addSelectionListener(new SelectionAdapter() {
										 public void widgetSelected(SelectionEvent e) {
											 updateEditor();
										 }});
		
		//Host name changed
		inHostText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateEditor();
			}
		});
		
		//Port number changed
		inPortSpinner.addSelectionListener(new SelectionAdapter() {
											public void widgetSelected(SelectionEvent e) {
												updateEditor();
											}});
		
		// The selection listener catches arrow clicks and the modify listener catches typed
		// digits.
		inPortSpinner.addModifyListener(new ModifyListener() {
										public void modifyText(ModifyEvent e) {
											updateEditor();
										}});
		
		//Enable operation counters
		opCountersButton.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										updateEditor();
									}});
		
		//Enable association tracking
		assocsButton.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										updateEditor();
									}});
	}	
	
	
	/**
	 * Update the Directory Editor, with user data.
	 */
	private void updateEditor() {
		// configEntry stays null until the first redisplay, so earlier widget events change
		// nothing.
		if (configEntry == null) {
			return;
		}
		
		//Flag determining if SNMP is to be enabled.
		Boolean enabled = new Boolean(enableButton.getSelection());
		
		// Define local variables to set agent Data.
		String agentXSocket = null;
		
		// If internet button was selected.
		if (internetButton.getSelection()) {
			// Builds "proto:host:port", e.g. TCP, localhost and 705 give "tcp:localhost:705". With
			// no protocol selected the string starts with ":", and parseInSocket reads it back as
			// not an internet socket.
			String proto = new String("");
			
			if (inProtoCombo.getSelectionIndex() == 0) {
				proto = proto + "tcp";
			} else if (inProtoCombo.getSelectionIndex() == 1) {
				proto = proto + "udp";
			}
			
			proto = proto + ":";
			proto = proto + inHostText.getText();
			proto = proto + ":";
			proto = proto + inPortSpinner.getText();
			
			agentXSocket = proto;
		} else {
			agentXSocket = domainSocketText.getText();
		}
		
		// Stays null unless at least one flag is set; no empty MonitorMode is ever stored.
		MonitorMode monitorMode = null;
		
		boolean counters = opCountersButton.getSelection();
		boolean assocs  = assocsButton.getSelection();
		
		if (counters || assocs) {
			monitorMode = new MonitorMode();
			
			if (counters) {
				monitorMode.setFlag(Flag.COUNTERS);
			}
			
			if (assocs) {
				monitorMode.setFlag(Flag.ASSOCS);
			}
		}
		
		configEntry.setSNMP(enabled);
		configEntry.setAgentXSocket(agentXSocket);
		configEntry.setMonitorMode(monitorMode);
		
		//Set the Directory Editor to dirty mode as there are user changes.
		setChanges(configEntry.hasChanges(), true);
	}
	
	/**
	 * Display the default values for GUI.
	 */
	private void displayDefaults() {
		//Set the default values.
		String inSocketDefault = "tcp:localhost:705";
        	
		domainSocketText.setText("/var/agentx/master");
		
		// The default goes through the same parser as stored values, so combo, host and port are
		// filled consistently.
		InSocketSpec inSocket = parseInSocket(inSocketDefault);
		
		if (inSocket.valid()) {
			inProtoCombo.select(inSocket.proto);
			inHostText.setText(inSocket.host);
			inPortSpinner.setSelection(inSocket.port);
		}
	}
	
	/**
	 * Parse Internet Socket string.
	 * @param agentXSocket The socket string in the form protocol:host:port.
	 * @return The parsed specification; invalid if the string is not an Internet socket.
	 */
	private InSocketSpec parseInSocket(String agentXSocket) {
		InSocketSpec result = new InSocketSpec();
		if (agentXSocket != null) {
			agentXSocket = agentXSocket.trim();
        		 
			// Only all-lower or all-upper prefixes match; a mixed-case prefix leaves proto at -1
			// and the spec invalid.
			if (agentXSocket.startsWith("tcp:") || agentXSocket.startsWith("TCP:")) {
				result.proto = 0;
			}
			
			if (agentXSocket.startsWith("udp:") || agentXSocket.startsWith("UDP:")) {
				result.proto = 1;
			}
			
			// A domain socket path without colons yields one part, so host stays null and the spec
			// is invalid.
			String[] inSocketParts = agentXSocket.split(":");		            	
			
			if (inSocketParts.length > 1) {
            	result.host = inSocketParts[1];
			}
            	
			// Only exactly three parts set a port; any extra colon in the host leaves port at -1.
			if (inSocketParts.length == 3) {
				// The port is read as decimal ("0705" gives 705); non-numeric text leaves it at -1.
				try {
					result.port = Integer.parseInt(inSocketParts[2]);
				} catch (NumberFormatException e) {
					// not an internet socket
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Refresh the GUI.
	 */
	void redisplay() {

		// The entry is fetched again on every refresh, so later edits go to the current config
		// entry. It is handed to the listeners only once every widget shows it: setText fires
		// updateEditor, which would write the half-set widgets back into the entry.
		configEntry = null;
		final ConfigEntry entry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();

		// Set the title of and the description of the configuration page.
		setTitle("SNMP Configuration", "Configuration of the SNMP subagent and information that DSA publishes.");

		String agentXSocket = entry.getAgentXSocket();
		MonitorMode monitorMode = entry.getMonitorMode();
		boolean enabled = entry.getSNMP();		
		enableButton.setSelection(enabled);
		
        if (agentXSocket != null) {
        	agentXSocket = agentXSocket.trim();
        }
        
        InSocketSpec inSocket = parseInSocket(agentXSocket);
		
        if (inSocket.valid()) {
        	domainSocketButton.setSelection(false);
        	internetButton.setSelection(true);
        	inProtoCombo.select(inSocket.proto);
    		inHostText.setText(inSocket.host);
    		inPortSpinner.setSelection(inSocket.port);
        } else {
        	domainSocketButton.setSelection(true);
        	internetButton.setSelection(false);
        	// A null socket keeps whatever name the field already shows, such as the default from
        	// displayDefaults.
        	if (agentXSocket != null) {
        		domainSocketText.setText(agentXSocket);
        	}
        }				
				
		if (monitorMode != null) {
			boolean counters_new = monitorMode.hasFlag(Flag.COUNTERS);
			
			if (counters_new != opCountersButton.getSelection()) {
				opCountersButton.setSelection(counters_new);
			}
			
			boolean assocs_new = monitorMode.hasFlag(Flag.ASSOCS);
			
			if (assocs_new != assocsButton.getSelection()) {
				assocsButton.setSelection(assocs_new);
			}
			
		} else {
			if (opCountersButton.getSelection()) {
				opCountersButton.setSelection(false);
			}
			
			if (assocsButton.getSelection()) {
				assocsButton.setSelection(false);
			}			
		}
		
		// Configure enablement.
		domainSocketButton.setEnabled(enabled);
		internetButton.setEnabled(enabled);
		boolean inAddress = inSocket.valid();
		// Field enablement also marks the current mode, which the radio button listeners test to
		// detect a mode switch.
		domainSocketText.setEnabled(enabled && !inAddress);
		inProtoCombo.setEnabled(enabled && inAddress);
		inHostText.setEnabled(enabled && inAddress);
		inPortSpinner.setEnabled(enabled && inAddress);
		opCountersButton.setEnabled(enabled);
		assocsButton.setEnabled(enabled);
		configEntry = entry;
	}
	
}
