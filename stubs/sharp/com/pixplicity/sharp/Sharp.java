package com.pixplicity.sharp;

import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Sharp SVG library, which no package registry serves: only the two calls the
 * guest services screen makes. Parsing and drawing the SVG is AndroidSVG's work.
 */
public class Sharp {
    private static final String TAG = "Sharp";
    private final File file;

    private Sharp(File file) {
        this.file = file;
    }

    public static Sharp loadFile(File file) {
        return new Sharp(file);
    }

    /**
     * Draws the SVG into the view. A file that can't be read or parsed leaves the view unchanged.
     */
    public void into(ImageView view) {
        try (InputStream in = new FileInputStream(file)) {
            SVG svg = SVG.getFromInputStream(in);
            // Pictures are not drawn on hardware layers before API 23.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            view.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
        } catch (IOException | SVGParseException e) {
            Log.e(TAG, "cannot draw " + file, e);
        }
    }
}
