package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MNonTaskUtil;
import com.briritix.d3m.D3MTask;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContext;
import com.briritix.d3m.widgets.TitleWidget;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The superclass of editors for the entries in the dashboard
 *
 * @param <Type> the type to use in listbrowser 
 */
public abstract class D3MEditor<Type> extends Composite
{
	protected static final Logger logger = Logger.getLogger();
	
	/**
	 * The context of the DS.
	 */
	protected DSAContext dsaContext;
	
	/**
	 * The tree.
	 */
	protected Tree tree = null;
	
	/**
	 * The list browser.
	 */
	protected ListBrowser<Type> listBrowser = null;
	
	/**
	 * The left composite.
	 */
	protected Composite leftComposite;
	
	/**
	 * The right composite: contains the controls of this editor.
	 */
	private Composite rightComposite;
	
	/**
	 * The title control.
	 */
	private TitleWidget title = null;
	
	/**
	 * The "apply" button to apply the changes made in the editor.
	 */
	private Button applyButton = null;
	
	/**
	 * The "reset" button used to reset the changes made in the editor.
	 */
	private Button resetButton = null;
	
	/**
	 * The composite holding the "+" buttons.
	 */
	protected Composite addButtonsComposite = null;
	
	/**
	 * The tab item in the tab folder corresponding to this editor.
	 */
	private TabItem tabItem = null;
	
	/**
	 * The area where the different pages are contained.
	 */
	protected Composite editArea = null;
	
	/**
	 * The layout manager containing the different pages.
	 */
	private StackLayout editStackLayout = null;
	
	/**
	 * The object currently selected in the editor
	 * (either directly, or deduced from the TreeItem).
	 */
	protected Type currentSelected = null;
	
	/**
	 * Flag to indicate if anything has changed in the editor.
	 */
	private boolean hasChanges = false;
	
	/**
	 * Flag to indicate whether there is any invalid input.
	 */
	private boolean valid = true;
	
	/**
	 * Indication as to whether current selected item is removable.
	 */
	private boolean isRemovable = false;
	
	/**
	 * Name of the selected item.
	 */
	private String itemName = null;
	
	/**
	 * The list of widgets wishing to be notified when changes are made.
	 */
	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();
	
	/**
	 * The list of widgets wishing to be notified when current item removable.
	 */
	private final List<UpdateListener> removableListenerList = new ArrayList<UpdateListener>();
	
	/**
	 * Constructor.
	 *
	 * @param parent the parent composite
	 * @param dsaContext the context of the DS
	 * @param treeMode <code>true</code> if a tree is to be created in this editor
	 */
	public D3MEditor(final Composite parent, final DSAContext dsaContext,
			final boolean treeMode)
	{
		// The SWT style is fixed at NONE for every editor; subclasses choose only tree or list
		// mode.
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		
		this.dsaContext = dsaContext;
		
		final SashForm sash = new SashForm(this, SWT.SMOOTH);
		// Divider width in pixels between the left selector and the right editing area.
		sash.SASH_WIDTH = 6;
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// In the left side, we have either the tree or the list of entries
		// to choose from.
		leftComposite = new Composite(sash, SWT.NONE);
		// Exactly one of tree and listBrowser is created and the other stays null; updateButtons
		// relies on this to pick which one to enable.
		if (treeMode) {
			SWTUtil.setGridLayout(leftComposite, 1);
			tree = new Tree(leftComposite, SWT.BORDER);
			// Code that holds only the Tree can reach its editor through getData().
			tree.setData(this); // store this in the tree for easy dereferencing
			tree.setLinesVisible(SWTUtil.SWT_TREE_LINES_VISIBLE);
			tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			tree.addSelectionListener(new SelectionAdapter()
			{
				@SuppressWarnings("unchecked")
				public void widgetSelected(final SelectionEvent event)
				{
					final TreeItem newItem = (TreeItem) event.item;
					
					// Reselecting the current item returns early, so itemSelected() is not run
					// again for the same item.
					if (newItem == D3MEditor.this.currentSelected) {
						return;
					}
					
					// In tree mode Type must be TreeItem, or currentSelected holds an object of
					// the wrong type. It is assigned before the null check, so a null item clears
					// the selection.
					D3MEditor.this.currentSelected = (Type) newItem;
					if (newItem == null) {
						return;
					}
					
					// Layout is deferred while itemSelected() rebuilds the right side, then done
					// once. The false and true calls must stay paired.
					relayout(false);
					itemSelected();
					relayout(true);
				}
			});
		} else {
			leftComposite.setLayout(new FillLayout());
			listBrowser = new ListBrowser<Type>(leftComposite, SWT.NONE);
			listBrowser.addSelectionChangedListener(
					new ISelectionChangedListener()
					{
						public void selectionChanged(
								final SelectionChangedEvent event) 
						{
							// The selection is replaced even when it is null. A null selection
							// skips itemSelected() but leaves Apply and Cancel doing nothing.
							D3MEditor.this.currentSelected = 
								D3MEditor.this.listBrowser.getSelected();
							if (D3MEditor.this.currentSelected != null) {
								relayout(false);
								itemSelected();
								relayout(true);
							}
						}
					});
			listBrowser.addMouseListener(new MouseAdapter()
			{
				public void mouseDoubleClick(final MouseEvent e)
				{
					// A double click takes the same path as a single mouse down.
					mouseDown(e);
				}
				public void mouseDown(final MouseEvent e)
				{
					// Only a click on the list while it is locked by an edit is answered.
					if (!isValid() || hasChanges()) {
						D3MUtil.raiseCancelDialog(getShell());
					}
				}
			});
		}

		// This is the main "right" part of the editor.
		rightComposite = new Composite(sash, SWT.NONE);
		// Children of the right side take this composite's background, even ones that set their
		// own.
		rightComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		SWTUtil.setGridLayout(rightComposite, 1);
		
		// Adjust the horizontal sizes of the two parts 
		// of the editor initially 30/70.
		sash.setWeights(new int[] {3, 7});
	}
	
	/**
	 * Create the widgets on the right hand side of the editor.
	 * Child classes can call this from fillContents to build a standard layout.
	 *
	 * @param numButtons the number of buttons used for adding new elements
	 */
	protected void createRightContents(final int numButtons)
	{
		// The widget displaying the title and subtitle.
		title = new TitleWidget(rightComposite);
		// The title fills the width but keeps its natural height, leaving the vertical space to
		// editArea.
		title.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// The area where the entry editing takes place.
		editArea = new Composite(rightComposite, SWT.NONE);
		// The StackLayout shows one page at a time; layout(D3MProperties) picks it. editArea must
		// exist before any D3MProperties is built, because they use it as their parent.
		editStackLayout = new StackLayout();
		editArea.setLayout(editStackLayout);
		editArea.setLayoutData(
				new GridData(GridData.FILL_BOTH));

		// Set the layout data of the button area, split into two columns.
		final Composite buttonBarComposite = new Composite(rightComposite, SWT.NONE);
		buttonBarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		SWTUtil.setGridLayout(buttonBarComposite, 2);
		
		// Create the composite to hold the "+" buttons, if any.
		addButtonsComposite = new Composite(buttonBarComposite, SWT.NONE);
		addButtonsComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// One column per button, at least one column.
		SWTUtil.setGridLayout(addButtonsComposite, (numButtons <= 1 ? 1 : numButtons));

		// Create an invisible dummy button when there are no add buttons.
		if (numButtons == 0) {
			// GridLayout still gives space to invisible controls, so this hidden button keeps the
			// add-button area one button high when there are none.
			Button dummy = new Button(addButtonsComposite, SWT.PUSH);
			dummy.setText(" Dummy ");
			dummy.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
			dummy.setVisible(false);
		}

		// Set up and add the Apply and Reset type buttons.
		final Composite buttonComposite = new Composite(buttonBarComposite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		SWTUtil.setGridLayout(buttonComposite, 2);
		
		// The "apply" button.
		applyButton = new Button(buttonComposite, SWT.NONE);
		applyButton.setText(" Apply ");
		applyButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		applyButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(final SelectionEvent e)
			{
				// Apply with nothing selected does nothing.
				if (D3MEditor.this.currentSelected == null) {
					return;
				}
				
				// postApply() runs before the buttons are reset, so it still sees hasChanges() as
				// true.
				new D3MTask(getShell(), "Applying changes",
						"Apply changes", false, true)
				{
					public void d3mBGTask() throws DSAPIException, D3MException
					{
						D3MEditor.this.apply();
					}
	
					public void d3mFGTask()
					{
						D3MEditor.this.postApply();
						D3MEditor.this.updateButtons(false, true);
					}
				}.start();
			}
		});

		// The "reset" next to the apply button.
		resetButton = new Button(buttonComposite, SWT.NONE);
		// The label reads "Cancel", but the button calls reset().
		resetButton.setText(" Cancel ");
		resetButton.setLayoutData(
				new GridData(SWT.CENTER, SWT.CENTER, false, false));
		resetButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(final SelectionEvent e)
			{
				if (D3MEditor.this.currentSelected == null) {
					return;
				}
				// reset() runs before the flags are cleared; clearing them re-enables the left
				// side.
				reset();
				updateButtons(false, true);
			}
		});

		// Flush the changes out, to start with.
		updateButtons(false, true);

		// Initialise the right hand side contents specific to each editor.
		fillRightContents();
		
		editArea.layout();
		redisplay();
	}
	
	/**
	 * Called when the remove button state changes for the currently 
	 * selected object.
	 * 
	 * @param removable is the currently selected object removable
	 * @param name the name of the selected item
	 */
	protected void removableSelected(final boolean removable, final String name)
	{
		// The flag and name are stored before listeners are told, so listeners calling
		// isRemovable() or getItemName() see the new values.
		isRemovable = removable;
		itemName = name;

		for (final UpdateListener listener: removableListenerList) {
			if (listener != null) {
				listener.updated(removable);
			}
		}
	}
	
	/**
	 * Set the layout of the editor.
	 * 
	 * This is done using setLayoutDeferred, so that the layout is only
	 * performed once <code>layout</code> is true.
	 * 
	 * @param layout whether the layout must be performed or merely deferred
	 */
	protected void relayout(final boolean layout)
	{
		// Defer relayout unless layout is true.
		rightComposite.setLayoutDeferred(!layout);
		// setLayoutDeferred nests in SWT, so each relayout(false) must be matched by
		// relayout(true) or layout stays deferred. layout(true, true) also lays out all
		// descendants.
		if (layout) {
			rightComposite.layout(true,true);
		}
	}
	
	/**
	 * Called when the "apply" button must be updated.
	 * It is updated whenever something has changed in the editor.
	 *
	 * @param changes the new <code>hasChanges</code> flag
	 * @param validStatus the new <code>valid</code> flag
	 */
	protected void updateButtons(final boolean changes, final boolean validStatus)
	{
		hasChanges = changes;
		valid = validStatus;
		// Apply needs changes and valid input. Cancel is enabled by either changes or invalid
		// input; for example, invalid but unchanged input gives Apply off and Cancel on.
		applyButton.setEnabled(hasChanges && valid);
		resetButton.setEnabled(!valid || hasChanges);
		
		// Disable selection on the left while there are pending changes
		// or invalid input.
		if (tree != null) {
			// The selector is locked while edits are pending or invalid, so the selection cannot
			// move away from unapplied changes.
			tree.setEnabled(!hasChanges && valid);
		} else {
			// listBrowser is non-null whenever tree is null.
			listBrowser.setEnabled(!hasChanges && valid);
		}
		leftComposite.setEnabled(!hasChanges && valid);
		
		// Notify any widgets that wish to act on the editor state, 
		// in a similar way to the buttons.
		for (final UpdateListener listener: listenerList) {
			if (listener != null) {
				// Listeners get the same flag that enables the left side: true only when nothing
				// is pending and the input is valid.
				listener.updated(!hasChanges && valid);
			}
		}
	}
	
	/**
	 * Accessor for the <code>hasChanges</code> flag.
	 *
	 * @return the value of the flag
	 */
	public boolean hasChanges()
	{
		return hasChanges;
	}

	/**
	 * Accessor for the <code>valid</code> flag.
	 *
	 * @return the value of the flag
	 */
	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Accessor for the <code>removable</code> flag.
	 * 
	 * @return the value of the flag
	 */
	public boolean isRemovable()
	{
		return isRemovable;
	}
	
	/**
	 * Adds the {@code listener} to the collection of listeners who
	 * will be notified when the editor updates the state of
	 * the buttons, by sending it one of the messages defined in the
	 * {@code UpdateListener} interface.
	 *
	 * @param listener the listener
	 */
	public void addUpdateListener(final UpdateListener listener)
	{
		// Null and duplicate listeners are accepted. Nulls are skipped when notifying, and a
		// listener added twice is notified twice.
		listenerList.add(listener);
	}

	/**
	 * Removes the {@code listener} from the collection of listeners who
	 * will be notified when the editor updates the state of
	 * the buttons.
	 *
	 * @param listener the listener
	 */
	public void removeUpdateListener(final UpdateListener listener)
	{
		// Removes only the first occurrence of a listener added more than once.
		listenerList.remove(listener);
	}

	/**
	 * Adds the {@code listener} to the collection of listeners who
	 * will be notified when the editor updates the remove item button
	 * state.
	 *
	 * @param listener the listener
	 */
	public void addRemoveListener(final UpdateListener listener)
	{
		removableListenerList.add(listener);
	}

	/**
	 * Removes the {@code listener} from the collection of listeners who
	 * will be notified when the editor updates the removable item button
	 * state.
	 *
	 * @param listener the listener
	 */
	public void removeRemoveListener(final UpdateListener listener)
	{
		removableListenerList.remove(listener);
	}

	/**
	 * Called when a tree or list item is selected.
	 */
	abstract void itemSelected();
	
	/**
	 * Called to apply the changes made to the DS.
	 * 
	 * @exception DSAPIException in case of DSAPI error.
	 * @exception D3MException in case of other error.
	 */
	abstract void apply()
		throws DSAPIException, D3MException;

	/**
	 * Called to reset the changes made to the DS.
	 */
	abstract void reset();

	/**
	 * Called to create the initial contents of the region
	 * on the right hand side of the window.
	 */
	abstract void fillRightContents();

	/**
	 * Perform the specified function on the current selected item
	 * in derived classes.
	 *
	 * @param function the function to be invoked.
	 * @param objects array of objects as appropriate to the function defined
	 *                in {@code D3MNonTaskUtil}
	 */
	public void selectFunction(final D3MNonTaskUtil.D3MFunction function, final Object... objects)
	{
		// Does nothing by default.
	}

	/**
	 * Change to the correct tab then perform the given selected action.
	 * 
	 * @param function the function to be invoked.
	 * @param objects array of objects as appropriate to the function defined
	 *                in {@code D3MNonTaskUtil}
	 */
	public void changeTabAndSelectFunction(final D3MNonTaskUtil.D3MFunction function, final Object... objects)
	{
		// Without a tab item, selectFunction() is not called at all.
		if (tabItem == null) {
			return;
		}
		// The tab is brought to the front before the function runs; the folder's listeners are
		// told, as for a click, since a selection made from code sends no event.
		tabItem.getParent().setSelection(tabItem);
		tabItem.getParent().notifyListeners(SWT.Selection,new Event());
		selectFunction(function, objects);
	}

	/**
	 * Perform the remove function on the current selected item
	 * in derived classes.
	 */
	public void remove()
	{
		// Does nothing by default.
	}

	/**
	 * Accessor for the {@code itemName} field.
	 * 
	 * @return the value of the field
	 */
	public String getItemName()
	{
		// Never returns null; an unset name gives an empty string.
		return (itemName != null ? itemName : "");
	}
	
	/**
	 * Called to update the contents of the editor after an item has been
	 * selected or after something has changed.
	 */
	public abstract void redisplay();
	
	/**
	 * Called to perform any additional operations after changes have been applied.
	 */
	public void postApply()
	{
		// Do nothing here.
	}
	
	/**
	 * Set the current collection of controls as the visible ones.
	 *
	 * @param control the collection of controls
	 */
	protected void layout(final D3MProperties control)
	{
		// control must be a child of editArea; every D3MProperties is, through its constructor.
		editStackLayout.topControl = control;
		rightComposite.layout();
	}
	
	/**
	 * Set the title and subtitle.
	 *
	 * @param titleText the new title text
	 * @param subtitle the new subtitle text
	 */
	protected void setTitle(final String titleText, final String subtitle)
	{
		// title is null until createRightContents() has run.
		title.setText(titleText, subtitle);
	}
	
	/**
	 * Accessor for the {@code tabItem} field.
	 *
	 * @return the value of the field
	 */
	public TabItem getTabItem()
	{
		return tabItem;
	}
	
	/**
	 * Accessor for the {@code tabItem} field.
	 *
	 * @param ti the value to use
	 */
	public void setTabItem(final TabItem ti)
	{
		tabItem = ti;
	}

}
