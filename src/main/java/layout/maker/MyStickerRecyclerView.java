/*
 * A RecyclerView that only stores an item scroll listener, whose interface declares no methods.
 */
package layout.maker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyStickerRecyclerView extends RecyclerView {

    private ItemScrollChangeListener itemScrollListener;

    public void setOnItemScrollChangeListener(ItemScrollChangeListener itemScrollChangeListener) {
        this.itemScrollListener = itemScrollChangeListener;
    }

    public MyStickerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
 /**
  * Declares no methods, so the stored listener is never called from this class.
  */
 public interface ItemScrollChangeListener{

 }



}
