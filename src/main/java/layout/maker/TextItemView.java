/*
 * Places a styled text overlay on an image. createView first sizes the text with fitTextSize,
 * which shrinks the font until it fits. It then adds a RelativeLayout container to the given
 * parent and puts a wrapping TextView inside it. When the template carries four preferred text
 * coordinates with nonzero third and fourth values, they are scaled by view width over template
 * image width, the text is fitted to that box, and resizeParentAndChildren shifts the container to
 * the box's top-left corner; otherwise the container is pinned bottom-center. A static weak
 * reference keeps at most one item active at a time. createView must run before applyStyle,
 * resizeParentAndChildren, setActive or translate, because they use the views it creates.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ui.Marker;

import java.lang.ref.WeakReference;

/**
 * 文字item
 *
 */
public class TextItemView {
    /**
     * padding and minHeight start out as dp values and are turned into pixels here, once per
     * instance; textSize is not converted.
     */
    public TextItemView(Context context){
        this.context = context;
        padding = DeviceUtils.dpToPx(padding, context);
        minHeight = DeviceUtils.dpToPx(minHeight, context);
    }

    final String tag = "MyTextViewItem";

    Context context;
    TextView textView;
    RelativeLayout parentGroup;
    RelativeLayout container;
    private TextStyle style;
    int textWidth;
    int textHeight;
    float scale;
    RectF textRect;
    private Marker listener;
    MyEmojiTemplateSearchItem template;
    public void setListener(Marker markListener)
    {
        listener = markListener;
    }
    private int density = 160;
    int padding = 10;
    int minHeight = 30;
    /**
     * Shared starting font size. fitTextSize lowers it and applyStyle applies it, so the TextView
     * shows the shrunk size, and a later fit starts from there.
     */
    int textSize = 16;
    /**
     * Static, so it is shared by every TextItemView; held weakly so that being active does not
     * keep a discarded item alive.
     */
    static WeakReference<TextItemView> activeItem;

    /**
     * The size applied is the textSize field left by fitTextSize, not the style's own size, which
     * is only logged. The gravity set here is replaced by CENTER when createView calls
     * resizeParentAndChildren afterwards.
     */
    void applyStyle(TextStyle myTextItem) {
        textView.setBackgroundColor(myTextItem.backgroundColor);
        textView.setTextSize(textSize);
        Log.e(tag,"myTextItem.getTextSize():"+myTextItem.getTextSize());
        textView.setTypeface(myTextItem.typeface);
        textView.setTextColor(myTextItem.textColor);
        textView.setGravity(myTextItem.gravity);
        textView.setText(myTextItem.text);
    }

    void resizeParentAndChildren(int newWidth, int newHeight, Context context, MyEmojiTemplateSearchItem emoji) {
        Log.d(tag, "resizeParentAndChildren: " +

                String.format("textViewWidth:%d,textViewHeight:%d",
                        newWidth, newHeight));

        // The TextView takes the full given size and is pinned to the bottom-center of its
        // container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        {
            textView.setVisibility(View.VISIBLE);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(params);
        }


        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(newWidth, newHeight);

        if( emoji!=null&&
                emoji.preferTextPos != null && emoji.preferTextPos.length == 4)
        {
            // translate adds to the current translation, so the box's left and top become an
            // offset from the container's laid-out spot; for example, a box at left 10, top 20
            // moves the container by (10, 20). Each further call stacks another offset.
            if(emoji.preferTextPos[2] !=0&& emoji.preferTextPos[3]!=0) {

                // respect "prefer text position"
                translate(textRect.left, textRect.top);

            }
            else{
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }else{
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        container.setVisibility(View.VISIBLE);
        container.setLayoutParams(containerParams);
        // The listener removes itself on the first layout pass and does nothing else.
        container.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        container.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                    }
                });
    }
    /**
     * Lays the text out at a third of the width and lowers the font one unit at a time until the
     * layout is no taller than a third of the height, or the size has reached 0. For example,
     * width 300 and height 150 wrap at 100 and stop at 50 or less. The final size is left in
     * textSize, so the next call starts from the shrunk size. The local textHeight shadows the
     * field, and the result goes through dpToPx before it is returned.
     */
    public int fitTextSize(String text,int width,int height)
    {
        TextPaint tp = new TextPaint();
        tp.setTextSize(textSize);
        StaticLayout lay = new StaticLayout(text, tp,width/3, Layout.Alignment.ALIGN_CENTER, 1,0f,true);
        int textHeight = lay.getHeight();
        int i = textSize;
        while(lay.getHeight() > height/3 && i >= 0) {
            tp.setTextSize(i);
            textSize = i;
            lay = new StaticLayout(text, tp, width / 3, Layout.Alignment.ALIGN_CENTER, 1, 0f, true);
            i--;
        }

        textHeight = lay.getHeight();
        textHeight = DeviceUtils.dpToPx(textHeight,context);
        return textHeight;
    }
    public View createView(Context context, ViewGroup parent,
                           TextStyle textItem, OnekeyEditorView onekey,
                           float width, float height, MyEmojiTemplateSearchItem emoji) {

        // Defaults: the full width, and the height fitTextSize returns for the full width and
        // height.
        textWidth = (int)width;
        textHeight = fitTextSize(textItem.text,(int)width,(int)height);

        container = new RelativeLayout(context);
        // Scale maps template image pixels to view pixels; for example, view width 600 over
        // imageWidth 300 gives 2. Without a template, scale stays 0.
        if(emoji!=null)
            scale = width/emoji.imageWidth;
        if(emoji!=null&&emoji.preferTextPos != null && emoji.preferTextPos.length == 4)
        {
            // The four values are read as left, top, right, bottom. For example, {10, 20, 110, 70}
            // at scale 2 gives a box from (20, 40) to (220, 140), 200 by 100, so the text wraps at
            // 66 and must be no taller than 33.
            if(emoji.preferTextPos[2] !=0&& emoji.preferTextPos[3]!=0) {
                float textViewLeft, textViewTop, textViewRight, textViewBottom;
                textViewLeft = emoji.preferTextPos[0] * scale;
                textViewTop = emoji.preferTextPos[1] * scale;
                textViewRight = emoji.preferTextPos[2] * scale;
                textViewBottom = emoji.preferTextPos[3] * scale;
                textRect = new RectF(textViewLeft, textViewTop, textViewRight, textViewBottom);

                // This second fit starts from the textSize that the first call has already shrunk.
                textHeight = fitTextSize(textItem.text,(int)textRect.width(),(int)textRect.height());

                textWidth = (int)textRect.width();

            }
            // template is set only when the four-value array exists. Otherwise it keeps its
            // earlier value, null for a new item, and resizeParentAndChildren then pins the
            // container bottom-center.
            template = emoji;
        }

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(textWidth, textHeight);
        container.setLayoutParams(params);
        this.style = textItem;
        container.setBackgroundColor(Color.TRANSPARENT);
        parentGroup = (RelativeLayout) parent;
        parent.addView(container);

        textView = new TextView(context);
        // The multi-line input type and setSingleLine(false) let the text wrap, and END
        // ellipsizing trims whatever still overflows.
        textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textView.setSingleLine(false);
        textView.setClickable(false);

        textView.setEllipsize(TextUtils.TruncateAt.END);

        applyStyle(textItem);

        resizeParentAndChildren(textWidth,
                textHeight,
                this.context,template);


        textView.setText(textItem.text);

        container.addView(textView);

        setListener(listener);
        return container;
    }

    /**
     * 选中/激活
     */
    public void setActive(boolean active) {
        if(active)
        {
            // The previous item is deactivated before the reference is replaced, so at most one
            // item stays active; reactivating the same item skips that step.
            if(activeItem != null)
            {
                TextItemView old = activeItem.get();
                if(old!=null&&old != this)
                {
                    old.setActive(false);
                }
            }
            activeItem = new WeakReference<TextItemView>(this);
            // Raises the container above its siblings in the parent.
            container.bringToFront();
        }
        else
        {
            // The shared reference is cleared only if it points at this item, so deactivating an
            // item that is not active leaves the active one in place.
            if(activeItem != null && activeItem.get() == this)
                activeItem = null;
            // Clears the background that applyStyle took from the style.
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    public void translate(float dx, float dy) {
        container.setTranslationX(container.getTranslationX() + dx);
        container.setTranslationY(container.getTranslationY() + dy);
    }
}
