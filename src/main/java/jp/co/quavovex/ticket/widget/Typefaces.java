/*
 * Loads a typeface from the app's assets once per asset path and hands back the cached instance
 * afterwards.
 */
package jp.co.quavovex.ticket.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * アセットのフォントをキャッシュする
 */
public final class Typefaces {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private Typefaces() {
    }

    public static Typeface get(Context context, String assetPath) {
        // The lookup and insert run under one lock, so two threads asking for the same path create
        // the typeface only once.
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                CACHE.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
