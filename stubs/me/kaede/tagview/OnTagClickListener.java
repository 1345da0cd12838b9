/*
 * Stand-in for me.kaede.tagview.OnTagClickListener of android-tagview.
 */
package me.kaede.tagview;

public interface OnTagClickListener {
    /**
     * @param position the tag's index in the TagView
     */
    void onTagClick(int position, Tag tag);
}
