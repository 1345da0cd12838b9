/*
 * Fits the text size to the view's padded content box. Setters that change text metrics call
 * adjustTextSize, which copies the view paint into measurePaint and runs findMaxFittingSize, a
 * search that asks the SizeTester's checkFit whether a pixel size is too small, too big or fits.
 * Single-line text is measured straight from the paint; multi-line text is laid out with
 * StaticLayout wrapped at widthLimit, which only setTextLimit sets. On each text change an
 * attached TextFitListener gets the measured text size and can ask for a resize by returning
 * false.
 */
package com.sellelix.snapemoji.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.sellelix.snapemoji.utils.DeviceUtils;

/**
 * Text view that auto adjusts text size to fit within the view.
 * <p>
 * 设置文本最大宽度 widthLimit（setTextLimit），多行时按该宽度排版测量
 * <p>
 * 1、在setText的时候执行（onTextChanged）
 * 2、在setXX配置的时候执行adjustTextSize
 */
public class AutoResizeTextView extends AppCompatTextView {
    TextFitListener fitListener;
    float textLimitScale;
    /**
     * Set only through setTextLimit; widthLimit is the wrap width for multi-line measuring, and
     * both feed the rect built in onTextChanged.
     */
    private int heightLimit;
    private int widthLimit;

    /**
     * Local copy of the line limit, where -1 means unlimited; getMaxLines returns this instead of
     * the TextView value.
     */
    private int maxLines;
    private float minTextSize;
    private final RectF targetRect = new RectF();
    private float maxTextSize = 100.0f;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    /**
     * Setters called from the superclass constructor reach adjustTextSize before sizeTester
     * exists; this stays false until the end of the constructor, so those calls return early.
     */
    private boolean initialized = false;
    private int defaultMaxLines = 1;// 默认最大行数
    private final SizeTester sizeTester;
    private TextPaint measurePaint;

    public AutoResizeTextView(Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public void setTextChangeDelegate(TextFitListener fitListener) {
        this.fitListener = fitListener;
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Upper bound of the search: 100 converted with DeviceUtils.dpToPx; the lower bound below
        // is 12sp in pixels.
        maxTextSize = DeviceUtils.dpToPx(maxTextSize, context);
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                12, getResources().getDisplayMetrics());
        measurePaint = new TextPaint(getPaint());
        // maxLines has no initializer, so it is 0 here unless a setter ran during super
        // construction; 0 becomes -1, no limit.
        if (maxLines == 0) {
            maxLines = -1;// 不限制行数
        }
        sizeTester = new SizeTester() {
            final RectF bounds = new RectF();

            @Override
            public RectF measureText(float newTextSize, RectF targetRC) {
                measurePaint.setTextSize(newTextSize);
                RectF textRC = new RectF();
                String mText = getText().toString();
                if (getMaxLines() == 1) {
                    textRC.bottom = measurePaint.getFontSpacing();
                    textRC.right = measurePaint.measureText(mText);

                } else {
                    StaticLayout layout = new StaticLayout(mText, measurePaint, widthLimit,
                            Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                            lineSpacingExtra, true);
                    textRC.bottom = layout.getHeight();
                    int w = -1;
                    // Width is the widest line, with each edge cut to int: lines spanning 0 to
                    // 120.7 and 10 to 95.2 give 120 and 85, so 120.
                    for (int i = 0; i < layout.getLineCount(); i++) { // 每条文本都要校验一次
                        if (w < ((int) (layout.getLineRight(i)) - (int) (layout.getLineLeft(i)))) {
                            w = ((int) (layout.getLineRight(i)) - (int) (layout.getLineLeft(i)));
                        }
                    }
                    textRC.right = w;
                    Log.d("AutoResizeTextView", "getTextSize: " + String.format("widthLimit:%d,textFontSize:%f,textRC.width:%f, textRC.height:%f", widthLimit, newTextSize, textRC.width(), textRC.height()));
                }
                return textRC;
            }

            @Override
            public int checkFit(int textSize, RectF availableSpace) {
                measurePaint.setTextSize(textSize);
                String mText = getText().toString();
                if (getMaxLines() == 1) {
                    this.bounds.bottom = measurePaint.getFontSpacing();
                    this.bounds.right = measurePaint.measureText(mText);
                } else {
                    StaticLayout layout = new StaticLayout(mText, measurePaint, widthLimit,
                            Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                            lineSpacingExtra, true);
                    // Too many lines counts as too big at once, without measuring width or height.
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) { // 超过了可以显示的范围
                        return 1;
                    }
                    layout.getLineCount();
                    this.bounds.bottom = layout.getHeight(); // 文本高度
                    Log.d("AutoResizeTextView", "onTestSize: " + String.format("widthLimit:%d", widthLimit));
                    int w = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) { // 每条文本都要校验一次
                        if (w < ((int) (layout.getLineRight(i)) - (int) (layout.getLineLeft(i)))) {
                            w = ((int) (layout.getLineRight(i)) - (int) (layout.getLineLeft(i)));
                        }
                    }
                    this.bounds.right = w;
                }
                this.bounds.offsetTo(0, 0);
                float diffWidth = availableSpace.width() - this.bounds.width();
                float diffHeight = availableSpace.height() - this.bounds.height();
                // Needs more than 2px spare on both axes to grow: in a 300x100 space, text 290x99
                // leaves 10 and 1, so it fits (0); text 310 wide gives -10, too big (1).
                if (diffWidth > 2 && diffHeight > 2) { // 过小 往大转
                    Log.d("AutoResizeTextView", String.format("onTestSize: too small, fontsize:%d,diffwidth:%f,diffheight:%f", textSize, diffWidth, diffHeight));
                    return -1;
                } else if (diffHeight < 0 || diffWidth < 0) { // 过大
                    Log.d("AutoResizeTextView", String.format("onTestSize: too big, fontsize:%d,diffwidth:%f,diffheight:%f", textSize, diffWidth, diffHeight));
                    return 1;
                } else { // 大小刚合适的情况，可能两个都接近0
                    Log.d("AutoResizeTextView", String.format("onTestSize: just fit, fontsize:%d,diffwidth:%f,diffheight:%f", textSize, diffWidth, diffHeight));
                    return 0;
                }
            }
        };
        initialized = true;
    }

    /**
     * Non-positive arguments keep the previous value, and nothing is resized here; the new limits
     * apply at the next measurement.
     */
    public void setTextLimit(int width, int height, float scale) {
        if (width > 0) {
            this.widthLimit = width;
        }
        if (height > 0) {
            this.heightLimit = height;
        }
        if (scale > 0) {
            this.textLimitScale = scale;
        }
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        adjustTextSize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        adjustTextSize();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        // Null while the superclass constructor runs, before measurePaint is created.
        if (measurePaint != null) {
            measurePaint.setTextSize(size);
        }
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Cached because getMaxLines is overridden to read this field.
        maxLines = maxlines;
        adjustTextSize();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        adjustTextSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        // Turning single-line off removes the limit (-1) instead of restoring an earlier count.
        maxLines = singleLine ? 1 : -1;
        adjustTextSize();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // Converts the unit to pixels for measurePaint, using system resources when there is no
        // context.
        float newSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        super.setTextSize(unit, size);

        if (measurePaint != null) {
            measurePaint.setTextSize(newSize);
        }
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Only stores the spacing for later StaticLayouts; no resize runs here.
        super.setLineSpacing(add, mult);
        this.lineSpacingMultiplier = mult;
        this.lineSpacingExtra = add;
    }


    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        adjustTextSize();
    }

    public void adjustTextSize() {
        if (!initialized) {
            return;
        }
        int startSize = (int) minTextSize;
        // These locals shadow the fields: the search target comes from the measured size, while
        // multi-line wrapping still uses the widthLimit field.
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        int widthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        // Before the first measure pass both sizes are 0 or less, so nothing changes.
        if (widthLimit <= 0 || heightLimit <= 0) {
            return;
        }
        Log.d("AutoResizeTextView", "adjustTextSize: " + String.format("TextWidthLimit=%d,TextHeightLimit=%d", widthLimit, heightLimit));

        // A fresh copy picks up the current paint state, such as a new typeface.
        measurePaint = new TextPaint(getPaint());
        this.targetRect.right = widthLimit;
        this.targetRect.bottom = heightLimit;
        // The search's first probe is the current text size, truncated to int.
        applyTextSize(startSize, (int) getTextSize());
        Log.d("AutoResizeTextView", "adjustTextSize: Finish");
    }

    private void applyTextSize(int mMinTextSize, int mTextSize) {
        int textSize = findMaxFittingSize(mMinTextSize, (int) maxTextSize, mTextSize,
                this.sizeTester, this.targetRect);
        // Applies the result in pixels through super so the overridden setTextSize does not call
        // adjustTextSize again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * 二分查找合适的字号，从 fontSize 开始测试
     */
    private int findMaxFittingSize(int startSize, int endSize, int fontSize, SizeTester sizeTester, RectF space) {
        // Searches sizes from startSize to endSize - 1, probing fontSize first rather than the
        // midpoint; with 12 to 99 and 40 too big, high becomes 39 and the next probe is 25.
        int low = startSize;
        int high = endSize - 1;
        int best = low;
        while (low <= high) {
            int fit = sizeTester.checkFit(fontSize, space);
            if (fit < 0) { // 文本太小 ，所以往大的方向走, 所以size变为中间值的下一个
                // Too small: this size fits, so keep it and search above it.
                best = fontSize;
                low = fontSize + 1;
                fontSize = (low + high) / 2;
            } else if (fit <= 0) { // 正好合适
                return fontSize;
            } else {
                high = fontSize - 1;
                fontSize = (low + high) / 2;// fontsize 过大，所以从（startsize,中间值-1）中间
                // Too big: best falls to the next smaller size, which is returned if the range
                // empties before another probe succeeds.
                best = high;
            }
        }
        return best;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // 每次进行文本调整需要设置一次
        if (sizeTester != null && fitListener != null) {
            // Measures at measurePaint's current size; a false answer from the listener starts a
            // full resize.
            RectF textRC = sizeTester.measureText(measurePaint.getTextSize(), new RectF(0, 0, widthLimit, heightLimit));
            if (!fitListener.onFit(textRC.width(), textRC.height())) {
                adjustTextSize();
            }

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private interface SizeTester {
        /**
         * @param suggestedSize  Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, 0 if it
         * fits, > 0 otherwise
         */
        int checkFit(int suggestedSize, RectF availableSpace);

        /**
         * Returns the text's bounds at the given size, with its origin at 0,0.
         */
        RectF measureText(float newTextSize, RectF targetRC);

    }

    /**
     * Return true to accept the measured text size, false to have the view search for a new one.
     */
    public interface TextFitListener {
        boolean onFit(float width, float height);
    }

}
