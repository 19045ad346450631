// Stand-in for the maker's absent SWT application framework: a read-only rich-text view (plain and bold paragraphs, indents, inline icons) on a StyledText.
package com.briritix.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class StyledBrowser extends Composite {
	/** Options of the add* calls. */
	public enum SBOpt {
		/** An inline image is centred vertically on the text line (otherwise it stands on the baseline). */
		ALIGN_CENTER
	}

	/** Pixels per indent level. */
	private static final int INDENT = 20;
	/** Stands in the text where an image is drawn. */
	private static final char OBJECT = '\uFFFC';

	/** One line of content being built. */
	private static class Line {
		final StringBuilder text = new StringBuilder();
		final List<StyleRange> styles = new ArrayList<StyleRange>();
		int indent = 0;
		int wrapIndent = 0;
		boolean halfGapBefore = false;
	}

	private final StyledText text;
	private final List<Line> lines = new ArrayList<Line>();

	/** style: SWT.NONE, or SWT.V_SCROLL for a scrolling view. */
	public StyledBrowser(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new StyledText(this, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | (style & (SWT.V_SCROLL | SWT.BORDER)));
		text.setBackground(parent.getBackground());
		text.setCaret(null);
		text.addPaintObjectListener(new PaintObjectListener() {
			public void paintObject(PaintObjectEvent event) {
				StyleRange sr = event.style;
				if (sr.data instanceof Image && !((Image) sr.data).isDisposed()) {
					int y = event.y + event.ascent - sr.metrics.ascent;
					event.gc.drawImage((Image) sr.data, event.x, y);
				}
			}
		});
		deleteAll();
	}

	private Line current() {
		return lines.get(lines.size() - 1);
	}

	private void append(String s, boolean bold, Object[] opts) {
		if (s == null) {
			return;
		}
		Color fg = null;
		if (opts != null) {
			for (Object o : opts) {
				if (o instanceof Color) {
					fg = (Color) o;
				}
			}
		}
		String[] parts = s.split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				addNL();
			}
			if (parts[i].isEmpty()) {
				continue;
			}
			Line line = current();
			if (bold || fg != null) {
				StyleRange sr = new StyleRange(line.text.length(), parts[i].length(), fg, null, bold ? SWT.BOLD : SWT.NORMAL);
				line.styles.add(sr);
			}
			line.text.append(parts[i]);
		}
	}

	/** Adds text ("\n" starts a new line); a Color among opts colours it. */
	public void addText(String s, Object... opts) {
		append(s, false, opts);
	}

	/** Adds bold text ("\n" starts a new line); a Color among opts colours it. */
	public void addBold(String s, Object... opts) {
		append(s, true, opts);
	}

	/** Ends the current line. */
	public void addNL() {
		lines.add(new Line());
	}

	/** Leaves a gap of half a line before the next line. */
	public void addHalfNL() {
		if (current().text.length() > 0) {
			addNL();
		}
		current().halfGapBefore = true;
	}

	/** Indents the current line, and its wrapped continuation, by level steps. */
	public void addIndent(int level) {
		current().indent = level * INDENT;
		current().wrapIndent = level * INDENT;
	}

	/** Indents the current line by level steps, with its wrapped continuation hanging one step further in. */
	public void addHangIndent(int level) {
		current().indent = level * INDENT;
		current().wrapIndent = (level + 1) * INDENT;
	}

	/** Inlines img in the current line. */
	public void addImage(Image img, SBOpt... opts) {
		if (img == null || img.isDisposed()) {
			return;
		}
		boolean centre = false;
		for (SBOpt o : opts) {
			centre |= o == SBOpt.ALIGN_CENTER;
		}
		Rectangle b = img.getBounds();
		int ascent = b.height;
		if (centre) {
			GC gc = new GC(text);
			FontMetrics fm = gc.getFontMetrics();
			gc.dispose();
			// The image's middle sits on the middle of the letters.
			ascent = (b.height + fm.getAscent() - fm.getDescent()) / 2;
		}
		Line line = current();
		StyleRange sr = new StyleRange();
		sr.start = line.text.length();
		sr.length = 1;
		sr.metrics = new GlyphMetrics(ascent, b.height - ascent, b.width);
		sr.data = img;
		line.styles.add(sr);
		line.text.append(OBJECT);
	}

	/** Clears the content and the view. */
	public void deleteAll() {
		lines.clear();
		lines.add(new Line());
		if (!text.isDisposed()) {
			text.setText("");
			text.setStyleRanges(new StyleRange[0]);
		}
	}

	/** Shows the content added so far. */
	public void display() {
		if (text.isDisposed()) {
			return;
		}
		StringBuilder all = new StringBuilder();
		List<StyleRange> styles = new ArrayList<StyleRange>();
		int last = lines.size() - 1;
		if (last > 0 && lines.get(last).text.length() == 0) {
			// A closing addNL() leaves no empty line at the end.
			last--;
		}
		for (int i = 0; i <= last; i++) {
			Line line = lines.get(i);
			int offset = all.length();
			for (StyleRange sr : line.styles) {
				StyleRange copy = (StyleRange) sr.clone();
				copy.start += offset;
				styles.add(copy);
			}
			all.append(line.text);
			if (i < last) {
				all.append('\n');
			}
		}
		text.setText(all.toString());
		text.setStyleRanges(styles.toArray(new StyleRange[0]));
		int halfLine = text.getLineHeight() / 2;
		for (int i = 0; i <= last; i++) {
			Line line = lines.get(i);
			text.setLineIndent(i, 1, line.indent);
			text.setLineWrapIndent(i, 1, line.wrapIndent);
			text.setLineVerticalIndent(i, line.halfGapBefore ? halfLine : 0);
		}
		requestLayout();
	}
}
