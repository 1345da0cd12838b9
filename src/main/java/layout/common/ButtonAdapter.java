/*
 * Feeds a RecyclerView with one MyImageAboveTextButton per ItemData entry. onCreateViewHolder
 * builds the button and routes its clicks to the ItemClickListener. onBindViewHolder copies the
 * item's title and itemId onto the button and asks MyImageManage for the drawable by itemId; that
 * drawable fills the image view whether the load succeeds or fails. The items list is the
 * adapter's own copy, replaced through setItems, and getItemCount reports its size.
 */
package layout.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sellelix.snapemoji.mode.MyImageManage;

import java.util.ArrayList;
import java.util.List;

/*
RecyclerView adapter showing each item as a MyImageAboveTextButton
 */
public class ButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the tapped button itself; its itemId field, set during binding, tells which item
     * was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(MyImageAboveTextButton button);
    }

    public static class ItemData{
        public int itemId;
        public String title;
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder{
        MyImageAboveTextButton button;

        public MyImageAboveTextButton getButton(){ return button;}
        public ButtonViewHolder(MyImageAboveTextButton button){
            super(button);
            this.button = button;
        }
    }

    /**
     * getItemViewType always returns this one constant, so every holder is created by the branch
     * in onCreateViewHolder that matches it.
     */
    private final int viewType = 0;
    ItemClickListener itemClickListener;
    public void setItemClickListener(ItemClickListener listener){
        itemClickListener = listener;
    }

    ArrayList<ItemData> items = new ArrayList<>();
    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not show here; passing null empties the adapter.
     */
    public void setItems(List<ItemData> items){
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    Context context;
    int buttonSize;
    public ButtonAdapter(Context context, int size){
        this.context = context;
        buttonSize = size;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int iView) {
        RecyclerView.ViewHolder viewHolder = null;
        if (iView == viewType) {
            MyImageAboveTextButton button = new MyImageAboveTextButton(context, buttonSize);
            viewHolder = new ButtonViewHolder(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    //which button is clicked?
                    if (button instanceof MyImageAboveTextButton) {
                        MyImageAboveTextButton button2 = (MyImageAboveTextButton) button;
                        // The listener field is read at click time, so a listener set after
                        // holders were created still receives taps.
                        if (itemClickListener != null)
                            itemClickListener.onItemClick(button2);
                    }
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ButtonViewHolder) {
            final ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
            // With an empty list nothing is bound and the button keeps whatever it showed before.
            if (items == null || items.size() <= 0)
                return;
            ItemData item = items.get(position);
            if (item == null)
                return;
            ((ButtonViewHolder) holder).getButton().textView.setText(item.title);
            ((ButtonViewHolder) holder).getButton().itemId = item.itemId;
            // Both the loaded and the failed callback set whatever drawable the manager supplies,
            // and progress updates are ignored.
            MyImageManage.getInstance().loadAssetDrawable(item.itemId, new MyImageManage.ImageLoadListener() {
                @Override
                public void onLoaded(String url, String fallback, Drawable image) {
                    buttonHolder.getButton().imageView.setImageDrawable(image);
                }

                @Override
                public void onFailed2(String url, Exception ex, Drawable image) {
                    buttonHolder.getButton().imageView.setImageDrawable(image);
                }

                @Override
                public void onProgress2(String url, float progressValue) {}
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
