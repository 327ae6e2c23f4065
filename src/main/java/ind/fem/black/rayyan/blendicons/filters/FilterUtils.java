package ind.fem.black.rayyan.blendicons.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import ind.fem.black.rayyan.blendicons.BlendActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

/**
 * The image filters of the filter screens, the mixer and the built packs. Every filter works on the
 * ARGB pixels of an AndroidImage. applyFilter runs one by name on a drawable and returns the
 * filtered Bitmap; the applyIcon forms hand that on, or the original icon when there is none.
 * Parameters come as the screens collect them; -111 stands for the default that FilterActivity.init
 * seeds. Filters asked for a shape take the index of the icon_shape array: 0 square (whole icon),
 * 1 circle, 2 rounded square; pixels outside the shape become transparent.
 */
public class FilterUtils {

    public static final String INVERT = "Invert";
    public static final String GRAYSCALE = "Grayscale";
    public static final String SEPIA = "Sepia";
    public static final String BINARY = "Binary";
    public static final String FLIP = "Flip";
    public static final String SHARPEN = "Sharpen";
    public static final String TINT = "Tint";
    public static final String NOISE = "Noise";
    public static final String FUZZY = "Fuzzy";
    public static final String GAMMA = "Gamma";
    public static final String EMBOSS = "Emboss";
    public static final String HIGHLIGHT = "Highlight";
    public static final String COLORFILTER = "Color Filter";
    public static final String CONTRAST = "Contrast";
    public static final String MEANREMOVAL = "Mean Removal";
    public static final String SMOOTH = "Smooth";
    public static final String ENGRAVE = "Engrave";
    public static final String REDCOLORBOOST = "Red Boost";
    public static final String GREENCOLORBOOST = "Green Boost";
    public static final String BLUECOLORBOOST = "Blue Boost";
    public static final String BLACKFILTER = "Black Filter";
    public static final String SNOW = "Snow";
    public static final String SHADE = "Shade";
    public static final String BLUR = "Blur";
    public static final String PIXELATION = "Pixelation";
    public static final String SKETCH = "Sketch";
    public static final String TOON = "Toon";
    public static final String VIGNETTEBRIGHT = "Vignette Bright";
    public static final String VIGNETTEDARK = "Vignette Dark";
    public static final String HUE = "Hue";
    public static final String CROSSHATCH = "Crosshatch";
    public static final String BULGE = "Bulge";
    public static final String GLASSSPHERE = "Glass Sphere";
    public static final String MIXER = "Mixer";
    public static final String SATURATION = "Saturation";
    public static final String MONOCHROME = "Monochrome";
    public static final String WHITE_BALANCE = "White Balance";
    public static final String TONE_CURVE = "Tone Curve";
    public static final String DILATION = "Dilation";
    public static final String HAZE = "Haze";
    public static final String SWIRL = "Swirl";
    public static final String TV = "TV";
    public static final String CRYSTALLIZE = "Crystallize";
    public static final String KALEIDOSCOPE = "Kaleidoscope";
    public static final String MARBLE = "Marble";
    public static final String RANDOM = "Random";
    public static final String SOLARIZE = "Solarize";
    public static final String TRITONE = "Tritone";
    public static final String WATEREFFECT = "Water";
    public static final String WEAVE = "Weave";
    public static final String RIPPLE = "Ripple";

    /** Filters that only the full version may save. */
    public static final Set<String> proFilters = new HashSet<>(Arrays.asList(MIXER, TRITONE, COLORFILTER,
            SWIRL, WATEREFFECT, KALEIDOSCOPE, CRYSTALLIZE, MARBLE, WEAVE, RIPPLE, TV, GLASSSPHERE));

    /**
     * saveFlag is true while a picker builds a pack; run then marks that the mixer's filters of that
     * build are resolved, so the build reads the saved list once. The build clears both at its end.
     */
    public static boolean saveFlag;
    public static boolean run;
    private static List<IAndroidFilter> buildMixerChain;

    /** A filter with the parameter its screen collects (-111 for the default). */
    private interface Op {
        AndroidImage apply(AndroidImage in, float v);
    }

    private static final Map<String, Op> OPS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** The filters the mixer dialogs offer and chain, each with its default parameter. */
    public static final Map<String, IAndroidFilter> filterMap = new HashMap<>();

    /** The tritone filter: shadows black, middle tones grey, highlights the chosen high colour. */
    public static class TritoneFilter implements IAndroidFilter {
        private static int highColor = -536902524;

        public static void setHighColor(int color) {
            highColor = color;
        }

        @Override
        public AndroidImage process(AndroidImage in) {
            final int high = highColor;
            return pix(in, (p, x, y) -> {
                double l = lum(p) / 255.0, t = l < 0.5 ? l * 2 : l * 2 - 1;
                int lo = l < 0.5 ? 0 : 0x808080, hi = l < 0.5 ? 0x808080 : high;
                return rgb(p, r(lo) + (r(hi) - r(lo)) * t, g(lo) + (g(hi) - g(lo)) * t, b(lo) + (b(hi) - b(lo)) * t);
            });
        }
    }

    /** The colour filter: multiplies every channel, alpha included, by the mask colour's. */
    public static class ColorMaskFilter implements IAndroidFilter {
        private int mask = -536902524;

        public void setMask(int mask) {
            this.mask = mask;
        }

        @Override
        public AndroidImage process(AndroidImage in) {
            final int m = mask;
            return pix(in, (p, x, y) -> ((p >>> 24) * (m >>> 24) / 255) << 24
                    | (r(p) * r(m) / 255) << 16 | (g(p) * g(m) / 255) << 8 | b(p) * b(m) / 255);
        }
    }

    public static final ColorMaskFilter colorFilter = new ColorMaskFilter();

    static {
        OPS.put(INVERT, (in, v) -> chan(in, c -> 255 - c));
        OPS.put(GRAYSCALE, (in, v) -> pix(in, (p, x, y) -> rgb(p, lum(p), lum(p), lum(p))));
        // v: strength 0..1 of the sepia tone
        OPS.put(SEPIA, (in, v) -> {
            double s = def(v, 0.5f);
            return pix(in, (p, x, y) -> rgb(p,
                    r(p) + ((.393 * r(p) + .769 * g(p) + .189 * b(p)) - r(p)) * s,
                    g(p) + ((.349 * r(p) + .686 * g(p) + .168 * b(p)) - g(p)) * s,
                    b(p) + ((.272 * r(p) + .534 * g(p) + .131 * b(p)) - b(p)) * s));
        });
        OPS.put(BINARY, (in, v) -> pix(in, (p, x, y) -> lum(p) >= 128 ? p | 0xFFFFFF : p & 0xFF000000));
        // v: flip_values index, 0 horizontal (mirror left-right), 1 vertical (upside down)
        OPS.put(FLIP, (in, v) -> pix(in, (p, x, y) -> (int) v == 1
                ? in.get(x, in.height - 1 - y) : in.get(in.width - 1 - x, y)));
        OPS.put(SHARPEN, (in, v) -> conv(in, 0, 0, -1, 0, -1, 5, -1, 0, -1, 0));
        // blends 40 % toward a warm orange
        OPS.put(TINT, (in, v) -> shape(pix(in, (p, x, y) -> rgb(p, r(p) * .6 + 102, g(p) * .6 + 61, b(p) * .6)), v));
        OPS.put(NOISE, (in, v) -> {
            Random rnd = new Random(7);
            return shape(pix(in, (p, x, y) -> {
                int n = rnd.nextInt(81) - 40;
                return rgb(p, r(p) + n, g(p) + n, b(p) + n);
            }), v);
        });
        OPS.put(FUZZY, (in, v) -> {
            Random rnd = new Random(11);
            return pix(in, (p, x, y) -> in.get(x + rnd.nextInt(5) - 2, y + rnd.nextInt(5) - 2));
        });
        // v: gamma, above 1 brightens
        OPS.put(GAMMA, (in, v) -> {
            double gm = def(v, 2f) > 0 ? def(v, 2f) : 2;
            return chan(in, c -> (int) Math.round(255 * Math.pow(c / 255.0, 1 / gm)));
        });
        OPS.put(EMBOSS, (in, v) -> OPS.get(GRAYSCALE).apply(conv(in, 128, -1, -1, 0, -1, 0, 1, 0, 1, 1), v));
        OPS.put(HIGHLIGHT, (in, v) -> pix(in, (p, x, y) -> lum(p) > 150
                ? rgb(p, (r(p) + 255) / 2, (g(p) + 255) / 2, (b(p) + 255) / 2) : p));
        OPS.put(COLORFILTER, (in, v) -> colorFilter.process(in));
        // v: contrast factor around mid grey
        OPS.put(CONTRAST, (in, v) -> {
            double k = def(v, 2f);
            return chan(in, c -> (int) ((c - 128) * k + 128));
        });
        OPS.put(MEANREMOVAL, (in, v) -> conv(in, 0, -1, -1, -1, -1, 9, -1, -1, -1, -1));
        OPS.put(SMOOTH, (in, v) -> conv(in, 0, 1 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 4 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 1 / 16f));
        OPS.put(ENGRAVE, (in, v) -> shape(OPS.get(GRAYSCALE).apply(conv(in, 95, -2, 0, 0, 0, 2, 0, 0, 0, 0), v), v));
        // v: boost of the channel, which is multiplied by 1 + v
        OPS.put(REDCOLORBOOST, (in, v) -> pix(in, (p, x, y) -> rgb(p, r(p) * (1 + def(v, 1f)), g(p), b(p))));
        OPS.put(GREENCOLORBOOST, (in, v) -> pix(in, (p, x, y) -> rgb(p, r(p), g(p) * (1 + def(v, 1f)), b(p))));
        OPS.put(BLUECOLORBOOST, (in, v) -> pix(in, (p, x, y) -> rgb(p, r(p), g(p), b(p) * (1 + def(v, 1f)))));
        // dark parts turn black
        OPS.put(BLACKFILTER, (in, v) -> shape(pix(in, (p, x, y) -> lum(p) < 100 ? p & 0xFF000000 : p), v));
        OPS.put(SNOW, (in, v) -> {
            Random rnd = new Random(5);
            return shape(pix(in, (p, x, y) -> rnd.nextInt(100) < 6 ? p | 0xFFFFFF : p), v);
        });
        // lit from the top left by the brightness slope
        OPS.put(SHADE, (in, v) -> pix(in, (p, x, y) -> {
            double f = 1 + (lum(in.get(x - 1, y - 1)) - lum(in.get(x + 1, y + 1))) / 255.0;
            return rgb(p, r(p) * f, g(p) * f, b(p) * f);
        }));
        // v: radius 1 to 25
        OPS.put(BLUR, (in, v) -> blur(in, Math.max(1, Math.min(25, (int) def(v, 5f)))));
        OPS.put(PIXELATION, (in, v) -> {
            int s = Math.max(2, in.width / 12);
            return shape(pix(in, (p, x, y) -> in.get(x / s * s + s / 2, y / s * s + s / 2)), v);
        });
        // dark edges on white
        OPS.put(SKETCH, (in, v) -> shape(pix(in, (p, x, y) -> {
            double e = 255 - edge(in, x, y);
            return rgb(p, e, e, e);
        }), v));
        // four tones per channel with black outlines
        OPS.put(TOON, (in, v) -> pix(in, (p, x, y) -> edge(in, x, y) > 100 ? p & 0xFF000000
                : rgb(p, r(p) / 64 * 85, g(p) / 64 * 85, b(p) / 64 * 85)));
        OPS.put(VIGNETTEBRIGHT, (in, v) -> shape(pix(in, (p, x, y) -> {
            double t = corner(in, x, y);
            return rgb(p, r(p) + (255 - r(p)) * t, g(p) + (255 - g(p)) * t, b(p) + (255 - b(p)) * t);
        }), v));
        OPS.put(VIGNETTEDARK, (in, v) -> shape(pix(in, (p, x, y) -> {
            double t = 1 - corner(in, x, y);
            return rgb(p, r(p) * t, g(p) * t, b(p) * t);
        }), v));
        // v: turn of the colour wheel in steps of 30 degrees (6 gives the opposite colours)
        OPS.put(HUE, (in, v) -> {
            double a = Math.toRadians(def(v, 6f) * 30), cos = Math.cos(a), k = (1 - cos) / 3,
                    s = Math.sin(a) / Math.sqrt(3), d = cos + k;
            return pix(in, (p, x, y) -> rgb(p, r(p) * d + g(p) * (k - s) + b(p) * (k + s),
                    r(p) * (k + s) + g(p) * d + b(p) * (k - s), r(p) * (k - s) + g(p) * (k + s) + b(p) * d));
        });
        // black hatch lines on white, denser where darker
        OPS.put(CROSSHATCH, (in, v) -> shape(pix(in, (p, x, y) -> {
            int l = lum(p);
            boolean ink = l < 192 && (x + y) % 6 == 0 || l < 128 && Math.floorMod(x - y, 6) == 0
                    || l < 64 && (x + y) % 6 == 3;
            return ink ? p & 0xFF000000 : p | 0xFFFFFF;
        }), v));
        OPS.put(BULGE, (in, v) -> polar(in, (r, a) -> new double[]{r < 1 ? Math.pow(r, 1.6) : r, a}));
        OPS.put(GLASSSPHERE, (in, v) -> polar(in, (r, a) -> new double[]{r < .9 ? .9 * (1 - Math.sqrt(1 - r * r / .81)) : r, a}));
        // v: icon shape; the chained filters run with their defaults
        OPS.put(MIXER, (in, v) -> {
            for (IAndroidFilter f : mixerChain()) {
                in = f.process(in);
            }
            return shape(in, v);
        });
        // v: saturation factor, 0 grey, 1 unchanged
        OPS.put(SATURATION, (in, v) -> {
            double k = def(v, 2f);
            return pix(in, (p, x, y) -> rgb(p, lum(p) + (r(p) - lum(p)) * k, lum(p) + (g(p) - lum(p)) * k, lum(p) + (b(p) - lum(p)) * k));
        });
        // shades of one blue
        OPS.put(MONOCHROME, (in, v) -> pix(in, (p, x, y) -> rgb(p, lum(p) * .55, lum(p) * .75, lum(p))));
        // v: white point, the level (1 to 255) that becomes white
        OPS.put(WHITE_BALANCE, (in, v) -> {
            double w = def(v, 200f) > 0 ? def(v, 200f) : 200;
            return chan(in, c -> (int) (c * 255 / w));
        });
        OPS.put(TONE_CURVE, (in, v) -> chan(in, c -> (int) Math.round(255 * (1 - Math.cos(Math.PI * c / 255)) / 2)));
        // every channel takes its 3 x 3 maximum
        OPS.put(DILATION, (in, v) -> shape(pix(in, (p, x, y) -> {
            int m = p & 0xFF000000;
            for (int i = 0; i < 9; i++) {
                int q = in.get(x + i % 3 - 1, y + i / 3 - 1);
                m = m & 0xFF000000 | Math.max(r(m), r(q)) << 16 | Math.max(g(m), g(q)) << 8 | Math.max(b(m), b(q));
            }
            return m;
        }), v));
        // v: haze 0 to 255, the share of light grey blended in
        OPS.put(HAZE, (in, v) -> {
            double k = Math.max(0, Math.min(255, def(v, 75f))) / 255;
            return chan(in, c -> (int) (c + (230 - c) * k));
        });
        // v: turns at the centre, fading to none at the edge
        OPS.put(SWIRL, (in, v) -> polar(in, (r, a) -> new double[]{r, r < 1 ? a + def(v, .25f) * 2 * Math.PI * (1 - r) * (1 - r) : a}));
        // dark scan lines
        OPS.put(TV, (in, v) -> shape(pix(in, (p, x, y) -> y % 2 == 1 ? rgb(p, r(p) * .6, g(p) * .6, b(p) * .6) : p), v));
        OPS.put(CRYSTALLIZE, (in, v) -> shape(crystallize(in), v));
        // six mirrored slices around the centre
        OPS.put(KALEIDOSCOPE, (in, v) -> polar(in, (r, a) -> {
            double seg = Math.PI / 3, s = a - seg * Math.floor(a / seg);
            return new double[]{r, s > seg / 2 ? seg - s : s};
        }));
        OPS.put(MARBLE, (in, v) -> {
            double amp = Math.max(1, in.width / 24.0), f = 12.0 / in.width;
            return pix(in, (p, x, y) -> {
                double t = Math.sin((x + y) * f + 3 * Math.sin(y * f / 2));
                return in.get((int) (x + amp * t), (int) (y + amp * Math.cos((x - y) * f + t)));
            });
        });
        // colour noise, each channel on its own
        OPS.put(RANDOM, (in, v) -> {
            Random rnd = new Random(3);
            return pix(in, (p, x, y) -> rgb(p, r(p) + rnd.nextInt(129) - 64, g(p) + rnd.nextInt(129) - 64, b(p) + rnd.nextInt(129) - 64));
        });
        OPS.put(SOLARIZE, (in, v) -> chan(in, c -> c > 128 ? 255 - c : c));
        OPS.put(TRITONE, (in, v) -> shape(new TritoneFilter().process(in), v));
        // v: wave length of the rings in percent of the icon's half width
        OPS.put(WATEREFFECT, (in, v) -> {
            double len = (def(v, 50f) > 0 ? def(v, 50f) : 50) / 100;
            return polar(in, (r, a) -> new double[]{r < 1 ? r + .04 * Math.sin(2 * Math.PI * r / len) : r, a});
        });
        // woven threads, alternately across and along
        OPS.put(WEAVE, (in, v) -> {
            int s = Math.max(4, in.width / 8);
            return shape(pix(in, (p, x, y) -> {
                double u = ((x / s + y / s) % 2 == 0 ? x % s : y % s) / (double) s, k = .6 + .4 * Math.sin(Math.PI * u);
                return rgb(p, r(p) * k, g(p) * k, b(p) * k);
            }), v);
        });
        // v: ripple_type index, 0 sine, 1 sawtooth, 2 triangle
        OPS.put(RIPPLE, (in, v) -> {
            int type = (int) v;
            double amp = Math.max(1, in.width / 20.0), len = Math.max(4, in.height / 4.0);
            return pix(in, (p, x, y) -> in.get((int) Math.round(x + amp * wave(type, y / len)), (int) Math.round(y + amp * wave(type, x / len))));
        });

        for (String name : Arrays.asList(INVERT, GRAYSCALE, SEPIA, FLIP, SHARPEN, BLUR, GAMMA, EMBOSS, CONTRAST,
                HUE, SATURATION, SOLARIZE, PIXELATION, SKETCH, TOON, VIGNETTEDARK, SWIRL, KALEIDOSCOPE, RIPPLE)) {
            Op op = OPS.get(name);
            filterMap.put(name, in -> op.apply(in, -111));
        }
    }

    /**
     * Runs the named filter on the drawable. Returns the filtered Bitmap, or null when there is no
     * drawable, no name or a name this class doesn't know.
     */
    public static Object applyFilter(Drawable drawable, String filterName, float filterValue, Context context) {
        if (drawable == null || TextUtils.isEmpty(filterName) || !OPS.containsKey(filterName)) {
            return null;
        }
        Bitmap source = toBitmap(drawable);
        Bitmap result = OPS.get(filterName).apply(new AndroidImage(source), filterValue).getImage();
        result.setDensity(source.getDensity());
        return result;
    }

    /** Adds the filtered icon to the list, or the icon itself when result is null. */
    public static void applyIcon(List<Drawable> list, Drawable icon, Object result, Context context) {
        list.add(applyIconDrawable(icon, result, context));
    }

    /** The filtered icon as a Bitmap, or the icon's own pixels when result is null. */
    public static Bitmap applyIcon(Drawable icon, Object result) {
        if (result instanceof Bitmap) {
            return (Bitmap) result;
        }
        return icon == null ? null : toBitmap(icon);
    }

    /** Shows the filtered icon in the view, or the icon itself when result is null. */
    public static void applyIcon(ImageView imageView, Drawable icon, Object result) {
        if (result instanceof Bitmap) {
            imageView.setImageBitmap((Bitmap) result);
        } else {
            imageView.setImageDrawable(icon);
        }
    }

    /** The filtered icon as a drawable, or the icon itself when result is null. */
    public static Drawable applyIconDrawable(Drawable icon, Object result, Context context) {
        return result instanceof Bitmap ? new BitmapDrawable(context.getResources(), (Bitmap) result) : icon;
    }

    /**
     * The mixer's filters: the names in the saved comma list (FilterActivity's or, when
     * BlendActivity.mode is 2, FilterActivityAdvanced's) that filterMap holds, in order; the
     * trailing shape value is no name and is skipped.
     */
    private static List<IAndroidFilter> mixerChain() {
        if (saveFlag && run) {
            return buildMixerChain;
        }
        String saved = BlendActivity.mode == 2 ? FilterActivityAdvanced.stringFilterValue : FilterActivity.stringFilterValue;
        List<IAndroidFilter> chain = new ArrayList<>();
        for (String name : saved == null ? new String[0] : saved.split(",")) {
            if (filterMap.containsKey(name.trim())) {
                chain.add(filterMap.get(name.trim()));
            }
        }
        buildMixerChain = chain;
        run = saveFlag;
        return chain;
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 96, h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 96;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect bounds = d.copyBounds();
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        d.setBounds(bounds);
        return bitmap;
    }

    /** The parameter, or def when the screens pass -111. */
    private static float def(float v, float def) {
        return (int) v == -111 ? def : v;
    }

    private interface Px {
        int at(int p, int x, int y);
    }

    /** A new image whose pixel at x, y is f of the input pixel there. */
    private static AndroidImage pix(AndroidImage in, Px f) {
        AndroidImage out = new AndroidImage(in.width, in.height);
        for (int y = 0; y < in.height; y++) {
            for (int x = 0; x < in.width; x++) {
                out.pixels[y * in.width + x] = f.at(in.pixels[y * in.width + x], x, y);
            }
        }
        return out;
    }

    /** The same function on the red, green and blue channel of every pixel. */
    private static AndroidImage chan(AndroidImage in, IntUnaryOperator f) {
        return pix(in, (p, x, y) -> rgb(p, f.applyAsInt(r(p)), f.applyAsInt(g(p)), f.applyAsInt(b(p))));
    }

    /** A 3 x 3 convolution of the colour channels plus bias; alpha stays. */
    private static AndroidImage conv(AndroidImage in, float bias, float... k) {
        return pix(in, (p, x, y) -> {
            float sr = bias, sg = bias, sb = bias;
            for (int i = 0; i < 9; i++) {
                int q = in.get(x + i % 3 - 1, y + i / 3 - 1);
                sr += k[i] * r(q);
                sg += k[i] * g(q);
                sb += k[i] * b(q);
            }
            return rgb(p, sr, sg, sb);
        });
    }

    /** Box blur of radius n, twice each way; colours weighted by alpha so edges keep their colour. */
    private static AndroidImage blur(AndroidImage in, int n) {
        for (int pass = 0; pass < 4; pass++) {
            final AndroidImage s = in;
            final boolean across = pass % 2 == 0;
            in = pix(s, (p, x, y) -> {
                int sa = 0, sr = 0, sg = 0, sb = 0;
                for (int i = -n; i <= n; i++) {
                    int q = across ? s.get(x + i, y) : s.get(x, y + i), a = q >>> 24;
                    sa += a;
                    sr += r(q) * a;
                    sg += g(q) * a;
                    sb += b(q) * a;
                }
                return sa == 0 ? 0 : (sa / (2 * n + 1)) << 24 | (sr / sa) << 16 | (sg / sa) << 8 | sb / sa;
            });
        }
        return in;
    }

    /** The icon_shape choice: 0 square (whole icon), 1 circle, 2 rounded square. */
    private static AndroidImage shape(AndroidImage in, float v) {
        int s = (int) v;
        if (s != 1 && s != 2) {
            return in;
        }
        return pix(in, (p, x, y) -> {
            double nx = Math.abs((x + .5) * 2 / in.width - 1), ny = Math.abs((y + .5) * 2 / in.height - 1);
            double ax = Math.max(nx - .6, 0), ay = Math.max(ny - .6, 0);
            return (s == 1 ? nx * nx + ny * ny <= 1 : ax * ax + ay * ay <= .16) ? p : p & 0xFFFFFF;
        });
    }

    private interface Polar {
        double[] src(double r, double a);
    }

    /** A warp around the centre: the pixel at radius r (1 at the edge middles), angle a reads from f's. */
    private static AndroidImage polar(AndroidImage in, Polar f) {
        double cx = in.width / 2.0, cy = in.height / 2.0;
        return pix(in, (p, x, y) -> {
            double dx = (x + .5 - cx) / cx, dy = (y + .5 - cy) / cy;
            double[] s = f.src(Math.hypot(dx, dy), Math.atan2(dy, dx));
            return in.get((int) Math.floor(cx + s[0] * Math.cos(s[1]) * cx), (int) Math.floor(cy + s[0] * Math.sin(s[1]) * cy));
        });
    }

    /** Each pixel takes the colour of the nearest of one random point per cell. */
    private static AndroidImage crystallize(AndroidImage in) {
        int s = Math.max(3, in.width / 8), nx = in.width / s + 1, ny = in.height / s + 1;
        int[] px = new int[nx * ny], py = new int[nx * ny];
        Random rnd = new Random(13);
        for (int i = 0; i < px.length; i++) {
            px[i] = i % nx * s + rnd.nextInt(s);
            py[i] = i / nx * s + rnd.nextInt(s);
        }
        return pix(in, (p, x, y) -> {
            int best = 0;
            long bestDist = Long.MAX_VALUE;
            for (int j = 0; j < 9; j++) {
                int cx = x / s + j % 3 - 1, cy = y / s + j / 3 - 1, k = cy * nx + cx;
                if (cx < 0 || cy < 0 || cx >= nx || cy >= ny) {
                    continue;
                }
                long d = (long) (px[k] - x) * (px[k] - x) + (long) (py[k] - y) * (py[k] - y);
                if (d < bestDist) {
                    bestDist = d;
                    best = k;
                }
            }
            return in.get(px[best], py[best]);
        });
    }

    /** Sobel edge strength of the brightness at x, y. */
    private static double edge(AndroidImage in, int x, int y) {
        int gx = lum(in.get(x + 1, y - 1)) + 2 * lum(in.get(x + 1, y)) + lum(in.get(x + 1, y + 1))
                - lum(in.get(x - 1, y - 1)) - 2 * lum(in.get(x - 1, y)) - lum(in.get(x - 1, y + 1));
        int gy = lum(in.get(x - 1, y + 1)) + 2 * lum(in.get(x, y + 1)) + lum(in.get(x + 1, y + 1))
                - lum(in.get(x - 1, y - 1)) - 2 * lum(in.get(x, y - 1)) - lum(in.get(x + 1, y - 1));
        return Math.min(255, Math.hypot(gx, gy));
    }

    /** 0 at the centre, 1 in the corners. */
    private static double corner(AndroidImage in, int x, int y) {
        double dx = (x + .5) * 2 / in.width - 1, dy = (y + .5) * 2 / in.height - 1;
        return (dx * dx + dy * dy) / 2;
    }

    /** One period per unit of t, from -1 to 1: 0 sine, 1 sawtooth, 2 triangle. */
    private static double wave(int type, double t) {
        double saw = 2 * (t - Math.floor(t + .5));
        return type == 1 ? saw : type == 2 ? 2 * Math.abs(saw) - 1 : Math.sin(2 * Math.PI * t);
    }

    private static int r(int p) {
        return p >> 16 & 255;
    }

    private static int g(int p) {
        return p >> 8 & 255;
    }

    private static int b(int p) {
        return p & 255;
    }

    private static int lum(int p) {
        return (r(p) * 299 + g(p) * 587 + b(p) * 114) / 1000;
    }

    /** The pixel p with new colour channels, each clamped to 0..255; p's alpha stays. */
    private static int rgb(int p, double r, double g, double b) {
        return p & 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(double c) {
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }
}
