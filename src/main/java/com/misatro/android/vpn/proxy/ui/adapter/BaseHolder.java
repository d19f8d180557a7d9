/*
 * Wraps one row view and caches child lookups by id, so getView calls findViewById only on the
 * first request for an id and then returns the stored view. The setText helpers build on getView
 * and return the holder for chaining.
 */
package com.misatro.android.vpn.proxy.ui.adapter;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class BaseHolder extends RecyclerView.ViewHolder {

    // 存储已经被获取过的View
    private HashMap<Integer, View> mViews;

    public BaseHolder(@NonNull View itemView) {
        super(itemView);
        mViews = new HashMap<>();
    }


    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller's
     * assignment. An id that is not found caches null, and every later call searches again.
     */
    public <T> T getView(Integer resId){
        View view = mViews.get(resId);
        if (view == null){
            view = itemView.findViewById(resId);
            mViews.put(resId,view);
        }
        return (T) view;
    }

    public BaseHolder setText(Integer id, String value) {
        TextView textView = getView(id);
        if (textView != null) {
            textView.setText(value);
        }
        return this;
    }
    public BaseHolder setText(Integer id, SpannableString value) {
        TextView textView = getView(id);
        if (textView != null) {
            textView.setText(value);
        }
        return this;
    }

}
