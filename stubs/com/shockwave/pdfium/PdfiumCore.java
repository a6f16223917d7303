// Stand-in for pdfium-android's PdfiumCore (com.shockwave.pdfium), whose renderer is native code built for Android
// devices and can't load here. It hands on to Apache PDFBox: opening (with a password; a wrong one is refused with
// an IOException, as the real library refuses it), page count and sizes in pixels at the screen's density, rendering
// a page into a Bitmap, and the outline, metadata and links that the PDF viewer asks for.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import timber.log.Timber;

public class PdfiumCore {
    /** PDFBox documents are not safe across threads, and the viewer renders on its own thread. */
    private static final Object lock = new Object();
    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the document from the descriptor, which stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] data = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        return new PdfDocument(load(data, password), fd);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(load(data, password), null);
    }

    private static PDDocument load(byte[] data, String password) throws IOException {
        synchronized (lock) {
            return Loader.loadPDF(data, password == null ? "" : password);
        }
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (lock) {
            return doc.document.getNumberOfPages();
        }
    }

    /**
     * Opens nothing and returns the page index itself, unlike pdfium-android, where openPage loads
     * the page natively and returns a handle to it.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    /**
     * Gives the width whether or not openPage was called for this page, unlike pdfium-android,
     * which returns 0 for a page that was not opened first. The same holds for getPageHeight.
     */
    public int getPageWidth(PdfDocument doc, int index) {
        return getPageSize(doc, index).getWidth();
    }

    public int getPageHeight(PdfDocument doc, int index) {
        return getPageSize(doc, index).getHeight();
    }

    /** The page as shown, turned by its rotation, in pixels at the screen's density. */
    public Size getPageSize(PdfDocument doc, int index) {
        synchronized (lock) {
            float[] points = pointSize(doc.document.getPage(index));
            return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
        }
    }

    private static float[] pointSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? new float[] {box.getWidth(), box.getHeight()}
                : new float[] {box.getHeight(), box.getWidth()};
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    /** Draws the page on white, scaled to drawSizeX x drawSizeY at (startX, startY) of the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Rectangle area = new Rectangle(startX, startY, drawSizeX, drawSizeY)
                .intersection(new Rectangle(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        if (area.isEmpty())
            return;
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fill(area);
        graphics.translate(startX, startY);
        synchronized (lock) {
            float[] points = pointSize(doc.document.getPage(pageIndex));
            PDFRenderer renderer = new PDFRenderer(doc.document);
            if (!renderAnnot)
                renderer.setAnnotationsFilter(annotation -> false);
            try {
                renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / points[0], drawSizeY / points[1]);
            } catch (IOException e) {
                Timber.e(e, "page %d not rendered", pageIndex);
            }
        }
        graphics.dispose();
        int[] pixels = image.getRGB(area.x, area.y, area.width, area.height, null, 0, area.width);
        bitmap.setPixels(pixels, 0, area.width, area.x, area.y, area.width, area.height);
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (lock) {
            try {
                doc.document.close();
                if (doc.parcelFileDescriptor != null)
                    doc.parcelFileDescriptor.close();
            } catch (IOException e) {
                Timber.e(e, "document not closed");
            }
        }
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        synchronized (lock) {
            return new PdfDocument.Meta(doc.document.getDocumentInformation());
        }
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        synchronized (lock) {
            return bookmarks(doc.document, doc.document.getDocumentCatalog().getDocumentOutline());
        }
    }

    private static List<PdfDocument.Bookmark> bookmarks(PDDocument document, PDOutlineNode node) {
        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        if (node == null)
            return bookmarks;
        for (PDOutlineItem item : node.children()) {
            int pageIdx = -1;
            try {
                PDPage page = item.findDestinationPage(document);
                if (page != null)
                    pageIdx = document.getPages().indexOf(page);
            } catch (IOException e) {
                Timber.e(e, "bookmark %s has no page", item.getTitle());
            }
            bookmarks.add(new PdfDocument.Bookmark(item.getTitle(), pageIdx, bookmarks(document, item)));
        }
        return bookmarks;
    }

    /** The page's links, their bounds in page coordinates, to a page of the document or to a URI. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        synchronized (lock) {
            try {
                for (PDAnnotation annotation : doc.document.getPage(pageIndex).getAnnotations()) {
                    if (!(annotation instanceof PDAnnotationLink))
                        continue;
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    PDDestination destination = action instanceof PDActionGoTo
                            ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                    Integer page = destination instanceof PDPageDestination
                            ? ((PDPageDestination) destination).retrievePageNumber() : null;
                    PDRectangle r = link.getRectangle();
                    links.add(new PdfDocument.Link(
                            new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()),
                            page == null || page < 0 ? null : page,
                            action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null));
                }
            } catch (IOException e) {
                Timber.e(e, "links of page %d not read", pageIndex);
            }
        }
        return links;
    }

    /** Maps a rectangle in page coordinates to the device area where the page is drawn. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        // The rotate argument is ignored here, so the mapping is always as for an unturned page,
        // unlike pdfium-android, which turns the device rectangle by rotate quarter turns.
        synchronized (lock) {
            PDRectangle box = doc.document.getPage(pageIndex).getCropBox();
            float scaleX = sizeX / box.getWidth();
            float scaleY = sizeY / box.getHeight();
            return new RectF(startX + (coords.left - box.getLowerLeftX()) * scaleX,
                    startY + (box.getUpperRightY() - coords.top) * scaleY,
                    startX + (coords.right - box.getLowerLeftX()) * scaleX,
                    startY + (box.getUpperRightY() - coords.bottom) * scaleY);
        }
    }
}
