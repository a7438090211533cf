package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * A plain stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer, served as
 * com.github.mhiew:android-pdf-viewer), whose renderer is pdfium's native library, built for Android
 * ABIs only, so nothing loads on this host. It keeps the library's package and the members this app
 * calls (fromFile(File), the Configurator's enableSwipe, enableDoubletap, defaultPage,
 * enableAnnotationRendering and load) and shows the document plainly: each page rendered with
 * PdfBox-Android's PDFRenderer into an image, one under the other, in a vertical scroll.
 */
public class PDFView extends ScrollView {

    private static final String TAG = PDFView.class.getSimpleName();

    private final LinearLayout pages;
    private final GestureDetector gestureDetector;
    private boolean swipeEnabled = true;
    private boolean doubletapEnabled = true;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // A double tap zooms the pages to twice their size around the tapped point, the next one
            // back to the width of the view.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubletapEnabled) return false;
                float scale = pages.getScaleX() > 1f ? 1f : 2f;
                pages.setPivotX(e.getX());
                pages.setPivotY(e.getY() + getScrollY());
                pages.setScaleX(scale);
                pages.setScaleY(scale);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        return (swipeEnabled && super.onTouchEvent(ev)) || handled;
    }

    public class Configurator {

        private final File file;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private int defaultPage = 0;
        private boolean annotationRendering = false;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        /**
         * Replaces what the view shows with the file's pages. A file that can't be read leaves the
         * view empty and is logged, as the library does when no error listener is set.
         */
        public void load() {
            swipeEnabled = enableSwipe;
            doubletapEnabled = enableDoubletap;
            pages.removeAllViews();
            pages.setScaleX(1f);
            pages.setScaleY(1f);
            try (PDDocument document = PDDocument.load(file)) {
                PDFRenderer renderer = new PDFRenderer(document);
                if (!annotationRendering) {
                    renderer.setAnnotationsFilter(annotation -> false);
                }
                // One PDF point becomes one density-independent pixel.
                float scale = getResources().getDisplayMetrics().density;
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    Bitmap bitmap = renderer.renderImage(i, scale);
                    ImageView page = new ImageView(getContext());
                    page.setAdjustViewBounds(true);
                    page.setImageBitmap(bitmap);
                    pages.addView(page, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } catch (IOException e) {
                Log.e(TAG, "load pdf error", e);
                return;
            }
            final int page = defaultPage;
            post(() -> {
                if (page >= 0 && page < pages.getChildCount()) {
                    scrollTo(0, pages.getChildAt(page).getTop());
                }
            });
        }
    }
}
