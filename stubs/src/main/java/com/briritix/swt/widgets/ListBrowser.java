// Stand-in for the maker's absent SWT widget library: a table of elements (one per row, one or more columns) kept in the list's own display order, on a JFace TableViewer.
package com.briritix.swt.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ListBrowser<T> extends Composite implements Iterable<T> {

	/** Text and image of each cell; null means none. */
	public interface TextAndImageProvider<T> {
		String getText(T element, int column);

		Image getImage(T element, int column);
	}

	/** Font of each cell, given the table's font; null means the table's font. */
	public interface FontProvider<T> {
		Font getFont(Font defaultFont, T element, int column);
	}

	/** Colours of each cell; null means the default colour. */
	public interface ColorProvider<T> {
		Color getBackground(T element, int column);

		Color getForeground(T element, int column);
	}

	/** Tooltip of a row; null means none. */
	public interface ToolTipProvider<T> {
		String getToolTip(T element);
	}

	/** Mouse events on rows: the row's element, the column under the pointer, the x offset within that cell, the button (1 = primary). */
	public interface TableMouseListener<T> {
		void mouseDown(T item, int columnIndex, int xOffset, int button);

		void mouseUp(T item, int columnIndex, int xOffset, int button);

		void mouseDoubleClick(T item, int columnIndex, int xOffset, int button);
	}

	/** An element that describes its own cells, used when no TextAndImageProvider is set. */
	public interface MultiColumnObject {
		String getColumnText(int column);

		Image getColumnImage(int column);

		/** The check state, for check-style lists. */
		boolean getChecked();
	}

	/** The elements in display order; the table's rows mirror it. */
	private final List<T> items = new ArrayList<T>();
	private final TableViewer viewer;
	private final Table table;
	private final TableColumnLayout columnLayout;
	private final ColumnLayoutData[] columnData;
	private Comparator<? super T> comparator;
	private TextAndImageProvider<T> textAndImageProvider;
	private FontProvider<T> fontProvider;
	private ColorProvider<T> colorProvider;
	private ToolTipProvider<T> toolTipProvider;
	private TableMouseListener<T> tableMouseListener;

	/** A one-column list without header; style SWT.MULTI allows several selected rows. */
	public ListBrowser(Composite parent, int style) {
		this(parent, style, null, null, null);
	}

	/** See the five-argument constructor. */
	public ListBrowser(Composite parent, int style, int[] columnWidths, String[] headings) {
		this(parent, style, columnWidths, headings, null);
	}

	/**
	 * @param style SWT.MULTI allows several selected rows
	 * @param columnWidths per column: a positive value is a share (percentage) of the table's width, a
	 *        negative one a fixed width of that many pixels; null gives equal shares
	 * @param headings column headings (shown when given); their number, else that of the widths, is the
	 *        number of columns (one when neither is given)
	 * @param comparator orders added elements (as setComparator); null keeps the order of adding
	 */
	public ListBrowser(Composite parent, int style, int[] columnWidths, String[] headings, Comparator<? super T> comparator) {
		super(parent, SWT.NONE);
		this.comparator = comparator;
		int columns = headings != null ? headings.length : columnWidths != null ? columnWidths.length : 1;
		columns = Math.max(columns, 1);

		columnLayout = new TableColumnLayout();
		setLayout(columnLayout);
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
				| ((style & SWT.MULTI) != 0 ? SWT.MULTI : SWT.SINGLE));
		table = viewer.getTable();
		table.setHeaderVisible(headings != null);
		table.setLinesVisible(false);

		Cells cells = new Cells();
		columnData = new ColumnLayoutData[columns];
		for (int i = 0; i < columns; i++) {
			TableViewerColumn vc = new TableViewerColumn(viewer, SWT.LEFT);
			vc.setLabelProvider(cells);
			TableColumn tc = vc.getColumn();
			if (headings != null && i < headings.length && headings[i] != null) {
				tc.setText(headings[i]);
			}
			int w = columnWidths != null && i < columnWidths.length ? columnWidths[i] : 1;
			columnData[i] = w < 0 ? new ColumnPixelData(-w, true) : new ColumnWeightData(w, 20, true);
			columnLayout.setColumnData(tc, columnData[i]);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(items);
		ColumnViewerToolTipSupport.enableFor(viewer);

		table.addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
				tableMouse(e, 0);
			}

			public void mouseUp(MouseEvent e) {
				tableMouse(e, 1);
			}

			public void mouseDoubleClick(MouseEvent e) {
				tableMouse(e, 2);
			}
		});
	}

	/** Asks the providers for each cell. */
	private class Cells extends CellLabelProvider {
		@SuppressWarnings("unchecked")
		@Override
		public void update(ViewerCell cell) {
			T e = (T) cell.getElement();
			int col = cell.getColumnIndex();
			String text;
			Image image;
			if (textAndImageProvider != null) {
				text = textAndImageProvider.getText(e, col);
				image = textAndImageProvider.getImage(e, col);
			} else if (e instanceof MultiColumnObject) {
				text = ((MultiColumnObject) e).getColumnText(col);
				image = ((MultiColumnObject) e).getColumnImage(col);
			} else {
				text = col == 0 && e != null ? e.toString() : null;
				image = null;
			}
			cell.setText(text != null ? text : "");
			cell.setImage(image);
			cell.setFont(fontProvider != null ? fontProvider.getFont(table.getFont(), e, col) : null);
			cell.setForeground(colorProvider != null ? colorProvider.getForeground(e, col) : null);
			cell.setBackground(colorProvider != null ? colorProvider.getBackground(e, col) : null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public String getToolTipText(Object element) {
			return toolTipProvider != null ? toolTipProvider.getToolTip((T) element) : null;
		}
	}

	/** Passes a mouse event over a row and column to the TableMouseListener. */
	@SuppressWarnings("unchecked")
	private void tableMouse(MouseEvent e, int kind) {
		if (tableMouseListener == null) {
			return;
		}
		Point p = new Point(e.x, e.y);
		TableItem row = table.getItem(p);
		if (row == null || row.getData() == null) {
			return;
		}
		int columns = Math.max(table.getColumnCount(), 1);
		for (int col = 0; col < columns; col++) {
			Rectangle cell = row.getBounds(col);
			if (e.x >= cell.x && e.x < cell.x + cell.width) {
				T item = (T) row.getData();
				int xOffset = e.x - cell.x;
				if (kind == 0) {
					tableMouseListener.mouseDown(item, col, xOffset, e.button);
				} else if (kind == 1) {
					tableMouseListener.mouseUp(item, col, xOffset, e.button);
				} else {
					tableMouseListener.mouseDoubleClick(item, col, xOffset, e.button);
				}
				return;
			}
		}
	}

	/** Shows the list again after a change; selection listeners hear of a changed selection. */
	private void reshow() {
		if (!table.isDisposed()) {
			viewer.refresh();
		}
	}

	/** Adds item where the comparator puts it (before the first element it compares less than), else at the end. */
	public void addItem(T item) {
		insert(item);
		reshow();
	}

	private void insert(T item) {
		int at = items.size();
		if (comparator != null) {
			// A linear scan also copes with comparators that are no consistent total order.
			for (int i = 0; i < items.size(); i++) {
				if (comparator.compare(item, items.get(i)) < 0) {
					at = i;
					break;
				}
			}
		}
		items.add(at, item);
	}

	/** Adds item at the end, whatever the comparator says. */
	public void addItemWithoutSorting(T item) {
		items.add(item);
		reshow();
	}

	/** Adds each element as addItem does. */
	public void addItems(Collection<? extends T> newItems) {
		if (newItems == null) {
			return;
		}
		for (T item : newItems) {
			insert(item);
		}
		reshow();
	}

	/** Removes the (first) element equal to item. */
	public void removeItem(T item) {
		items.remove(item);
		reshow();
	}

	public void removeItems(Collection<? extends T> gone) {
		if (gone == null) {
			return;
		}
		for (T item : gone) {
			items.remove(item);
		}
		reshow();
	}

	public void clearAll() {
		items.clear();
		reshow();
	}

	public int getItemCount() {
		return items.size();
	}

	public T getItem(int index) {
		return items.get(index);
	}

	/** The elements in display order (a snapshot). */
	public Iterator<T> iterator() {
		return new ArrayList<T>(items).iterator();
	}

	/** Asks the providers again for every cell; from a background thread (a poll callback) this is done on the UI thread. */
	public void refresh() {
		if (org.eclipse.swt.widgets.Display.getCurrent() == null) {
			org.eclipse.swt.widgets.Display.getDefault().asyncExec(this::reshow);
			return;
		}
		reshow();
	}

	/** Orders the elements added from now on; null adds at the end. */
	public void setComparator(Comparator<? super T> comparator) {
		this.comparator = comparator;
	}

	/** The first selected element (in display order), or null. */
	public T getSelected() {
		List<T> sel = getSelectedItems();
		return sel == null ? null : sel.get(0);
	}

	/** Selects and shows item (matched by equals), or clears the selection for null; selection listeners are told. */
	public void setSelected(T item) {
		if (item == null) {
			viewer.setSelection(StructuredSelection.EMPTY, false);
		} else {
			viewer.setSelection(new StructuredSelection(item), true);
		}
	}

	/** The selected elements in display order, or null when nothing is selected. */
	@SuppressWarnings("unchecked")
	public List<T> getSelectedItems() {
		int[] idx = getSelectedIndices();
		if (idx.length == 0) {
			return null;
		}
		List<T> result = new ArrayList<T>(idx.length);
		for (int i : idx) {
			result.add((T) table.getItem(i).getData());
		}
		return result;
	}

	/** Selects (and shows) the given elements; null or empty clears the selection. Selection listeners are told. */
	public void setSelectedItems(List<T> selection) {
		if (selection == null || selection.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY, false);
		} else {
			viewer.setSelection(new StructuredSelection(selection), true);
		}
	}

	/** The row numbers of the selected elements, ascending. */
	public int[] getSelectedIndices() {
		if (table.isDisposed()) {
			return new int[0];
		}
		int[] idx = table.getSelectionIndices();
		Arrays.sort(idx);
		return idx;
	}

	public void setTextAndImageProvider(TextAndImageProvider<T> p) {
		textAndImageProvider = p;
		reshow();
	}

	public void setFontProvider(FontProvider<T> p) {
		fontProvider = p;
		reshow();
	}

	public void setColorProvider(ColorProvider<T> p) {
		colorProvider = p;
		reshow();
	}

	public void setToolTipProvider(ToolTipProvider<T> p) {
		toolTipProvider = p;
	}

	public void setTableMouseListener(TableMouseListener<T> l) {
		tableMouseListener = l;
	}

	/**
	 * resizable false keeps the column at its present fixed width: the user cannot drag it and it takes no
	 * share of a changed table width. true makes it user-resizable again.
	 */
	public void setTableColumnToResize(int column, boolean resizable) {
		if (column < 0 || column >= columnData.length) {
			return;
		}
		TableColumn tc = table.getColumn(column);
		ColumnLayoutData data;
		if (resizable) {
			data = columnData[column] instanceof ColumnPixelData
					? new ColumnPixelData(((ColumnPixelData) columnData[column]).width, true)
					: new ColumnWeightData(((ColumnWeightData) columnData[column]).weight, 20, true);
		} else {
			int width = columnData[column] instanceof ColumnPixelData
					? ((ColumnPixelData) columnData[column]).width : tc.getWidth();
			data = new ColumnPixelData(width, false);
		}
		columnData[column] = data;
		columnLayout.setColumnData(tc, data);
		tc.setResizable(resizable);
		layout(true);
	}

	public void addSelectionChangedListener(ISelectionChangedListener l) {
		viewer.addSelectionChangedListener(l);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener l) {
		viewer.removeSelectionChangedListener(l);
	}

	public void addDoubleClickListener(IDoubleClickListener l) {
		viewer.addDoubleClickListener(l);
	}

	/** The menu also pops up over the rows. */
	@Override
	public void setMenu(Menu menu) {
		super.setMenu(menu);
		table.setMenu(menu);
	}

	/** Disables (or enables) the rows too. */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return table.setFocus();
	}
}
