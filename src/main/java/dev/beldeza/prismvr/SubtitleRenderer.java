/*
 * Draws one subtitle cue (a primary text of up to two lines and an optional one-line secondary)
 * centred near the bottom of a fixed 1536×320 ARGB_8888 bitmap, optionally over a radial vignette
 * or a dark rounded pill. The constructor allocates the bitmap, canvas, output array and all
 * paints once, and every render reuses them. Each render clears the canvas, lays out the text,
 * sizes a box from the measured text, draws the backdrop, draws stroke then fill for each line,
 * and copies the pixels into the shared array. Because that state is shared, renders must not
 * overlap, and each result must be consumed before the next call.
 */
package dev.beldeza.prismvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Renders one subtitle entry to an RGBA8888 buffer.
 *
 * Primary text with a stroke + drop shadow, a smaller secondary line below,
 * and an optional translucent backdrop.
 */
public final class SubtitleRenderer {
    /**
     * The output array is sized from these: 1536 × 320 × 4 = 1,966,080 bytes per frame.
     */
    public static final int WIDTH = 1536;
    public static final int HEIGHT = 320;

    /** Frame style: 0 = no backdrop (pure text), 1 = radial vignette, 2 = dark rounded pill. */
    public static final int STYLE_CLEAN = 0;
    /**
     * Any style value other than STYLE_SCRIM or STYLE_PILL matches neither backdrop branch in
     * render, so it draws text only, like STYLE_CLEAN.
     */
    public static final int STYLE_SCRIM = 1;
    public static final int STYLE_PILL  = 2;

    private final Bitmap bitmap;
    private final Canvas canvas;
    /**
     * render returns this same array every time, and pixelBuf wraps it so the bitmap copy writes
     * straight into it.
     */
    private final byte[] rgbaOut;
    private final ByteBuffer pixelBuf;

    private final TextPaint mainFill;
    private final TextPaint mainStroke;
    private final TextPaint subFill;
    private final TextPaint subStroke;
    /**
     * Built around a unit circle at the origin; render moves and scales it through scrimMatrix, so
     * one shader serves every ellipse size.
     */
    private final RadialGradient scrimGrad;
    private final Matrix scrimMatrix;
    private final Paint scrimPaint;
    private final Paint pillFill;

    public SubtitleRenderer() {
        bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        rgbaOut = new byte[WIDTH * HEIGHT * 4];
        pixelBuf = ByteBuffer.wrap(rgbaOut);

        Typeface mainTf = Typeface.create("sans-serif-medium", Typeface.BOLD);
        Typeface subTf = Typeface.create("sans-serif", Typeface.NORMAL);

        mainFill = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mainFill.setColor(0xFFECEFF5);
        mainFill.setTextSize(44f);
        mainFill.setTypeface(mainTf);

        // The stroke paint is copied from the fill, so it has the same size, typeface and flags
        // and wraps text identically. It alone carries the shadow, and it is drawn first so the
        // fill covers its inner half.
        mainStroke = new TextPaint(mainFill);
        mainStroke.setStyle(Paint.Style.STROKE);
        mainStroke.setStrokeWidth(4.2f);
        mainStroke.setStrokeJoin(Paint.Join.ROUND);
        mainStroke.setStrokeCap(Paint.Cap.ROUND);
        mainStroke.setColor(0xB8000000);
        mainStroke.setShadowLayer(12f, 0f, 3.5f, 0xCC000000);

        subFill = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        subFill.setColor(0xFFCDD6E6);
        subFill.setTextSize(30f);
        subFill.setTypeface(subTf);

        subStroke = new TextPaint(subFill);
        subStroke.setStyle(Paint.Style.STROKE);
        subStroke.setStrokeWidth(3.2f);
        subStroke.setStrokeJoin(Paint.Join.ROUND);
        subStroke.setStrokeCap(Paint.Cap.ROUND);
        subStroke.setColor(0xB2000000);
        subStroke.setShadowLayer(9f, 0f, 2.5f, 0xC0000000);

        // radial vignette colors (center→edge: dark, dimmer, clear)
        scrimGrad = new RadialGradient(
                0f, 0f, 1f, // center/radius are placeholders; recomputed per draw via matrix
                new int[]{0x8F080A10, 0x52080A10, 0x00080A10},
                new float[]{0f, 0.58f, 1f},
                Shader.TileMode.CLAMP);
        scrimMatrix = new Matrix();
        scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrimPaint.setStyle(Paint.Style.FILL);
        scrimPaint.setShader(scrimGrad);

        pillFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pillFill.setColor(0x80080A10);
        pillFill.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns a freshly rendered RGBA buffer for this cue, or null if no visible lines (caller should
     * treat as "no subtitle"). The returned array is reused across calls — caller must consume it
     * before the next render().
     */
    public byte[] render(String primary, String secondary) {
        return render(primary, secondary, STYLE_CLEAN);
    }

    public byte[] render(String primary, String secondary, int style) {
        // Null and whitespace-only inputs both become empty, so a cue with neither text yields
        // null.
        String p = primary == null ? "" : primary.trim();
        String s = secondary == null ? "" : secondary.trim();
        if (p.isEmpty() && s.isEmpty()) return null;
        // A lone secondary text is promoted to the primary slot, so it gets the larger style and
        // up to two lines.
        if (p.isEmpty()) { p = s; s = ""; }

        // CLEAR wipes colour and alpha to transparent; without it the previous cue's pixels would
        // show through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Leaves an 80 px margin on each side, giving a 1376 px wrap width. Text is drawn from x =
        // 80 and centred inside that width, so it ends up centred on the canvas.
        int contentMaxWidth = WIDTH - 80 - 80;
        StaticLayout mainFillLayout = buildLayout(p, mainFill, contentMaxWidth, 2);
        // Stroke and fill each need their own layout because a StaticLayout draws with the paint
        // it was built with.
        StaticLayout mainStrokeLayout = buildLayout(p, mainStroke, contentMaxWidth, 2);
        StaticLayout subFillLayout = null;
        StaticLayout subStrokeLayout = null;
        if (!s.isEmpty()) {
            subFillLayout = buildLayout(s, subFill, contentMaxWidth, 1);
            subStrokeLayout = buildLayout(s, subStroke, contentMaxWidth, 1);
        }

        float totalHeight = mainFillLayout.getHeight();
        float totalWidth = measureMaxLineWidth(mainFillLayout);
        float spacing = 8f;
        if (subFillLayout != null) {
            totalHeight += subFillLayout.getHeight() + spacing;
            totalWidth = Math.max(totalWidth, measureMaxLineWidth(subFillLayout));
        }

        float pillPadX = 34f;
        float pillPadY = 18f;
        // The pill is clamped to at most 1488 × 284. Example: a 600 × 52 block gives a 668 × 88
        // pill at x = 434, with its bottom at 298, its top at 210 and text starting at 210 + (88 −
        // 52) / 2 = 228.
        float pillW = Math.min(WIDTH - 48f, totalWidth + pillPadX * 2);
        float pillH = Math.min(HEIGHT - 36f, totalHeight + pillPadY * 2);
        float pillX = (WIDTH - pillW) / 2f;
        float pillBottom = HEIGHT - 22f;
        // When the clamp makes the pill shorter than the text, (pillH − totalHeight) is negative
        // and the text starts above pillTop.
        float pillTop = Math.max(14f, pillBottom - pillH);
        float textStartY = pillTop + (pillH - totalHeight) / 2f;

        if (style == STYLE_SCRIM) {
            // elongated ellipse sized around the text block
            float cx = WIDTH / 2f, cy = textStartY + totalHeight * 0.5f;
            // The radii reach past the text by 86 px and 38 px, but never exceed about 737 px and
            // 147 px, so the oval stays inside the canvas.
            float erx = Math.min(WIDTH * 0.48f, totalWidth * 0.5f + 86f);
            float ery = Math.min(HEIGHT * 0.46f, totalHeight * 0.5f + 38f);
            scrimMatrix.reset();
            scrimMatrix.setScale(erx, ery);
            scrimMatrix.postTranslate(cx, cy);
            // The matrix maps the unit circle onto this oval, so the gradient stops at 0, 0.58 and
            // 1 run from the centre to the oval's edge, where the colour becomes fully
            // transparent.
            scrimGrad.setLocalMatrix(scrimMatrix);
            canvas.drawOval(cx - erx, cy - ery, cx + erx, cy + ery, scrimPaint);
        } else if (style == STYLE_PILL) {
            RectF pill = new RectF(pillX, pillTop, pillX + pillW, pillBottom);
            canvas.drawRoundRect(pill, 20f, 20f, pillFill);
        }

        int textStartX = 80;
        canvas.save();
        canvas.translate(textStartX, textStartY);
        mainStrokeLayout.draw(canvas);
        mainFillLayout.draw(canvas);
        if (subFillLayout != null) {
            // The step down equals the main height plus the spacing, matching how totalHeight was
            // summed, so the secondary block lands where the backdrop allowed for it.
            canvas.translate(0, mainFillLayout.getHeight() + spacing);
            subStrokeLayout.draw(canvas);
            subFillLayout.draw(canvas);
        }
        canvas.restore();

        ((Buffer) pixelBuf).rewind();
        bitmap.copyPixelsToBuffer(pixelBuf);
        return rgbaOut;
    }

    /**
     * Lines are centred, get 6 px of extra leading and no font padding, and the last allowed line
     * ends in an ellipsis when the text needs more lines.
     */
    private static StaticLayout buildLayout(String text, TextPaint paint, int maxWidth, int maxLines) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, maxWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(6f, 1f)
                .setIncludePad(false)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    /**
     * Returns the widest laid-out line, or 0 when the layout has no lines.
     */
    private static float measureMaxLineWidth(StaticLayout layout) {
        float maxW = 0f;
        int n = layout.getLineCount();
        for (int i = 0; i < n; i++) {
            maxW = Math.max(maxW, layout.getLineWidth(i));
        }
        return maxW;
    }
}
