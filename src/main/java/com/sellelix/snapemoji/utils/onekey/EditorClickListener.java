/*
 * Single-method callback the adapter invokes with a tapped cell's editor view.
 */
package com.sellelix.snapemoji.utils.onekey;

import android.content.Context;

import layout.maker.OnekeyEditorView;

public interface EditorClickListener {
    void onEditorClick(Context context, OnekeyEditorView editorView);
}
