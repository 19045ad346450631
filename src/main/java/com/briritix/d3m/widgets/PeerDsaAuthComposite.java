/*
 * Edits peer authentication: the mode and password sent when initiating, and the modes and
 * password expected when responding. A StackLayout switches between a basic panel, where one mode
 * and password apply in both directions, and an advanced panel that sets each direction
 * separately. Changes from either panel are copied into the shared fields sndAuthMode,
 * exAuthModes, sndPwd and exPwd, and then the optional update listener is notified. Whether the
 * settings need the advanced panel is worked out from these fields by isAdvanced rather than
 * stored.
 */
package com.briritix.d3m.widgets;

import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.config.Protocol;
import com.briritix.dsapigui.widgets.AuthModesComposite;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PeerDsaAuthComposite extends Composite {

	/**
	 * These are the current settings; both panels read and write them, and getAuthData builds its
	 * result from them.
	 */
	private PeerAuthMode sndAuthMode=PeerAuthMode.None;
	private List<PeerAuthMode> exAuthModes=new ArrayList<PeerAuthMode>();
	private String sndPwd=null;
	private String exPwd=null;
	private StackLayout stackLayout=new StackLayout();
	private AuthModesComposite basicComposite;
	private AdvancedPeerDsaAuthComposite advancedComposite;
	private Composite advancedComp;
	private Composite simpleComp;
	private String advModeTtStr="Use advanced options to configure different authentication modes for initiating and responding";
	private String simpleModeTtStr="Use the same authentication modes for initiating and responding";
	private IChangeListener updateListener;
	private Button simpleButton;
	private Protocol protocol;
	
	public PeerDsaAuthComposite(Composite parent, int style, Protocol protocol) {
		super(parent, style);
		this.setLayout(new GridLayout());
		
		this.protocol=protocol;
		// For DISP the starting mode in both directions is Name instead of None.
		if(this.protocol==Protocol.DISP){
			sndAuthMode=PeerAuthMode.Name;
			exAuthModes.add(PeerAuthMode.Name);
		}
		Composite stackComp=new Composite(this,SWT.NONE);
		stackComp.setLayout(stackLayout);
		stackComp.setLayoutData( new GridData( GridData.FILL_BOTH ));
		List<PeerAuthMode> allowedModes=ConfigUtil.getAllowedModes(protocol);
		simpleComp=new Composite(stackComp,SWT.NONE);
		SWTUtil.setGridLayout(simpleComp, 2);
		simpleComp.setLayoutData( new GridData( GridData.FILL_BOTH ));
		
		basicComposite=new AuthModesComposite(simpleComp,SWT.NONE,"Password","Bind password to use for authentication against the peer",allowedModes, "Use the same authentication in both directions");
		basicComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		basicComposite.setUpdateListener(new IChangeListener(){

			public void updateOccurred() {
				setParametersFromBasic();
			}});
			// Switches to the advanced panel after first copying the basic values into the fields,
			// so the advanced panel starts from them.
			Button button=new Button(simpleComp,SWT.PUSH);
			button.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
			button.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					stackLayout.topControl= advancedComp;
					advancedComp.getParent().layout();
					setParametersFromBasic();
					advancedComposite.setAuthData(new PeerAuthData(sndAuthMode,exAuthModes,sndPwd,exPwd));
					
				}});
			button.setText("Advanced mode");
			button.setToolTipText(advModeTtStr);
			advancedComp=new Composite(stackComp,SWT.NONE);
			SWTUtil.setGridLayout(advancedComp, 2);
			advancedComp.setLayoutData( new GridData( GridData.FILL_BOTH ));
			advancedComposite=new AdvancedPeerDsaAuthComposite(advancedComp,SWT.NONE,ConfigUtil.getAllowedModes(protocol));
			
			advancedComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
			advancedComposite.setUpdateListener(new IChangeListener(){
				public void updateOccurred() {
					setParametersFromAdvanced();
				}
			});
			// Kept as a field because updateGui enables it only while the settings fit basic mode.
			this.simpleButton=new Button(advancedComp,SWT.PUSH);
			simpleButton.setText("Basic mode");
			simpleButton.setToolTipText(simpleModeTtStr);
			simpleButton.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
			simpleButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Going back loads only the sending mode and password into the basic panel,
					// then reads them back so the expected side mirrors the sending side.
					stackLayout.topControl= simpleComp;
					simpleComp.getParent().layout();
					basicComposite.setValues(sndAuthMode, sndPwd);
					setParametersFromBasic();
				}
			});
	}
	/**
	 * Copies the basic panel's single mode and password into both the sending and expected fields,
	 * then refreshes the Basic mode button and notifies the listener.
	 */
	private void setParametersFromBasic(){
		sndAuthMode=basicComposite.getPeerAuthMode();
		sndPwd=basicComposite.getSimpleBindPassword();
		exAuthModes.clear();
		exAuthModes.add(sndAuthMode);
		exPwd=basicComposite.getSimpleBindPassword();
		updateGui();
		notifyListener();
	}
	public void setX509Enabled(boolean enable){
		basicComposite.setX509Enabled(enable);
		advancedComposite.setX509Enabled(enable);
	}

	private void setParametersFromAdvanced() {
		sndAuthMode=advancedComposite.getAuthModeISend();
		sndPwd=advancedComposite.getPwdISend();
		exAuthModes.clear();
		exAuthModes.addAll(advancedComposite.getAuthModesIExpect());
		exPwd=advancedComposite.getPwdIExpect();
		updateGui();
		notifyListener();
	}

	public PeerAuthData getAuthData(){
		return isValid()?new PeerAuthData(this.sndAuthMode, this.exAuthModes, this.sndPwd, this.exPwd):null;
	}
	/**
	 * Validity is checked on the panel that matches the current settings as judged by isAdvanced,
	 * not on whichever panel is on top.
	 */
	public boolean isValid(){
		if(isAdvanced()){
			return advancedComposite.isValid();
		}
		else
		{
			return basicComposite.isValid();
		}
	}
	public boolean isThereAWarning(){
		if(isAdvanced()){
			return advancedComposite.isWarning();
		}
		else
		{
			return basicComposite.isWarning();
		}
	}
	private void notifyListener() {
		if(updateListener!=null)
			updateListener.updateOccurred();
		
	}
	public void setUpdateListener(IChangeListener updateListener) {
		this.updateListener = updateListener;
	}
	/**
	 * A null argument resets to the protocol default, which is Name both ways for DISP and None
	 * otherwise, with no passwords.
	 */
	public void setAuthData(PeerAuthData data){
		if(data!=null){
			this.sndAuthMode=data.getAuthModeISend();
			this.exAuthModes=data.getAuthModesIExpect();
			this.sndPwd=data.getPasswordISend();
			this.exPwd=data.getPasswordIExpect();
		}
		else{
			sndAuthMode=protocol==Protocol.DISP?PeerAuthMode.Name:PeerAuthMode.None;
			exAuthModes.clear();
			exAuthModes.add(sndAuthMode);
			sndPwd=null;
			exPwd=null;
		}
		// The listener is detached while both panels are filled, so it is not notified during
		// loading, and it is restored at the end.
		IChangeListener updateListener = this.updateListener;
		this.setUpdateListener(null);
		this.basicComposite.setValues(sndAuthMode, sndPwd);
		advancedComposite.setAuthData(new PeerAuthData(sndAuthMode,exAuthModes,sndPwd,exPwd));
		// The panel shown follows the loaded data: it is advanced whenever the two directions
		// differ.
		if(this.isAdvanced()){
			stackLayout.topControl= advancedComp;
			advancedComp.getParent().layout();
		}
		else{
			stackLayout.topControl= simpleComp;
			simpleComp.getParent().layout();
		}
		updateGui();
		this.setUpdateListener(updateListener);
	}
	private void updateGui(){
		simpleButton.setEnabled(!isAdvanced());
	}
	
	/**
	 * Settings count as basic only when there is exactly one expected mode, it equals the sending
	 * mode, and the passwords match per checkEqualsWhenNull. Any other case is advanced, including
	 * a null mode or list; for example, sending Name while expecting [Name, None] is advanced.
	 */
	public boolean isAdvanced(){
		boolean result=false;
		if(sndAuthMode!=null &&
		   exAuthModes!=null && 
		   exAuthModes.size()==1 &&
		   sndAuthMode==exAuthModes.get(0) &&
		   BriritixUtil.checkEqualsWhenNull(sndPwd,exPwd))
			result=true;
		
		
		return result==false;
	}
	
}
