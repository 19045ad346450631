// Stand-in for the maker's absent SWT application framework: shared, cached colours, fonts and class-path images that callers never dispose.
package com.briritix.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static final Map<String, Font> fonts = new HashMap<String, Font>();
	private static final Map<String, Image> images = new HashMap<String, Image>();

	private SWTResourceManager() {
	}

	public static synchronized Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color c = colors.get(rgb);
		if (c == null) {
			c = new Color(Display.getDefault(), rgb);
			colors.put(rgb, c);
		}
		return c;
	}

	/** A system colour, e.g. SWT.COLOR_RED. */
	public static Color getColor(int systemColorId) {
		return Display.getDefault().getSystemColor(systemColorId);
	}

	public static synchronized Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font f = fonts.get(key);
		if (f == null) {
			f = new Font(Display.getDefault(), name, height, style);
			fonts.put(key, f);
		}
		return f;
	}

	/** base in bold (keeping italic). */
	public static Font getBoldFont(Font base) {
		return derive(base, SWT.BOLD, true);
	}

	/** base in italic (keeping bold). */
	public static Font getItalicFont(Font base) {
		return derive(base, SWT.ITALIC, true);
	}

	/** base with neither bold nor italic. */
	public static Font getNormalFont(Font base) {
		return derive(base, SWT.BOLD | SWT.ITALIC, false);
	}

	private static synchronized Font derive(Font base, int styleBits, boolean add) {
		if (base == null || base.isDisposed()) {
			return base;
		}
		FontData[] data = base.getFontData();
		StringBuilder key = new StringBuilder(add ? "+" : "-").append(styleBits);
		for (FontData fd : data) {
			fd.setStyle(add ? fd.getStyle() | styleBits : fd.getStyle() & ~styleBits);
			key.append('|').append(fd);
		}
		Font f = fonts.get(key.toString());
		if (f == null) {
			f = new Font(base.getDevice(), data);
			fonts.put(key.toString(), f);
		}
		return f;
	}

	/** The image at path (relative to anchor's package, or absolute with a leading '/'); null when missing or unreadable. */
	public static Image getImage(Class<?> anchor, String path) {
		return tryGetImage(anchor, path);
	}

	/** As getImage: the image, or null (not cached, so a later call looks again) when it cannot be loaded. Never throws. */
	public static synchronized Image tryGetImage(Class<?> anchor, String path) {
		if (anchor == null || path == null) {
			return null;
		}
		String key = anchor.getName() + '|' + path;
		Image img = images.get(key);
		if (img != null && !img.isDisposed()) {
			return img;
		}
		try (InputStream in = anchor.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			img = new Image(Display.getDefault(), in);
		} catch (Exception | org.eclipse.swt.SWTError e) {
			return null;
		}
		images.put(key, img);
		return img;
	}
}
