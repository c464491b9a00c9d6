/*
 * Loads bundled font files from assets into a static cache on first use and hands them out by
 * index. getTypeface runs loadFonts when fontsLoaded is false. loadFonts fills all eight slots
 * from fontPath in order, so each int constant must equal its file's position.
 */
package syvodor.sunshine.theweatherforecast.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class FontsUtil {

    private static final String TAG = FontsUtil.class.getSimpleName();
    public static final int LATO_BOLD = 0;
    public static final int LATO_LIGHT = 1;
    public static final int MYRIADPRO_REGULAR = 2;
    public static final int MYRIADPRO_SEMI_BOLD = 3;
    public static final int OPENSANS_REGULAR = 4;
    public static final int OPENSANS_LIGHT = 5;
    public static final int LATO_REGULAR = 6;
    public static final int LATO_SEMIBOLD = 7;


    private static boolean fontsLoaded = false;
    private static final int NUMBER_OF_FONTS = 8;
    private static Typeface[] fonts = new Typeface[NUMBER_OF_FONTS];
    /**
     * Order must match the int constants above: index 2 is myriadpro_regular.OTF, so
     * MYRIADPRO_REGULAR is 2.
     */
    private static String[] fontPath = new String[]{
            "lato_bold.ttf",
            "lato_light.ttf",
            "myriadpro_regular.OTF",
            "myriadpro_semibold.OTF",
            "opensans_regular.ttf",
            "opensans_light.ttf",
            "lato_regular.ttf",
            "lato_semibold.ttf"
    };

    /**
     * An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public static Typeface getTypeface(Context context, int font) {
        if (!fontsLoaded) {
            loadFonts(context);
        }
        return fonts[font];
    }

    /**
     * If any createFromAsset call throws, fontsLoaded stays false, so the next getTypeface retries
     * the whole load.
     */
    private static void loadFonts(Context context) {
        for (int i = 0; i < NUMBER_OF_FONTS; i++) {
            fonts[i] = Typeface.createFromAsset(context.getAssets(), fontPath[i]);
        }
        Log.d(TAG, "Fonts Loaded");
        fontsLoaded = true;
    }
}
