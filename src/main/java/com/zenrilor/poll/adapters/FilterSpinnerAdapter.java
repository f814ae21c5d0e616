/*
 * Backs a multi-select filter spinner whose row 0 is a header and whose later rows are checkbox
 * items. Each checkbox adds or removes its item in a shared selection set and reports the whole
 * set to the listener after every change. Clicking the header can either open the spinner or reset
 * the selection to empty. Dropdown rows come from getView through BaseAdapter and are then
 * restyled, and the dropdown header is labelled with the "all" string.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MASpinner;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.poll.interfaces.SpinnerOnItemSelectedListener;
import com.zenrilor.poll.models.SpinnerItem;

import java.util.HashSet;
import java.util.List;

public class FilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

  /**
   * Holds the checked items. Checkbox toggles edit this set in place, but a header click swaps in
   * a new empty set, so after that the set passed to the constructor no longer follows changes.
   */
  private HashSet<SpinnerItem> selected_items;
  /**
   * Row 0 always shows the header, so the item at index 0 is never shown or returned. getCount
   * still counts it, so a list of 4 gives 4 rows.
   */
  private List<SpinnerItem> all_items;
  private String headerText;
  private Context context;
  private final SpinnerOnItemSelectedListener listener;

  private static class ViewHolder {
    private AppCompatCheckBox mCheckBox;
    private CATextView mTextView;
  }

  FilterSpinnerAdapter(Context context,
      String header_text,
      List<SpinnerItem> all_items,
      HashSet<SpinnerItem> selected_items,
      SpinnerOnItemSelectedListener listener) {
    this.context = context;
    this.headerText = header_text;
    this.all_items = all_items;
    this.selected_items = selected_items;
    this.listener = listener;
  }

  @Override public int getCount() {
    return all_items.size();
  }

  @Override public Object getItem(int i) {
    // Row 0 is the header and has no item.
    if (i < 1) return null;
    return all_items.get(i);
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    final FilterSpinnerAdapter.ViewHolder holder;
    if (view == null) {
      view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spinner_item, null);
      holder = new FilterSpinnerAdapter.ViewHolder();
      holder.mTextView = (CATextView) view.findViewById(R.id.text);
      holder.mTextView.setTextColor(ThemeManager.getTextOnColorPrimary());
      holder.mCheckBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
      view.setTag(holder);
    } else {
      holder = (FilterSpinnerAdapter.ViewHolder) view.getTag();
    }

    if (i < 1) {
      holder.mCheckBox.setVisibility(View.GONE);
      holder.mTextView.setText(headerText);

      //Traverse upwards and find the spinner
      MASpinner spinner = (MASpinner) ViewUtil.findParentRecursively(viewGroup, R.id.spinner);
      // The header click needs the enclosing spinner; if none is found, the header text gets no
      // new click handler.
      if (spinner != null) {
        holder.mTextView.setOnClickListener(v -> {
          // Once the spinner has been opened, clicking the header clears the selection and redraws
          // the rows; before that, the click opens the spinner.
          if (spinner.hasBeenOpened()) {
            selected_items = new HashSet<>();
            listener.onItemSelected(selected_items);
            notifyDataSetChanged();
          } else {
            spinner.performClick();
          }
        });
      }
      return view;
    }
    holder.mCheckBox.setVisibility(View.VISIBLE);
    holder.mTextView.setText(all_items.get(i).getTitle());

    SpinnerItem item = all_items.get(i);
    boolean is_checked = selected_items.contains(item);

    // Detach the old listener before setChecked, because a recycled row still holds the previous
    // item's listener and would otherwise add or remove that item.
    holder.mCheckBox.setOnCheckedChangeListener(null);
    holder.mCheckBox.setChecked(is_checked);
    holder.mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        selected_items.add(item);
        listener.onItemSelected(selected_items);
      } else {
        selected_items.remove(item);
        listener.onItemSelected(selected_items);
      }
    });

    // Tapping the label toggles the checkbox, which then runs the listener set above.
    holder.mTextView.setOnClickListener(v -> holder.mCheckBox.toggle());
    return view;
  }

  @Override
  @SuppressLint("SetTextI18n") public View getDropDownView(int i, View view, ViewGroup viewGroup) {
    // BaseAdapter builds the dropdown view through getView, so the holder and listeners from there
    // are already in place. The cast needs the row layout's root to be a ConstraintLayout.
    ConstraintLayout layout = (ConstraintLayout) super.getDropDownView(i, view, viewGroup);
    layout.setBackgroundColor(ThemeManager.getColor());

    CATextView text = layout.findViewById(R.id.text);
    text.setTextColor(ThemeManager.getTextOnColorPrimary());

    AppCompatCheckBox checkBox = layout.findViewById(R.id.checkbox);
    checkBox.setTextColor(ThemeManager.getTextOnColorPrimary());
    checkBox.setTypeface(FontManager.getFont(context));
    checkBox.setSupportButtonTintList(ThemeManager.getPressedColorSelector());

    if (i < 1) {
      checkBox.setVisibility(View.GONE);

      text.setText(context.getString(R.string.all));
      // This replaces the header click set in getView, so in the dropdown the header always resets
      // the selection without checking whether the spinner was opened.
      text.setOnClickListener(v -> {
        selected_items = new HashSet<>();
        listener.onItemSelected(selected_items);
        notifyDataSetChanged();
      });
    }
    return layout;
  }
}
