/*
 * Builds a clickable square button from the button_above_text layout. It exposes its image view,
 * its text view and an itemId field, which callers such as ButtonAdapter fill in.
 */
package layout.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;

import layout.ClickableFrameLayout;

public class MyImageAboveTextButton extends ClickableFrameLayout {
    public ImageView imageView;
    public TextView textView;
    public int itemId;
    public MyImageAboveTextButton(Context context, int size)
    {
        super(context);

        this.setClickable(true);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The size argument is in dp and is converted to pixels for both width and height, so a
        // size of 48 gives a 48dp square on any screen density.
        RelativeLayout.LayoutParams sizeLp = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(size, getContext()), DeviceUtils.dpToPx(size, getContext()));
        // Inflating with this as the root attaches the layout and returns this view, so the square
        // size is applied to the button itself.
        View v = inflate(context, R.layout.button_above_text, this);
        v.setLayoutParams(sizeLp);

        imageView = (ImageView) v.findViewById(R.id.imageView);
        textView = (TextView) v.findViewById(R.id.textView);
    }
}
