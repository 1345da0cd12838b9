/*
 * Adapter held as a process-wide singleton that shows a list of template emojis, each in a
 * MyEmojiItemViewOnekey cell sized to half the screen width. Besides the list it keeps the state
 * the cells share: the selected emojis, their editor views, the generated resources and the salt
 * used as each cell's suffix. init must run before binding, since it sets the inflater, context
 * and salt. Cells reach this state through getInstance, and a tap forwards to the click listener
 * before updating the selection lists from the editor's hasSelection.
 */
package com.sellelix.snapemoji.utils.onekey;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;

import java.util.ArrayList;
import java.util.List;

import layout.maker.OnekeyEditorView;
import layout.onekey.OneKeyResource;

public class OnekeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static OnekeyAdapter INSTANCE = new OnekeyAdapter();

    public OnekeyAdapter() {

    }

    /**
     * Fills in the receiver's fields but returns the shared INSTANCE, so a chain that starts from
     * init continues on the singleton.
     */
    public OnekeyAdapter init(Context context, String salt) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.salt = salt;

        if (selectedEmojis == null) {
            selectedEmojis = new ArrayList<MyEmojiTemplateSearchItem>();
        }

        if (editorViews == null) {
            editorViews = new ArrayList<OnekeyEditorView>();
        }

        return INSTANCE;
    }

    public static OnekeyAdapter getInstance() {
        return INSTANCE;
    }

    private EditorClickListener clickListener;

    public EditorClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(EditorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private final String tag = "MSRVA";
    // 资源表情列表
    public List<MyEmojiTemplateSearchItem> emojis = new ArrayList<MyEmojiTemplateSearchItem>();
    // 添加的编辑器列表
    List<OnekeyEditorView> editorViews = new ArrayList<OnekeyEditorView>();
    // 选中的单个表情列表
    List<MyEmojiTemplateSearchItem> selectedEmojis = new ArrayList<MyEmojiTemplateSearchItem>();
    // 生成的表情列表
    List<OneKeyResource> generatedItems = new ArrayList<OneKeyResource>();
    // 盐值
    private String salt;
    private LayoutInflater inflater;
    private Context context;
    private ItemSelectListener itemSelectListener;

    // 设置表情
    public OnekeyAdapter setEmojis(List<MyEmojiTemplateSearchItem> data) {
        // Keeps the caller's list reference, so later changes to that list show up in getItemCount
        // and binding.
        emojis = data;
        return INSTANCE;
    }

    public List<MyEmojiTemplateSearchItem> getSelectedEmojis() {
        return selectedEmojis;
    }

    public void addSelected(MyEmojiTemplateSearchItem emoji) {
        if (selectedEmojis == null) {
            selectedEmojis = new ArrayList<MyEmojiTemplateSearchItem>();
        }
        selectedEmojis.add(emoji);
    }

    public void removeSelected(MyEmojiTemplateSearchItem emoji) {
        if (selectedEmojis != null && emoji != null) {
            selectedEmojis.remove(emoji);
        }
    }

    // 已选表情添加的对应的editorview
    public List<OnekeyEditorView> getEditorViews() {
        return editorViews;
    }

    public void addEditorView(OnekeyEditorView editorView) {
        if (editorViews == null) {
            editorViews = new ArrayList<OnekeyEditorView>();
        }
        editorViews.add(editorView);
    }

    public void removeEditorView(OnekeyEditorView editorView) {
        if (editorViews != null && editorView != null) {
            editorViews.remove(editorView);
        }
    }

    // 生成的表情
    public List<OneKeyResource> getGeneratedItems() {
        return generatedItems;
    }

    public void addGeneratedItem(OneKeyResource resource) {
        if (generatedItems == null) {
            generatedItems = new ArrayList<OneKeyResource>();
        }
        generatedItems.add(resource);
    }

    int spanCount = 0;

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type covers all positions.
        int type = 0;
        return type;
    }

    // 创建 Holder
    public EmojiViewHolder createEmojiViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here, because RecyclerView adds the item view itself.
        RelativeLayout view = (RelativeLayout) inflater.inflate(
                R.layout.onekey_grid_item, parent,
                false);
        MyEmojiItemViewOnekey iv = (MyEmojiItemViewOnekey) view
                .findViewById(R.id.id_item_image);
        EmojiViewHolder holder = new EmojiViewHolder(view, iv);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {
        if (holder instanceof EmojiViewHolder) {
            final EmojiViewHolder item = (EmojiViewHolder) holder;
            if (emojis != null && emojis.size() > 0) {
                // The salt becomes the cell's suffix, so every cell shares it for its overlay text
                // and favorite key.
                item.getEmojiView().setmEmoji(emojis.get(position), salt);
                // Casts the context from init to Activity, so init needs an Activity context.
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay()
                        .getMetrics(dm);
                // Square cells of half the screen width: on a 1080-pixel-wide screen each cell is
                // 540 by 540.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels / 2, dm.widthPixels / 2);

                item.getEmojiView().setLayoutParams(params);

                item.getEmojiView()
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (OnekeyAdapter.getInstance() != null && OnekeyAdapter.getInstance().getClickListener() != null) {
                                    // The listener runs before the selection check, so any change
                                    // it makes to the editor's selection is what the lists below
                                    // record.
                                    OnekeyAdapter.getInstance().getClickListener().onEditorClick(context, item.getEmojiView().editorView);
                                }

                                // 根据选中状态更新列表
                                if (item.getEmojiView().editorView.hasSelection()) {
                                    // A selected holder is kept out of recycling, so the editor
                                    // view stored in editorViews is not rebound to another emoji.
                                    item.setIsRecyclable(false);
                                    OnekeyAdapter.getInstance().addSelected(item.getEmojiView().editorView.emoji);
                                    OnekeyAdapter.getInstance().addEditorView(item.getEmojiView().editorView);
                                } else {
                                    item.setIsRecyclable(true);
                                    OnekeyAdapter.getInstance().removeSelected(item.getEmojiView().editorView.emoji);
                                    OnekeyAdapter.getInstance().removeEditorView(item.getEmojiView().editorView);
                                }
                                // Redraws the select mark, which refresh reads back through
                                // isSelected.
                                item.getEmojiView().refresh();

                            }
                        });
            }
        }
    }

    // 判断
    boolean isSelected(MyEmojiTemplateSearchItem emoji) {
        boolean result = false;
        // A null emoji or an empty selection gives false without scanning.
        if (emoji == null || selectedEmojis == null
                || selectedEmojis.size() < 1) {
            return result;
        }
        for (int i = 0; i < selectedEmojis.size(); i++) {
            if (emoji.resId == selectedEmojis.get(i).resId) {
                return true;
            }
        }
        return result;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof EmojiViewHolder) {
            EmojiViewHolder item = (EmojiViewHolder) holder;
            if (item.getEmojiView() != null) {
                // Passing null cancels the cell's pending load in setmEmoji and blanks the editor
                // through refresh's null branch.
                item.getEmojiView().setmEmoji(null, salt);
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // A null list gives a count of zero instead of throwing.
        if (emojis != null) {
            count = emojis.size();
        }
        return count;
    }

    public interface ItemSelectListener {
    }

    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    class EmojiViewHolder extends RecyclerView.ViewHolder {
        MyEmojiItemViewOnekey emojiView;

        public MyEmojiItemViewOnekey getEmojiView() {
            return emojiView;
        }

        public EmojiViewHolder(View view, MyEmojiItemViewOnekey emoji) {
            super(view);
            emojiView = emoji;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used, since getItemViewType returns one type for all rows.
        return createEmojiViewHolder(parent, viewType);
    }
}
