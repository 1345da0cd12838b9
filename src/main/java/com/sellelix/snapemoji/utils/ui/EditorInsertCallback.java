/*
 * Callback that receives a type string and a MyEditorView.TextItem.
 */
package com.sellelix.snapemoji.utils.ui;

import layout.maker.MyEditorView;

public interface EditorInsertCallback {
    public void registerEditorListener(String type, MyEditorView.TextItem text);
}
