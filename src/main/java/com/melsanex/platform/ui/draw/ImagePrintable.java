/*
 * Prints one image as a single page, scaled by one ratio to fit the page's imageable area and
 * centred in it. Any page index other than zero reports no such page.
 */
package com.melsanex.platform.ui.draw;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

class ImagePrintable implements Printable {
    final BufferedImage image;

    ImagePrintable(BufferedImage image) {
        this.image = image;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        Graphics2D g2 = (Graphics2D) g;
        g2.translate((int) pf.getImageableX(), (int) pf.getImageableY());
        if (page == 0) {
            double pageWidth = pf.getImageableWidth();
            double pageHeight = pf.getImageableHeight();
            double imageWidth = image.getWidth();
            double imageHeight = image.getHeight();
            double xRatio = pageWidth / imageWidth;
            double yRatio = pageHeight / imageHeight;
            // The smaller ratio keeps the aspect ratio and fits both sides: a 936 by 648 image on
            // a 468 by 648 area gets 0.5, so it draws at 468 by 324 with a vertical offset of 162.
            double ratio = Math.min(xRatio, yRatio);
            // These offsets are in page units and are applied before scaling, so they are not
            // multiplied by the ratio.
            g2.translate((int) (pageWidth - (imageWidth * ratio)) / 2, (int) (pageHeight - (imageHeight * ratio)) / 2);
            g2.scale(ratio, ratio);
            g2.drawImage(image, 0, 0, null);
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }
}
