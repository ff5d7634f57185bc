package com.zallevia.dldq.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.dldq.R;

/**
 * Menu dialog at the bottom of the screen: an optional title, one row per item and a cancel row.
 * The rows are numbered 0..items.length-1 and the cancel row is items.length.
 */
public class DldqAlert {

    public interface OnItemClick {
        void onClick(int which);
    }

    private DldqAlert() {
    }

    /**
     * Shows the menu.
     * 
     * @param title shown above the items; no title row when null or empty
     * @param items one row each
     * @param exit text of the cancel row; "取消" when null
     * @param listener gets the index of the tapped row, items.length for cancel
     * @return the dialog, already showing
     */
    public static Dialog showAlert(Context context, String title, String[] items, String exit,
            final OnItemClick listener) {
        final Dialog dlg = new Dialog(context, R.style.DldqTheme_DataSheet);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.alert_dialog_menu_layout, null);
        LinearLayout list = (LinearLayout) root.findViewById(R.id.content_list);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) inflater.inflate(R.layout.alert_dialog_menu_list_layout_title, list, false);
            titleView.setText(title);
            list.addView(titleView);
        }

        int count = items == null ? 0 : items.length;
        for (int i = 0; i < count; i++) {
            TextView itemView = (TextView) inflater.inflate(R.layout.alert_dialog_menu_list_layout, list, false);
            itemView.setText(items[i]);
            itemView.setOnClickListener(new ItemClick(dlg, listener, i));
            list.addView(itemView);
        }

        // The cancel row is set apart below the items by its own layout.
        TextView cancelView = (TextView) inflater.inflate(R.layout.alert_dialog_menu_list_layout_cancel, list, false);
        cancelView.setText(TextUtils.isEmpty(exit) ? context.getString(R.string.cancel) : exit);
        cancelView.setOnClickListener(new ItemClick(dlg, listener, count));
        list.addView(cancelView);

        dlg.setContentView(root);
        Window window = dlg.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        return dlg;
    }

    /**
     * Closes the dialog, then reports the row.
     */
    private static class ItemClick implements View.OnClickListener {
        private final Dialog mDialog;
        private final OnItemClick mListener;
        private final int mWhich;

        ItemClick(Dialog dialog, OnItemClick listener, int which) {
            mDialog = dialog;
            mListener = listener;
            mWhich = which;
        }

        @Override
        public void onClick(View v) {
            mDialog.dismiss();
            if (mListener != null) {
                mListener.onClick(mWhich);
            }
        }
    }
}
