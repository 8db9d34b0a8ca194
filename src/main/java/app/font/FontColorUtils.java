/*
 * Supplies color math (sRGB linearization, conversion of L* lightness to a gray color, fixed CIE
 * matrices and a white point) and parses a font-family XML resource. readFontFamily moves the
 * parser to the first start tag, requires it to be font-family, and then builds one of two
 * results. If the provider authority, package and query are all set, it builds a provider font
 * request; otherwise it builds a list of local font files. loadCertificateArrays turns the
 * provider's certificate resource into lists of Base64-decoded byte arrays. skipSubtree consumes
 * any element the parser does not need.
 */
package app.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Xml;

import androidx.core.R;
import androidx.core.graphics.ColorUtils;

import androidx.lifecycle.y0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Color-space helpers and font-family XML parsing.
 */
public abstract class FontColorUtils {

    /* XYZ to LMS matrix and its inverse */
    public static final float[][] xyzToLms = { { 0.401288f, 0.650173f, -0.051461f },
            { -0.250268f, 1.204414f, 0.045854f },
            { -0.002079f, 0.048952f, 0.953127f } };

    public static final float[][] lmsToXyz = { { 1.8620678f, -1.0112547f, 0.14918678f },
            { 0.38752654f, 0.62144744f, -0.00897398f },
            { -0.0158415f, -0.03412294f, 1.0499644f } };

    // 百分比
    public static final float[] whitePoint = { 95.047f, 100.0f, 108.883f };

    /**
     * Linearizes an 8-bit sRGB channel value and scales it to 0..100.
     * 
     * @param component The channel value (0 to 255).
     * @return The linear value scaled to 0..100.
     */
    public static float colorToLuminance(int component) {
        // Standard sRGB transfer curve: below 0.04045 the curve is linear, above it a 2.4 power.
        // For example, 255 gives 1.0, then 1.0^2.4 = 1, then 100; 10 gives 0.0392, which is on the
        // linear side, so 0.0392 / 12.92 × 100 ≈ 0.30.
        float valueNorm = component / 255.0f;
        float linearizedVal = valueNorm <= 0.04045f
                ? valueNorm / 12.92f
                : (float) Math.pow((valueNorm + 0.055f) / 1.055f, 2.4f);
        return linearizedVal * 100.0f;
    }

    /**
     * Converts a lightness (L*, 0 to 100) to a gray color; black below 1, white above 99.
     * 
     * @param luminance Perceptual luminance (L*) ranging from 0 to 100.
     * @return The color integer.
     */
    public static int labToColor(float luminance) {
        // Lightness outside 1..99 is clamped to opaque black or opaque white before any cube math
        // is done.
        if (luminance < 1.0f) {
            return 0xFF000000;
        }
        if (luminance > 99.0f) {
            return 0xFFFFFFFF;
        }

        float kappa_hat = 903.2963f;

        // fy = (L + 16) / 116; for example, L = 50 gives fy ≈ 0.569 and fy³ ≈ 0.184, so Y is about
        // 18.4 percent of the white point's Y.
        float finalFy = (luminance + 16.0f) / 116.0f;
        float linearY = luminance > 8.0f ? finalFy * finalFy * finalFy : luminance / kappa_hat;

        float cubedFy = finalFy * finalFy * finalFy;

        boolean isHighLightness = cubedFy > 0.008856452f;

        // The value finalFy × 116 − 16 is just L again, and fy³ exceeds 0.008856 exactly when L
        // exceeds 8. So X and Z always get the same ratio as Y, and the result is a neutral gray:
        // the white point scaled by that one ratio.
        float linearX = isHighLightness ? cubedFy : (finalFy * 116.0f - 16.0f) / kappa_hat;
        float linearZ = isHighLightness ? cubedFy : (finalFy * 116.0f - 16.0f) / kappa_hat;

        float[] white = whitePoint;
        return ColorUtils.XYZToColor(linearX * white[0], linearY * white[1], linearZ * white[2]);
    }

    /* sRGB to XYZ matrix */
    public static final float[][] srgbToXyz = { { 0.41233894f, 0.35762063f, 0.18051042f },
            { 0.2126f, 0.7152f, 0.0722f },
            { 0.01932141f, 0.11916382f, 0.9503448f } };

    /** Returns Y for L* = 50, scaled to 0..100. */
    public static float midGrayY() {
        // Works out to (66 / 116)³ × 100 ≈ 18.42.
        return (float) Math.pow((50.0f + 16.0) / 116.0, 3.0) * 100.0f;
    }

    public static FontFamilyEntry readFontFamily(XmlResourceParser parser, Resources resources) throws IOException, XmlPullParserException {
        int eventType;
        // Event 2 is START_TAG and event 1 is END_DOCUMENT, so the loop stops at the first start
        // tag; reaching the end of the document first leads to the exception below.
        do {
            eventType = parser.next();
            if (eventType == 2) {
                break;
            }
        } while (eventType != 1);
        if (eventType != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        parser.require(2, null, "font-family");
        if (parser.getName().equals("font-family")) {
            // Attributes are read by styleable index; when they are absent, fetch strategy
            // defaults to 1 and fetch timeout defaults to 500.
            TypedArray attrs = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamily);
            String providerAuthority = attrs.getString(0);
            String providerPackage = attrs.getString(4);
            String providerQuery = attrs.getString(5);
            int certificatesId = attrs.getResourceId(1, 0);
            int fetchStrategy = attrs.getInteger(2, 1);
            int fetchTimeout = attrs.getInteger(3, 500);
            String systemFamilyName = attrs.getString(6);
            // The attributes are recycled before the children are parsed, so they are not held
            // while the parser walks the children.
            attrs.recycle();
            // If any one of the three provider attributes is missing, the family is treated as a
            // list of local font files.
            if (providerAuthority == null || providerPackage == null || providerQuery == null) {
                ArrayList entries = new ArrayList();
                // Reads children until the END_TAG (event 3) that closes font-family; start tags
                // other than font are skipped whole.
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (parser.getName().equals("font")) {
                            TypedArray fontAttrs = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
                            // Each font property has two possible attribute indices: the first is
                            // used when it has a value, else the second. Weight defaults to 400,
                            // ttc index defaults to 0, and italic is true only when the value
                            // equals 1.
                            int weightIndex = fontAttrs.hasValue(8) ? 8 : 1;
                            int weight = fontAttrs.getInt(weightIndex, 400);
                            int italicIndex = fontAttrs.hasValue(6) ? 6 : 2;
                            boolean italic = 1 == fontAttrs.getInt(italicIndex, 0);
                            int ttcIndexAttr = fontAttrs.hasValue(9) ? 9 : 3;
                            int variationIndex = fontAttrs.hasValue(7) ? 7 : 4;
                            String variationSettings = fontAttrs.getString(variationIndex);
                            int ttcIndex = fontAttrs.getInt(ttcIndexAttr, 0);
                            int fontIndex = fontAttrs.hasValue(5) ? 5 : 0;
                            int fontResId = fontAttrs.getResourceId(fontIndex, 0);
                            String fontFileName = fontAttrs.getString(fontIndex);
                            fontAttrs.recycle();
                            // Consumes everything inside the font element, up to its own end tag,
                            // so the outer loop resumes at the next sibling.
                            while (parser.next() != 3) {
                                skipSubtree(parser);
                            }
                            entries.add(new FontFileEntry(weight, ttcIndex, fontResId, fontFileName, variationSettings, italic));
                        } else {
                            skipSubtree(parser);
                        }
                    }
                }
                // A family with no font children gives null instead of an empty entry.
                if (entries.isEmpty()) {
                    return null;
                }
                return new FontFilesEntry((FontFileEntry[]) entries.toArray(new FontFileEntry[0]));
            }
            // In the provider case any child elements are skipped, because only the attributes are
            // used.
            while (parser.next() != 3) {
                skipSubtree(parser);
            }
            List certificates = loadCertificateArrays(resources, certificatesId);
            return new ProviderFontEntry(new y0_2(providerAuthority, providerPackage, providerQuery, certificates), fetchStrategy, fetchTimeout, systemFamilyName);
        }
        skipSubtree(parser);
        return null;
    }

    public static List loadCertificateArrays(Resources resources, int resId) {
        // A resource ID of 0 means no certificates were given, so an empty list is returned
        // without touching resources.
        if (resId == 0) {
            return Collections.EMPTY_LIST;
        }
        TypedArray typedArray = resources.obtainTypedArray(resId);
        try {
            if (typedArray.length() == 0) {
                return Collections.EMPTY_LIST;
            }
            ArrayList result = new ArrayList();
            // If the first item has type 1 (a reference), each item names its own string array and
            // becomes a separate list, with zero IDs skipped; otherwise resId itself is one string
            // array and gives a single list.
            if (TypedArrays.getType(typedArray, 0) == 1) {
                for (int index = 0; index < typedArray.length(); index++) {
                    int resourceId = typedArray.getResourceId(index, 0);
                    if (resourceId != 0) {
                        String[] stringArray = resources.getStringArray(resourceId);
                        ArrayList decoded = new ArrayList();
                        for (String str : stringArray) {
                            decoded.add(Base64.decode(str, 0));
                        }
                        result.add(decoded);
                    }
                }
            } else {
                String[] encodedArray = resources.getStringArray(resId);
                ArrayList decodedList = new ArrayList();
                for (String encoded : encodedArray) {
                    decodedList.add(Base64.decode(encoded, 0));
                }
                result.add(decodedList);
            }
            return result;
        } finally {
            // Recycling in finally also covers the early empty return and any exception thrown
            // while decoding.
            typedArray.recycle();
        }
    }

    /**
     * Expects the parser to be on a start tag; it counts nested start and end tags and returns on
     * the matching end tag. For example, from <a> in <a><b/></a>: <b> makes depth 2, </b> makes it
     * 1, </a> makes it 0.
     */
    public static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int next = parser.next();
            if (next == 2) {
                depth++;
            } else if (next == 3) {
                depth--;
            }
        }
    }
}
