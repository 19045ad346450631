package com.briritix.d3m.editors;

import com.briritix.d3m.widgets.Widgets;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * An abstract superclass, useful for creating the properties for
 * the dashboard entries.
 */
public abstract class D3MProperties extends Composite
{
	protected static final Logger logger = Logger.getLogger();
	
	/**
	 * The editor this properties belongs to.
	 */
	protected D3MEditor<?> d3mEditor;
	
	/**
	 * The composite in which the rest of the properties are added.
	 */
	protected Composite top;
	
	/**
	 * The stack layout displaying either 'emptyComposite' or 'topComposite'.
	 */
	private StackLayout stackLayout = new StackLayout();
	
	/**
	 * The composite displayed when the information is not available.
	 */
	private Composite emptyComposite;
	
	/**
	 * The composite used for the properties themselves.
	 */
	private Composite topComposite;
	
	/** 
	 * Constructor.
	 *
	 * @param d3mEditor the owner of this composite
	 * @param scrollType the type of the scroll bars needed
	 * @param style the style used for the composite
	 */
	public D3MProperties(final D3MEditor<?> d3mEditor, final Widgets.ScrollType scrollType, final int style)
	{
		// editArea is null until the editor's createRightContents() runs, so properties must be
		// built after that, for example from fillRightContents().
		super(d3mEditor.editArea, SWT.NONE);

		// This composite has two pages, the empty notice and the real properties; updateControls()
		// chooses which one is shown.
		setLayout(stackLayout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				
		emptyComposite = new Composite(this, SWT.BORDER);
		SWTUtil.setGridLayout(emptyComposite, 1);
		emptyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// style applies only to the properties page; the empty page always has a border.
		topComposite = new Composite(this, style);
		SWTUtil.setGridLayout(topComposite, 1);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Any scroll type other than BOTH or VERTICAL_ONLY gives a plain composite. All three
		// variants give top two columns.
		if (scrollType == Widgets.ScrollType.BOTH) {
			top = SWTUtil.createCompositeWithBothScrollBars(topComposite, 2, SWT.NONE);
		} else if (scrollType == Widgets.ScrollType.VERTICAL_ONLY) {
			top = SWTUtil.createCompositeWithScrollBars(topComposite, 2);
		} else {
			top = new Composite(topComposite, SWT.NONE);
			SWTUtil.setGridLayout(top, 2);
			top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}
		
		this.d3mEditor = d3mEditor;
		layout();
	}
	
	/**
	 * Set the changes in the entry, to be called from the implementing
	 * classes when appropriate.
	 *
	 * @param changes the changes boolean
	 * @param valid the valid boolean
	 */
	protected void setChanges(final boolean changes, final boolean valid)
	{
		// Reporting changes or invalid input locks the editor's selector until Apply or Cancel.
		d3mEditor.updateButtons(changes, valid);
	}
	
	/**
	 * To be implemented in derived classes in order to fill the contents of the
	 * 'top' area.
	 */
	abstract void fillContents();
	
	/**
	 * Set the title of the editor, to be called from the implementing
	 * classes when appropriate.
	 *
	 * @param title the title text
	 * @param subtitle the subtitle text
	 */
	protected void setTitle(final String title, final String subtitle)
	{
		d3mEditor.setTitle(title, subtitle);
	}
	
	/**
	 * To be implemented by derived classes to update the editor to the
	 * current data.
	 */
	abstract void redisplay();
	
	/**
	 * Update the controls to be displayed, according to the result of
	 * displayEmpty().
	 */
	protected void updateControls()
	{
		// With no config entry the item is reported as not removable, with an empty name.
		if (displayEmpty()) {
			stackLayout.topControl = emptyComposite;
			setTitle("Information is not available",
					"Either you do not have the access rights to read the" + 
					" information or there is no information configured" +
					" in the Directory Server or the Directory Server is not bound.");
			d3mEditor.removableSelected(false, "");
		} else {
			stackLayout.topControl = topComposite;
			
			// Delegate redisplay to derived classes so they can perform any other updates as required.
			redisplay();
		}
		// This page is made the visible one in the editor's edit area, then this composite's own
		// layout shows the inner page chosen above.
		d3mEditor.layout(this);
		layout();
	}
	
	/**
	 * Whether or not to display the empty contents.
	 * 
	 * We display empty contents in two cases:
	 * (1) When we can't read the ConfigEntry information,
	 *     for whatever reason;
	 * (2) When we have no configuration entry.
	 *
	 * @return true if the empty composite should be displayed
	 */
	boolean displayEmpty()
	{
		// Subclasses' redisplay() is only reached when this is false, so it may assume
		// getConfigEntry() is non-null.
		return d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry() == null;
	}
		
}
