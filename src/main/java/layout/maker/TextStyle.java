/*
 * Holds the style values for one text entry: colour, text, alignment, typeface, background colour,
 * and a text size in pixels.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.utils.DeviceUtils;

public class TextStyle {

    public int textColor = Color.BLACK;
    public String text;


    public TextItemView effect;

    public TextStyle(Context mContext, RelativeLayout viewContainer) {
        this.context = mContext;
        this.container = viewContainer;
        //初始化textSize为15dp
        textSize = DeviceUtils.dpToPx(15.0F, mContext);
    }

    public float getTextSize() {
        return textSize;
    }

    public int gravity = Gravity.LEFT;
    public Typeface typeface = Typeface.DEFAULT;


    public int backgroundColor = Color.TRANSPARENT;
    /**
     * The initializer's 10 is overwritten by the constructor with 15 dp in pixels, which
     * getTextSize then returns.
     */
    private float textSize = 10;

    private Context context;
    private RelativeLayout container;

    public int textSizeUnit;





}
