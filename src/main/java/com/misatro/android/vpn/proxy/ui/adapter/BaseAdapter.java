package com.misatro.android.vpn.proxy.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared RecyclerView adapter that inflates one layout for every row and passes binding to convert.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseHolder> {

    protected List<T> mList = new ArrayList<>();
    private int layoutId;
    protected Context context;

    /**
     * The given list is kept by reference rather than copied, so outside changes to it show up in
     * getItemCount.
     */
    public BaseAdapter(int layoutId,List<T> list) {
        this.layoutId = layoutId;
        this.mList = list;
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is only set once the first holder is created, so subclasses can rely on it
        // only inside convert.
        context = parent.getContext();
        // Passing false leaves attaching the view to the RecyclerView, as it requires.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        convert(holder, mList.get(position),position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * 交给子类去实现
     *
     * @param holder
     * @param data
     * @param position
     */
    protected abstract void convert(BaseHolder holder, T data, int position);

    /**
     * 条目点击事件
     * @param <T>
     */
    public interface OnItemClickListener<T>{
        void onItemClick(T t);
    }


}
