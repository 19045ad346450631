package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.FailoverEntry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The properties of the failover entry.
 *
 */
public class FailoverProperties extends D3MProperties
{
	/**
	 * The StackLayout used for this composite.
	 */
	private StackLayout mainStack = null;
	
	/**
	 * The TabFolder in which the configuration entry details are displayed,
	 * when failover is enabled.
	 */
	private TabFolder configuredTabFolder = null;
	
	/**
	 * The Composite in which a warning message is displayed, when failover is
	 * not enabled.
	 */
	private Composite notConfiguredComposite = null;
	
	/**
	 * The text containing the identity DN.
	 */
	private Text identityText = null;
	
	/**
	 * The text containing the master DN.
	 */
	private Text masterText = null;
	
	/**
	 * Constructor.
	 *
	 * @param d3mEditor the owner of this composite
	 */
	public FailoverProperties(final D3MEditor<TreeItem> d3mEditor)
	{
		// With ScrollType.NONE, top is a plain composite. fillContents() runs after super because
		// top is created there.
		super(d3mEditor, Widgets.ScrollType.NONE, SWT.NONE);
		fillContents();
	}
	
	/**
	 * Implementation of D3MProperties abstract method, to fill up the display.
	 */
	void fillContents() 
	{
		// The stack layout used for this composite.
		mainStack = new StackLayout();
		// Replaces the two-column GridLayout given to top by the superclass, so only one of the
		// two pages below is shown.
		top.setLayout(mainStack);

		// The "not configured" page
		notConfiguredComposite = new Composite(top, SWT.NONE);
		notConfiguredComposite.setLayout(new GridLayout());
		notConfiguredComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Widgets.createGroupLabel(notConfiguredComposite, "No Failover Configuration");
		Widgets.createLabel(notConfiguredComposite, "\n\nThis directory server is not part of a failover group.\n\n" +
								"To create a new failover configuration which will be able to mirror data from this directory server" +
								" to a set of other failover servers, use the \"Create\" menu.");
		
		// The tabfolder containing the configuration entry details.
		configuredTabFolder = new TabFolder(top, SWT.TOP);
		configuredTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The Configuration tab scrolls both ways.
		final Composite configurationComposite = Widgets.createTab(configuredTabFolder, "Configuration", Widgets.ScrollType.BOTH);
		
		Widgets.createGroup(configurationComposite, "Failover group Identity", 
								"The distinguished name used to authenticate with consumer DSAs.");
		identityText = Widgets.createPair(configurationComposite, false, " DN:", "");
		
		Widgets.createGroup(configurationComposite, "\nMaster Server", 
									"The server that handles updates to the data");
		masterText = Widgets.createPair(configurationComposite, false, " DN:", "");
	}
	
	/**
	 * Update the editor to the current failover data.
	 */
	void redisplay() 
	{
		// Reached only through updateControls() when getConfigEntry() is non-null, so configEntry
		// is not null. failoverEntry may be null.
		final ConfigManager configManager = this.d3mEditor.dsaContext.getDS().getConfigManager();
		final ConfigEntry configEntry = configManager.getConfigEntry();
		final FailoverEntry failoverEntry = configManager.getFailoverManager().getFailoverEntry();
		
		setTitle("Failover", "Management of the disaster recovery system.");
		
		// The controls displayed depend on whether failover is enabled or not.
		final boolean enabled = configEntry.getFailoverEnabled();
		// When failover is disabled the notice is shown, and the DN fields keep their previous
		// text.
		if (! enabled) {
			mainStack.topControl = notConfiguredComposite;
			top.layout();
			return;
		} 
		
		// Failover is enabled, so display the rest of the controls instead.
		mainStack.topControl = configuredTabFolder;
		// The master field is cleared first; a missing master DN shows a placeholder instead of
		// staying empty.
		masterText.setText("");
		if (enabled) {
			final DN master = configEntry.getFailoverMaster();
			if (master != null) {
				masterText.setText(master.toString());
			} else {
				masterText.setText("< Not available >");
			}
		}
		
		// A missing failover entry and a missing identity DN both leave the identity field empty,
		// with no placeholder.
		final DN dn = (failoverEntry!=null) ? 
						failoverEntry.getIdentityDN() : null;
		if (dn != null) {
			identityText.setText(dn.toString());
		} else {
			identityText.setText("");
		}

		// Applies the topControl change; the disabled branch does the same before it returns.
		top.layout();
	}
}
