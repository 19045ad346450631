/*
 * Shows one directory server profile as a window with five editor tabs (configuration, shadow
 * agreements, databases, peer DSAs, logging) and a toolbar of Create (a drop-down), Remove and
 * Refresh. Each Create entry and Refresh call doAction, which reloads all objects in a background
 * task and then runs the matching creation dialog or wizard in the foreground. Depending on
 * whether bind profiles changed, it then redisplays the bind profile list or updates this window.
 * The tab whose editor drives the Remove button is held in currItem, with removeEnabled.
 * editInProgress is raised while a dialog is open or an editor is invalid, and getEditInProgress
 * reports it. The status bar shows the bind state and the last reload time.
 */
package com.briritix.d3m;

import com.briritix.d3m.D3MNonTaskUtil.D3MFunction;
import com.briritix.d3m.editors.ConfigurationEditor;
import com.briritix.d3m.editors.D3MEditor;
import com.briritix.d3m.editors.GdamEditor;
import com.briritix.d3m.editors.LoggingEditor;
import com.briritix.d3m.editors.PeerDsaEditor;
import com.briritix.d3m.editors.ShadowingEditor;
import com.briritix.d3m.images.D3MImages;
import com.briritix.d3m.wizard.ShadowAgreementWizard;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.NoSuchEntryException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.dsapi.config.Schema;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.DsapiGuiUtils;
import com.briritix.dsapigui.dialog.NewGDAMDialog;
import com.briritix.dsapigui.dialog.NewPeerDialog;
import com.briritix.dsapigui.dialog.SetupFailoverDialog;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.dialog.ConfirmDeleteDialog;
import com.briritix.swt.dialog.DX_Filename;
import com.briritix.swt.dialog.DX_Label;
import com.briritix.swt.dialog.ExtensibleDialog;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.util.Briritix;

import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The D3MAppWindow displays information about a specific dsapi profile.
 */

public class D3MAppWindow extends D3MWindow {
	
	/**
	 * The tab item folder.
	 */
	private TabFolder folder=null;
	
	/**
	 * The current selected tab item.
	 */
	private TabItem currItem=null;
	
	/**
	 * The toolbar item allowing removal of a selected editor item.
	 */
	private ToolItem removeItem=null;
	
	/**
	 * The toolbar item allowing creation of a new editor item.
	 */
	private ToolItem createItem=null;
	
	/**
	 * The toolbar item allowing a refresh of an editor's data.
	 */
	private ToolItem refreshItem=null;
	
	/**
	 * The dsa context associated with this window/editor.
	 */
	private final DSAContext dsaContext;
	
	/**
	 * The profile name associated with this window/editor.
	 */
	private final String profileName;

	/**
	 * The LDIF file name last used for a configuration dump.
	 */
	private static String lastLdifFilename = Briritix.getUserWorkingDir()+"dumpConfig.ldif";
		
	/**
	 * The available dsa editors.
	 */
	private ConfigurationEditor configurationEditor=null;
	/**
	 * Each editor is built once in addWindowContents and placed on its own tab; updateWindow and
	 * selectFunction use these fields directly, so they must be set before either is called.
	 */
	private ShadowingEditor shadowEditor=null;
	private GdamEditor gdamEditor=null;
	private PeerDsaEditor peerEditor=null;
	private LoggingEditor loggingEditor=null;
	
	/**
	 * The label of the create-mirror menu option.
	 */
	private static final String createMirrorOption = "Failover Mirror";

	/**
	 * Track whether the remove toolbar item is currently active or not.
	 */
	private boolean removeEnabled=false;
	
	/**
	 * Track whether an edit is currently in progress, so that we don't close unexpectedly.
	 */
	private boolean editInProgress=false;
	
	/**
	 * Running status text from setStatusMessage; updateStatus shows it only when the inherited
	 * statusOverride is null.
	 */
	private String statusMessage=null;
	
	/**
	 * Create and show an application window with the contents associated with
	 * the given dsa.
	 */
	public D3MAppWindow(DSAContext dsaContext, String profileName, MultiApplication app) {
		super(
				app,
				profileName+" - "+"M-Vault Console",
				false			
		);
		
		// Both final fields are assigned before createContents runs, so anything built there that
		// reads dsaContext or profileName sees them set.
		this.dsaContext = dsaContext;
		this.profileName = profileName;
		
		createContents(-1,580,null);
		
		// Fills the status bar from the context's last reload time, e.g. whether the session is
		// bound and when data was last refreshed.
		printStatus(dsaContext.lastReload);
	}
	
	/**
	 * @return This window's profile name.
	 */
	public String getProfileName() {
		return this.profileName;
	}

	/**
	 * @return The dsaContext associated with this window and its underlying editor(s).
	 */
	public DSAContext getDSAContext() {
		return this.dsaContext;
	}
	
	/**
	 * Builds the three tool items in the order Create, Remove, Refresh; each brace block keeps its
	 * local menu items and listeners apart.
	 */
	void addToolBarOptions() {
      {
         // A drop-down item whose selection listener below always pops up the menu, whether the
         // button or its arrow is pressed, since the event detail is not checked.
         createItem = new ToolItem(toolbar, SWT.DROP_DOWN);
         createItem.setEnabled(true);
         createItem.setText(" Create ");
         createItem.setImage(Icons.getIcon("add.png"));
         createItem.setToolTipText(
            "Create configuration objects, e.g. shadowing agreements."
         );
         
         // The menu items are final locals so that the MenuListener below can enable or disable
         // each one every time the menu opens.
         final Menu menu=new Menu(shell,SWT.POP_UP);
         
         final MenuItem supplierItem=new MenuItem(menu, SWT.PUSH);
         supplierItem.setText("Supplier Agreement");
         supplierItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               // Creation goes through doAction so directory data is reloaded before the dialog
               // opens.
               doAction(D3MFunction.CREATE_SUPPLIER);
            }
         });
         
         final MenuItem consumerItem=new MenuItem(menu, SWT.PUSH);
         consumerItem.setText("Consumer Agreement");
         consumerItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               doAction(D3MFunction.CREATE_CONSUMER);
            }
         });
         
         new MenuItem(menu, SWT.SEPARATOR);
         
         final MenuItem failoverItem=new MenuItem(menu, SWT.PUSH);
         failoverItem.setText("Failover Configuration");
         failoverItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               doAction(D3MFunction.CREATE_FAILOVER_CONFIGURATION);
            }
         });
         
         final MenuItem mirrorItem=new MenuItem(menu, SWT.PUSH);
         mirrorItem.setText("Failover Mirror");
         mirrorItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               doAction(D3MFunction.CREATE_FAILOVER_MIRROR);
            }
         });
         
         new MenuItem(menu, SWT.SEPARATOR);         
         
         final MenuItem gdamItem=new MenuItem(menu, SWT.PUSH);
         gdamItem.setText("Database");
         gdamItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               doAction(D3MFunction.CREATE_GDAM);
            }
         });
         
         final MenuItem peerItem=new MenuItem(menu, SWT.PUSH);
         peerItem.setText("Peer Configuration");
         peerItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               doAction(D3MFunction.CREATE_PEER);
            }
         });
         
         final MenuItem loggingMenuItem=new MenuItem(menu, SWT.PUSH);
         loggingMenuItem.setText("Log Stream");
         loggingMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               doAction(D3MFunction.CREATE_LOG_STREAM);
            }
         });
         
         // setup a dropdown list for the create button
         createItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               // The menu is anchored at the bottom-left corner of the Create item and mapped from
               // toolbar to display coordinates; e.g. bounds x=10, y=2, height=30 give a
               // toolbar-relative anchor of (10,32).
               final Rectangle bounds=createItem.getBounds();
               final Point anchor=new Point(bounds.x,bounds.y+bounds.height);
               final Point point=toolbar.getDisplay().map(toolbar,null,anchor);
               menu.setLocation(point);
               menu.setVisible(true);
            }
         });

         menu.addMenuListener(new MenuListener() {
            @Override
            public void menuShown(MenuEvent e) {
               // Enablement is recomputed from the current configuration entry each time the menu
               // is shown, so it follows any reload since the last opening.
               final BriritixDirectorySession ds=dsaContext.getDS();               
               
               // we can't do anything without a configuration entry
               final ConfigEntry config=ds.getConfigManager().getConfigEntry();
               // With no configuration entry, every one of the seven items is disabled.
               if(config==null) {
                  supplierItem.setEnabled(false);
                  consumerItem.setEnabled(false);
                  failoverItem.setEnabled(false);
                  mirrorItem.setEnabled(false);
                  gdamItem.setEnabled(false);
                  peerItem.setEnabled(false);
                  loggingMenuItem.setEnabled(false);
               } else {
                  // Database, peer and log stream creation only need a configuration entry to
                  // exist.
                  gdamItem.setEnabled(true);
                  peerItem.setEnabled(true);
                  loggingMenuItem.setEnabled(true);
                  
                  // we can't create a supplier shadow agreement if one is already a consumer
                  supplierItem.setEnabled(config.isStandAloneOrMaster());

                  // we can't create a consumer shadow agreement if one already exists
                  consumerItem.setEnabled(config.isStandAlone());
                  
                  final DN directoryServerDN=ds.getDirectoryServerDN();
                  // A non-participant keeps isMaster false, so it may create a failover
                  // configuration but not a mirror; a participant may never create a new
                  // configuration and may create a mirror only if it is the actual master of its
                  // group.
                  boolean isParticipant=FailoverGroups.isFailoverParticipant(directoryServerDN);
                  boolean isMaster=false;
                     // If dsa is in the failover configuration, it could be created only for master 
                  if(isParticipant)
                  {

							DN groupDN = FailoverGroups
									.getGroupOfDSA(directoryServerDN);
                     // look up the failover group this dsa belongs to
                     isMaster = FailoverGroups.isActualMaster(groupDN, directoryServerDN);
                  }
                  // a failover configuration can only be created for a dsa
                  // that is not already a failover participant
                  failoverItem.setEnabled(!isParticipant);
                  //It could be created only for master dsa.
                  mirrorItem.setEnabled(isMaster);
               }
            }
            // Nothing to reset when the menu closes, since menuShown sets every item's state
            // afresh.
            public void menuHidden(MenuEvent e) {}
         });
      }
      {
         removeItem=new ToolItem(toolbar, SWT.PUSH);
         removeItem.setText(" Remove ");
         removeItem.setImage(Icons.getIcon("remove.png"));
         // Starts disabled; it is turned on later by updateRemoveButton or by an editor's remove
         // listener.
         removeItem.setEnabled(false);
         removeItem.setToolTipText("Remove the selected configuration object.");
         removeItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               // the editor on the current tab
               final D3MEditor editor=(D3MEditor)currItem.getControl();
               
               // show the delete-confirmation dialog
               editInProgress=true;
               final int cancel=
                  new ConfirmDeleteDialog(shell,editor.getItemName()).open();
               // Any non-zero result from the dialog counts as a cancel, and nothing is removed.
               if(cancel!=0) {
                  editInProgress=false;
                  return;
               }
               
               // Removal is left to the editor of the current tab, which acts on its own selected
               // item.
               editor.remove();
               editInProgress=false;
            }
         });
      }
      {
         refreshItem=new ToolItem(toolbar, SWT.PUSH);
         refreshItem.setText(" Refresh ");
         refreshItem.setImage(Icons.getIcon("reload.png"));
         refreshItem.setToolTipText("Refresh all data.");
         refreshItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               // REFRESH matches no case in doAction's foreground switch, so only the background
               // reload and the Remove button update run for it.
               doAction(D3MFunction.REFRESH);
            }
         });
      }
	}
	
	void addWindowContents() {
      // The folder fills the shell in both directions.
      folder=new TabFolder(shell,SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		folder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Tabs whose control is not a D3MEditor are ignored entirely, so currItem always
				// refers to an editor tab. The folder's own selection is taken, as an event posted
				// earlier (when the first tab was added) may name a tab that is no longer shown.
				final TabItem newItem=folder.getSelection()[0];
                Control control=newItem.getControl();
                if (!(control instanceof D3MEditor))
                   return; 
				// Leaving an editor that is invalid or has unsaved changes is refused: the old tab
				// is selected again, a cancel dialog is raised and currItem stays as it was.
				boolean allowChange=true;
				if(newItem!=currItem) {
					if(currItem!=null) {
						final D3MEditor currEditor=(D3MEditor)currItem.getControl();
						if(currEditor!=null && (!currEditor.isValid() || currEditor.hasChanges())) {
							allowChange=false;
							folder.setSelection(currItem);
							D3MUtil.raiseCancelDialog(shell);
						}
					}
					// Once the change is allowed, the Remove button is recomputed from the new
					// tab's editor.
					if(allowChange==true) {
						currItem=newItem;
						updateRemoveButton();
						
						// redisplay the peer editor when its tab is selected
						final D3MEditor newEditor=(D3MEditor)currItem.getControl();
						// The peer editor is redisplayed each time its tab is selected, not only
						// at construction.
						if(newEditor==peerEditor) {
							peerEditor.redisplay();
						}
					}
				}
			}
		});

		// The configuration tab is created first and becomes currItem, so currItem is non-null
		// before any toolbar action can run; the other tabs' items are not kept.
		configurationEditor=new ConfigurationEditor(folder,this.dsaContext);
		currItem=createEditor(configurationEditor,"Configuration", D3MImages.configIcon);
		shadowEditor=new ShadowingEditor(folder,this.dsaContext);
		createEditor(shadowEditor,"Shadow Agreements", Icons.getIcon("editcopy.png"));
		gdamEditor=new GdamEditor(folder,this.dsaContext);
		createEditor(gdamEditor,"Databases", Icons.getIcon("cp.png"));
		peerEditor=new PeerDsaEditor(folder,this.dsaContext);
		createEditor(peerEditor,"Peer DSAs", Icons.getIcon("network-workgroup.png"));
		loggingEditor=new LoggingEditor(folder,this.dsaContext);
		createEditor(loggingEditor,"Logging",Icons.getIcon("entry.png"));
		folder.setFocus();
	}
	
	/**
	 * Wires an editor's update and remove listeners to the toolbar, then wraps it in a new tab;
	 * call order sets tab order.
	 */
	private TabItem createEditor(final D3MEditor<?> editor,String name,Image image) {
		editor.setLayoutData(new GridData(GridData.FILL_BOTH) );
		editor.addUpdateListener(new UpdateListener() {
			public void updated(boolean valid) {
				// An invalid editor marks an edit in progress and disables all three tool items;
				// when it becomes valid, Remove returns only if removeEnabled is also true, e.g.
				// valid=true with removeEnabled=false leaves Remove off.
				editInProgress=!valid;
				createItem.setEnabled(valid);
				removeItem.setEnabled(valid&removeEnabled);
				refreshItem.setEnabled(valid);
			}
		});

		editor.addRemoveListener(new UpdateListener() {
			public void updated(boolean valid) {
				// hook up the listeners for the remove button
				final D3MEditor currEditor=(D3MEditor)currItem.getControl();
				if(editor==currEditor) {
					removeEnabled=valid;
					removeItem.setEnabled(valid);
				}
			}
		});
		TabItem item=new TabItem(folder,SWT.NONE);
		item.setText(name);
		item.setImage(image);
		item.setControl(editor);
		// Gives the editor a link back to its own tab item.
		editor.setTabItem(item);
		return item;
		
	}
	
	protected void addFileMenuOptions() {
      // Ctrl+Shift+D opens the configuration dump dialog.
      MenuItem item=new MenuItem(fileMenu,SWT.NONE);
      item.setAccelerator(SWT.CTRL | SWT.SHIFT | 'd');
      item.setText("&Dump Configuration...");
      item.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            // An anonymous subclass with an empty body and no parent shell.
            final ExtensibleDialog ed=new ExtensibleDialog(
               null,
               "Dump Configuration"
            ) {/* empty*/};

            new DX_Label(
               ed,
               "This operation will save the DSA's configuration as an LDIF "+
               "file.  Note that the file may contain sensitive data, so it "+
               "should be treated with appropriate care.",
               false,
               false
            );
            
            final DX_Filename fileNameWidget=new DX_Filename(
               ed,
               null,
               "LDIF file: ",
               false,
               false,
               "ldif",
               lastLdifFilename
            );

            // On cancel the remembered file name is left unchanged.
            if(Window.OK!=ed.open()) return;

            // The field is static, so the last chosen name is shared by every window of this class
            // and prefills the next dump; it starts as dumpConfig.ldif in the user working
            // directory.
            lastLdifFilename=fileNameWidget.getResult();
            
            // only dump the configuration subtree
            DsapiGuiUtils.doLDIFDump(
               dsaContext.getDS(),
               shell,
               lastLdifFilename,
               Schema.d3ConfigDN,
               -1,
               true,
               false,
               false,
               null
            );
         }
      });

      item=new MenuItem(fileMenu,SWT.NONE);
      // Ctrl+Shift+C closes this window.
      item.setAccelerator(SWT.CTRL | SWT.SHIFT | 'c');
      item.setText("&Close");
      item.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            D3MAppWindow.this.close(false);
         }
      });
	}

	/**
	 * Show the status override if set, otherwise the running status message.
   */
   public void updateStatus() {
		// The override takes precedence over the running message; with both null the status text
		// is cleared to "".
		String msg=this.statusOverride;
		if(msg==null) {
			msg=this.statusMessage;
		}
		if(msg==null) {
			msg="";
		}
		this.statusText.setText(msg);
   }
   
   /**
    * A convenience method to convert a specific String into a status message.
    * The function sets the running message and calls updateStatus to avoid
    * inconsistencies.
    * @param msg the message to use.
    */
	private void setStatusMessage(String msg) {
		// msg must be non-null, since new String(null) throws NullPointerException; the copy is
		// then shown through updateStatus.
		this.statusMessage=new String(msg);
		updateStatus();
	}
	
	void printStatus(Date reloadTime) {
		// A null server DN is shown as "<unavailable>", giving e.g. Session is not bound for
		// "<unavailable>". Last data refresh: followed by the formatted time.
		final DN dsaDN=getDSAContext().getDS().getDirectoryServerDN();
		final String dsaName=(dsaDN==null)
				? "<unavailable>"
				: dsaDN.toString()
		;
		final BriritixDirectorySession ds = dsaContext.getDS();
		setStatusMessage(
				"Session is "+(ds.isBound()?"":"not ")+"bound for \""+dsaName+"\". "+
				"Last data refresh: "+D3MUtil.formatDateForMe(reloadTime)
		);
	}
	
	public void updateWindow() {
		// Redisplays each editor and then the status line; all five editors must already exist.
		shadowEditor.redisplay();
		peerEditor.redisplay();
		gdamEditor.redisplay();
		loggingEditor.redisplay();
		configurationEditor.redisplay();
		// refresh the status message to show the current time of reload
		printStatus(this.dsaContext.lastReload);
	}

   /**
    * Runs one toolbar function as a task: the background step reloads all directory objects, and
    * the foreground step opens the creation UI for the chosen function.
    */
   private void doAction(final D3MFunction d3mFunction) {
      new D3MTask(
         shell,
         "Refreshing directory server data",
         "Refresh directory server data",
         false,
         true
      ) {
         @Override
         public void d3mBGTask() throws DSAPIException {
            // reload all the objects
            dsaContext.reloadAllObjects();
            // After a reload with no configuration entry, an exception is thrown instead of
            // continuing, since the creation steps read that entry, e.g. createFailoverConfig
            // takes the DSA DN from it.
            if(dsaContext.getDS().getConfigManager().getConfigEntry()==null)
                    throw new ReadFailedException("Can not proceed further.",new NoSuchEntryException("Config entry was not read."));
         }

         @Override
         public void d3mFGTask() {
            // changed means the bind profile list was modified and leads to redisplayBindProfiles;
            // otherwise updated leads to dsaContext.updateWindow. GDAM, log stream and failover
            // configuration leave changed false, so they take the updateWindow path, while the
            // default branch takes neither.
            boolean updated=true;
            boolean changed=false;
            // Marks an edit in progress for as long as a dialog or wizard is open.
            editInProgress=true;
            switch(d3mFunction) {
            case CREATE_CONSUMER:
               changed=createShadowAgreement(true);
               break;
            case CREATE_SUPPLIER:
               changed=createShadowAgreement(false);
               break;
            case CREATE_GDAM:
               createGDAM();
               break;
            case CREATE_PEER:
               changed=createPeer();
               break;
            case CREATE_LOG_STREAM:
               loggingEditor.createNewLogStream();
               break;
            case CREATE_FAILOVER_CONFIGURATION:
               createFailoverConfig();
               break;
            case CREATE_FAILOVER_MIRROR:
               changed=createMirrorServer();
               break;
            default:
               updated=false;
               break;
            }
            editInProgress=false;

            if(changed) {
               D3MApp.dsaWindow().redisplayBindProfiles();
            } else if(updated) {
               dsaContext.updateWindow();
            }

            // The current editor's items may have changed, so whether Remove applies is
            // recomputed.
            updateRemoveButton();
         }

         @Override
         public boolean d3mTaskException(Exception ex) {
            // Returns true only for DSAPIException and its subclasses.
            if(ex instanceof DSAPIException) return true;
            return false;
         }
      }.start();
   }
   
   /**
    * Sets Remove from the current tab editor's isRemovable and keeps removeEnabled in step, so the
    * update listener can restore the same state later.
    */
   private void updateRemoveButton() {
		final D3MEditor editor = (D3MEditor)currItem.getControl();
		removeEnabled=editor.isRemovable();
		removeItem.setEnabled(removeEnabled);
   }
   
   private boolean createShadowAgreement(boolean forConsumer) {
		final ShadowAgreementWizard wizard=new ShadowAgreementWizard(
				dsaContext.getDS().getDirectoryServerDN(),
				forConsumer
		);
		new BriritixWizardDialog(shell,wizard).open();
		// The wizard's flag for a bind profile list change lets doAction choose between
		// redisplayBindProfiles and updateWindow.
		return wizard.getBPLModified();
   }
   
   private void createFailoverConfig() {
      final BriritixDirectorySession ds=dsaContext.getDS();
      final SetupFailoverDialog dialog=
         new SetupFailoverDialog(shell,ds.getDirectoryServerDN());
      // A cancelled dialog creates nothing.
      if(dialog.open()!=Window.OK) return;
      final DN failoverGroupDN=dialog.getGroupDN();
      
      // This DSA's DN, reported as the group's master
		final DN myDN=ds.getConfigManager().getConfigEntry().getDSADN();
      
      new D3MTask(
            shell,
            "Creating failover configuration",
            "Updating directory",
            false,
            true
      ) {
         @Override
         public void d3mBGTask() throws DSAPIException {
            // Creates the group in the background; the foreground step then reports it and
            // redisplays the configuration editor.
            ConfigUtil.createFailoverConfig(ds,failoverGroupDN);
         }

         @Override
         public void d3mFGTask() {
            D3MUtil.infoDialog(
               shell,
               "Failover Configuration Created",
               "The failover group \""+failoverGroupDN+"\" has been created.\n\n"+
               "The group currently contains a single master directory server "+
               "(master=\""+myDN+"\").\n\n"+
               "Use the \"Create->"+createMirrorOption+"\" menu option to "+
               "create failover mirrors"
            );
            configurationEditor.redisplay();
         }
      }.syncStart();
   }
   
   /**
    * Add a new Mirror server to the failover group that this server is a
    * part of.
    * @return <code>true</code> if changes were made to dSA/bind-profile
    *    bindings
    */
   private boolean createMirrorServer() {
		final BriritixDirectorySession ds = getDSAContext().getDS();
	   final DN directoryServerDN=ds.getDirectoryServerDN();
	   // A null result means the wizard was cancelled, so no mirror is added and false is
	   // returned.
	   final BindProfile mirrorBp=D3MApp.dsaWindow().runNewDSAWizard(
	      true,
	      directoryServerDN,
	      shell
	   );
	   if(mirrorBp!=null) {
	      // The new mirror's DN and presentation address come from the bind profile the wizard
	      // produced.
	      addMirrorServer(ds,mirrorBp.getKnownDsaDN(),mirrorBp.getKnownDsaPA());
	   }
	   return (mirrorBp!=null);
   }
   
   private void addMirrorServer(
         final BriritixDirectorySession ds,
         final DN dsaDN,
         final PresentationAddress pa
   ) {
      new D3MTask(
         shell,
         "Creating failover configuration",
         "Updating directory",
         false,
         true
      ) {
         @Override
         public void d3mBGTask() throws DSAPIException {
            // Adds the mirror in the background; the foreground step then refreshes the failover
            // table on the DSA window.
            ConfigUtil.addMirror(ds,dsaDN,pa);
         }

         @Override
         public void d3mFGTask() {
            D3MApp.dsaWindow().refreshFailoverTable();
         }
      }.syncStart();
   }
   
   private boolean createPeer() {
      final BriritixDirectorySession ds=dsaContext.getDS();
      final NewPeerDialog npd=new NewPeerDialog(
            shell,
            ds.getDirectoryServerDN(),
            ds.getConfigManager().getPeerManager()
      );
      npd.open();
      // Reports whether the bind profile list was modified, which steers doAction's redisplay.
      return(npd.getBPLModified());
   }
   
   private void createGDAM() {
      final BriritixDirectorySession ds=dsaContext.getDS();
      final NewGDAMDialog gdamDialog=new NewGDAMDialog(
            shell,
            ds,
            ds.getConfigManager().getGdamManager()
      );
      // The dialog's result is not read; doAction leaves changed false for databases, so
      // updateWindow follows.
      gdamDialog.open();
   }
   
   /**
    * Tell if the user's in the middle of editing anything; if so, we don't
    * want to let the window get closed.
    * @return <code>true</code> if there is an active edit window
    */
	public boolean getEditInProgress() {
		// The result depends only on editInProgress; a null currItem and every other case give
		// false.
		if(editInProgress) return true;
		if(currItem==null) return false;
		return false;
	}

   @Override
   void enableContents(boolean state) {
      // Only the tab folder is enabled or disabled here; the tool items keep their own state.
      this.folder.setEnabled(state);
   }

   /**
    * Switch to the correct tab and call the <code>changeTabAndSelectFunction()</code>
    * method.
    */
   public void selectFunction(final D3MFunction function,final Object... options) {
      // A null function is ignored.
      if(function==null) return;
      
      D3MEditor editor=null;
      
      // The two failover functions have no case here, so they, like any other function not listed,
      // leave editor null and nothing happens.
      switch(function) {
      case CREATE_CONSUMER:
      case CREATE_SUPPLIER:
      case CREATE_GDAM:
      case CREATE_PEER:
      case CREATE_LOG_STREAM:
      case REFRESH:
         // These creation functions and REFRESH take the same reload-then-act path as the toolbar.
         doAction(function);
         break;
         
      case DISPLAY_CONFIGURATION_ADDRESS:
      case DISPLAY_CONFIGURATION_OPERATION:
      case DISPLAY_CONFIGURATION_SUPERIORKNOWLEDGE:
      case DISPLAY_CONFIGURATION_SHADOWING:
         editor=configurationEditor;
         break;
         
      case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYPEERDSA:
      case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX:
      case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA:
      case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX:
         editor=shadowEditor;
         break;
         
      case DISPLAY_DATABASES:
         editor=gdamEditor;
         break;
         
      case DISPLAY_PEERDSAS:
         editor=peerEditor;
         break;
         
      case DISPLAY_LOGGING:
         editor=loggingEditor;
         break;
      }
      
      if(editor!=null) {
         // The chosen editor switches to its tab and applies the function with the given options.
         editor.changeTabAndSelectFunction(function,options);
      }
   }
}
