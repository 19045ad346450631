/*
 * Shows a header: a bold title label on a gradient background, above a subtitle rendered by a
 * StyledBrowser. setText replaces both texts.
 */
package com.briritix.d3m.widgets;

import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.StyledBrowser;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TitleWidget extends Composite {

    private CLabel titleLabel = null;
    private StyledBrowser subTitleStyledBrowser = null;

    /**
     * TitleWidget Constructor.
     */
    public TitleWidget(Composite parent) {
        super(parent, SWT.NONE);

        // Zero margins let the header sit flush with its parent.
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 8;
        layout.horizontalSpacing = 8;
        setLayout(layout);

        titleLabel = new CLabel(this, SWT.LEFT);
        Display d = parent.getDisplay();
        // A single 100 percent stop makes the gradient run from the list-selection color to the
        // widget background across the whole label.
        titleLabel.setBackground(new Color[] {
                d.getSystemColor(SWT.COLOR_LIST_SELECTION),
                d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) }, new int[] { 100 });
        titleLabel.setForeground(d.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
        // Only the first FontData is used; the title font is that face one point larger and bold.
        final FontData fontData = titleLabel.getFont().getFontData()[0];
        titleLabel.setFont(SWTResourceManager.getFont(fontData.getName(),
                fontData.getHeight() + 1, SWT.BOLD));
        GridData titleLabelLD = new GridData(SWT.FILL, SWT.CENTER,
                true, false);
        titleLabel.setLayoutData(titleLabelLD);

        Composite subTitleComposite = new Composite(this, SWT.NONE);
        GridData subTitleCompositeLD = new GridData(GridData.FILL_HORIZONTAL);
        subTitleComposite.setLayoutData(subTitleCompositeLD);

        FillLayout subTitleLayout = new FillLayout();
        // Gives the subtitle 6 pixels of padding on each side, since FillLayout makes the browser
        // fill the rest.
        subTitleLayout.marginHeight = 6;
        subTitleLayout.marginWidth = 6;
        subTitleComposite.setLayout(subTitleLayout);

        subTitleStyledBrowser = new StyledBrowser(subTitleComposite, SWT.NONE);
    }

    /**
     * Sets the title text on TitleWidget
     * 
     * @param title
     *            text for setting Title
     * @param subTitle
     *            text for setting subTitle
     */
    public void setText(String title, String subTitle) {
        // Ampersands are escaped so CLabel shows them literally instead of treating them as
        // mnemonics.
        titleLabel.setText(VLabel.escapeAmpersands(title));
        // Earlier content is cleared first so repeated calls do not accumulate text; a null
        // subtitle shows as empty, and display renders the result.
        subTitleStyledBrowser.deleteAll();
        subTitleStyledBrowser.addText(subTitle != null ? subTitle : "");
        subTitleStyledBrowser.display();
    }

}
