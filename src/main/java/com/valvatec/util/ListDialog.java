/*
 * Builds a themed dialog holding a title and a list. The caller supplies the adapter and an
 * optional item listener, and any item tap forwards to that listener and then closes the dialog.
 */
package com.valvatec.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevia.privacy.R;

public final class ListDialog extends Dialog {

  private TextView titleView;
  private ListView listView;
  private AdapterView.OnItemClickListener itemClickListener;
  private Context context;
  private LayoutInflater inflater;

  public ListDialog(Context context) {
    super(context, R.style.MaskDialogTheme);
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    View contentView = this.inflater.inflate(R.layout.mask_list_dialog_lay, null);
    this.titleView = ((TextView) contentView.findViewById(R.id.title));
    this.listView = ((ListView) contentView.findViewById(R.id.dailog_list));
    // The listener field is read at click time, so setOnItemClickListener works before or after
    // the dialog is shown; with none set, a tap just dismisses.
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public final void onItemClick(AdapterView<?> adapterView,
              View view, int position, long handle) {
        if (itemClickListener != null) {
          itemClickListener.onItemClick(adapterView, view, position, handle);
        }
        if (isShowing()) {
          dismiss();
        }
      }
    });
    setContentView(contentView);
  }

  public final void setTitleText(String title) {
    // Null and empty titles take the same branch, which sets no text, while a non-empty title also
    // makes the view visible again after an earlier empty one.
    if (TextUtils.isEmpty(title)) {
      this.titleView.setVisibility(8);
    } else {
      this.titleView.setVisibility(View.VISIBLE);
      this.titleView.setText(title);
    }
  }

  public final void setAdapter(BaseAdapter adapter) {
    this.listView.setAdapter(adapter);
  }

  public final void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }
}
