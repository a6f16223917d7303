// Stand-in for pdfium-android's open document (com.shockwave.pdfium.PdfDocument): the PDFBox document that the
// PdfiumCore stand-in opened, and the file it was read from, with the outline, metadata and link values it returns.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

public class PdfDocument {
    final PDDocument document;
    final ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor parcelFileDescriptor) {
        this.document = document;
        this.parcelFileDescriptor = parcelFileDescriptor;
    }

    /**
     * Has no getCreationDate or getModDate, which pdfium-android's Meta offers.
     */
    public static class Meta {
        private final PDDocumentInformation info;

        Meta(PDDocumentInformation info) {
            this.info = info;
        }

        public String getTitle() {
            return info.getTitle();
        }

        public String getAuthor() {
            return info.getAuthor();
        }

        public String getSubject() {
            return info.getSubject();
        }

        public String getKeywords() {
            return info.getKeywords();
        }

        public String getCreator() {
            return info.getCreator();
        }

        public String getProducer() {
            return info.getProducer();
        }
    }

    public static class Bookmark {
        private final String title;
        private final long pageIdx;
        private final List<Bookmark> children;

        Bookmark(String title, long pageIdx, List<Bookmark> children) {
            this.title = title;
            this.pageIdx = pageIdx;
            this.children = children;
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public List<Bookmark> getChildren() {
            return children;
        }
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        /** The link's area in page coordinates: left, top, right, bottom, with y growing upwards. */
        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
