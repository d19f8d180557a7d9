/*
 * Binds each LanguageModel to a row. The row shows a flag image that Glide loads from the app's
 * assets, plus the language name. When the model is selected, the row also gets a highlighted
 * background and a visible check image. Taps are passed on to the listener set with
 * setItemClickListener.
 */
package com.misatro.android.vpn.proxy.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.LanguageModel;

import java.util.List;

public class LanguageAdapter  extends BaseAdapter<LanguageModel>{

    String TAG = "LanguageAdapter";
    private OnItemClickListener<LanguageModel> itemClickListener = null;
    private Activity activity;

    public LanguageAdapter(Activity activity, List<LanguageModel> list) {
        super(R.layout.item_languagelayout, list);

        this.activity = activity;
    }

    public void setItemClickListener(OnItemClickListener<LanguageModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected void convert(BaseHolder holder, LanguageModel model, final int position) {
        final RelativeLayout fl = holder.getView(R.id.fl);
        final ImageView iv = holder.getView(R.id.iv_flag);
        String languageKey = model.getLanguageKey();
        Glide.with(activity).load("file:///android_asset/guoqi/" + languageKey + ".png").into(iv);
        final ImageView imageView1 = holder.getView(R.id.iv1);
        holder.setText(R.id.tv1, model.getLanguageName());

        if (model.isSelected()) {
            fl.setBackgroundResource(R.drawable.shape_select_lang);
        } else {
            fl.setBackgroundResource(R.drawable.shape_no_select_lang);
        }

        imageView1.setVisibility(model.isSelected() ? View.VISIBLE : View.GONE);
        // With no listener set, taps are ignored. The listener receives the model itself, not its
        // position.
        fl.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(model);
            }
        });
    }

    /**
     * Clears the selected flag on every model without notifying the adapter, so rows keep their
     * old look until a rebind.
     */
    private void reset() {
        int size = mList.size();
        for (int i = 0; i < size; i++) {
            LanguageModel model = mList.get(i);
            if (model.isSelected()) {
                model.setSelected(false);
            }
        }
    }
}
