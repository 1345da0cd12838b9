/*
 * Keeps at most one registered view selected at a time. It sets that view's selected state and
 * calls its listener's onSelected, after first clearing the previously selected view and calling
 * its onDeselected. Views are matched by reference in a plain list.
 */
package layout.common;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectionManager {
    static class SelectionEntry{
        public View view;
        public SelectionListener listener;

        public SelectionEntry(){

        }

        public SelectionEntry(View view, SelectionListener listener){
            this.view = view;
            this.listener = listener;
        }
    }
    public interface SelectionListener{
        void onSelected();
        void onDeselected();
    }
    ArrayList<SelectionEntry> entries = new ArrayList<>();
    SelectionEntry selected;

    /**
     * Linear search by reference; it returns null for a view that was never registered.
     */
    SelectionEntry findEntry(View v){
        Iterator<SelectionEntry> iterator = entries.iterator();
        while (iterator.hasNext()){
            SelectionEntry e = iterator.next();
            if (e.view == v){
                return e;
            }
        }
        return null;
    }

    public boolean isSelected(View v){
        return (findEntry(v) == selected);
    }
    /**
     * A view that is already registered keeps its first listener, and any later register call for
     * it is ignored.
     */
    public void register(View v, SelectionListener listener){
        SelectionEntry e= findEntry(v);
        if (e != null)
            return;
        entries.add(new SelectionEntry(v, listener));
    }

    public void select(View v){
        // Passing null clears the current selection, if there is one, without selecting anything.
        if (v == null){
            if (selected != null) {
                selected.view.setSelected(false);
                if (selected.listener != null)
                    selected.listener.onDeselected();
                selected = null;
            }
            return;
        }
        SelectionEntry e= findEntry(v);
        // A view that was never registered is ignored, and the current selection stays as it is.
        if (e == null)
            return;

        // Selecting the view that is already selected fires no callbacks.
        if (selected == e)
            return;

        // The old entry is deselected before the new one is selected, so listeners see
        // onDeselected before onSelected.
        if (selected != null){
            selected.view.setSelected(false);
            if (selected.listener != null)
                selected.listener.onDeselected();
        }

        v.setSelected(true);
        selected = e;
        if (e.listener != null)
            e.listener.onSelected();
    }
}
