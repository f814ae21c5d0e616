/*
 * Lists a question's choices in a RecyclerView under a fixed header row, where row p shows choice
 * p-1. For "aggregate" results each row shows the choice's own text and winner flag. For any other
 * result type it shows the first respondent's answer and winner flag, and wires taps and long
 * presses to an ItemClickListener. Selection lives both in each choice's selected flag and in the
 * selectedItems list; the select and unselect methods keep the two in step, redraw, and notify a
 * MultiSelectListener. In detailed mode, tapping a row outside multi-select opens a respondents
 * screen for that choice.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.QuestionsItem;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.poll.models.TextAnswersItem;

import java.util.ArrayList;

public class FreeFormsAdapter extends RecyclerView.Adapter<FreeFormsAdapter.ViewHolder> {

  /**
   * Holds the choices shown from row 1 on; this adapter changes their selected flags.
   */
  private ArrayList<ChoicesItem> arrayListFreeForms;
  /**
   * Holds the currently selected choices; while it is non-empty, the adapter is in multi-select
   * mode.
   */
  private ArrayList<ChoicesItem> selectedItems = new ArrayList<>();
  protected MultiSelectListener mMultiSelectListener;

  private CACompatActivity mContext;
  private final String mResultType;
  private final boolean mWinnerAwarded;
  private final String mBidType;
  protected ItemClickListener<ChoicesItem> mItemClickListener;
  private int mPollId;


  private QuestionsItem mQuestionsItem;

  public FreeFormsAdapter(CACompatActivity context, ArrayList<ChoicesItem> arrayListFreeForms,
      String resultType, QuestionsItem questionsItem, boolean isWinnerAwarded, String bidType,
      int pollId) {
    this.mContext = context;
    this.mResultType = resultType;
    this.arrayListFreeForms = arrayListFreeForms;
    this.mQuestionsItem = questionsItem;
    this.mWinnerAwarded = isWinnerAwarded;
    this.mBidType = bidType;
    this.mPollId = pollId;
  }

  public void setMultiSelectListener(MultiSelectListener multiSelectListener) {
    this.mMultiSelectListener = multiSelectListener;
  }

  public void setItemClickListener(ItemClickListener<ChoicesItem> mItemClickListener) {
    this.mItemClickListener = mItemClickListener;
  }

  /**
   * Holds one row's views and its bound choice, and forwards taps and long presses on the row,
   * along with that choice, to mClickListener.
   */
  static class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener {
    CATextView tvAnswerNo;
    CATextView tvFreeForm;
    CATextView tvMeta;
    AppCompatImageView winnerIndicator;
    public ChoicesItem mData;
    private View mView;
    public ItemClickListener<ChoicesItem> mClickListener;

    ViewHolder(View itemView) {
      super(itemView);
      mView = itemView;
      winnerIndicator = itemView.findViewById(R.id.winner_indicator);
      tvAnswerNo = itemView.findViewById(R.id.text_no);
      tvFreeForm = itemView.findViewById(R.id.tv_answer_text);
      tvMeta = itemView.findViewById(R.id.tv_answer_meta);
    }

    @Override public void onClick(View v) {
      if (mClickListener != null) mClickListener.onItemClick(mData, v);
    }

    /**
     * Consumes the long press even when no listener is set.
     */
    @Override public boolean onLongClick(View v) {
      if (mClickListener != null) mClickListener.onItemLongClick(mData, v);
      return true;
    }
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.free_forms_item, parent, false));
  }

  @SuppressLint({ "SetTextI18n", "DefaultLocale" })
  @Override public void onBindViewHolder(final ViewHolder holder, final int position) {

    // Row 0 is the header. Recycled holders may still carry item styling, the winner icon, meta
    // text and a click listener, so each is reset here.
    if (position == 0) {
      setTypeface(holder.tvAnswerNo, Typeface.NORMAL);
      setTypeface(holder.tvFreeForm, Typeface.NORMAL);
      holder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
      holder.tvFreeForm.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
      holder.tvAnswerNo.setText("");
      holder.tvFreeForm.setText(mContext.getString(R.string.freeform_responses));
      holder.mView.setBackgroundColor(getBackgroundColor());
      holder.itemView.setOnClickListener(null);
      holder.winnerIndicator.setVisibility(View.INVISIBLE);
      holder.tvMeta.setVisibility(View.GONE);
      return;
    }

    // Shift past the header, so that row 1 shows list index 0.
    int freeformIndex = position - 1;
    ChoicesItem currentItem = arrayListFreeForms.get(freeformIndex);
    holder.mData = currentItem;

    bindMeta(holder, currentItem);

    // Any result type other than "aggregate" (compared ignoring case) reads the choice's first
    // respondent for the winner flag and text, so each such choice needs at least one respondent.
    if (!mResultType.equalsIgnoreCase("aggregate")) {
      // Holder click routing is set up only in this branch; the holder forwards to whatever
      // listener was set on the adapter before binding.
      holder.mClickListener = mItemClickListener;
      holder.mView.setOnClickListener(holder);
      holder.mView.setOnLongClickListener(holder);

      holder.mView.setBackgroundColor(
          currentItem.isSelected() ? ThemeManager.getColor() : getBackgroundColor());

      holder.winnerIndicator.setVisibility(
          currentItem.getRespondents().get(0).isWinner() ? View.VISIBLE : View.INVISIBLE);
      Drawable d = holder.winnerIndicator.getDrawable();
      d.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
      setTypeface(holder.tvAnswerNo, 2);
      setTypeface(holder.tvFreeForm, 2);

      holder.tvFreeForm.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
      holder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
      // The label is "B" plus the row number, so list index 0 shows as B1.
      holder.tvAnswerNo.setText("B" + position);

      if ("choice".equals(mQuestionsItem.getQuestionType())) {
        holder.tvFreeForm.setText(currentItem.getRespondents().get(0).getAnswerText());
      } else {
        holder.tvFreeForm.setText(
            mQuestionsItem.getTextAnswers().get(freeformIndex).getText());
      }
    } else {
      holder.mView.setBackgroundColor(
          currentItem.isSelected() ? ThemeManager.getColor() : getBackgroundColor());

      holder.winnerIndicator.setVisibility(
          currentItem.isWinner() ? View.VISIBLE : View.INVISIBLE);
      Drawable d = holder.winnerIndicator.getDrawable();
      d.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
      setTypeface(holder.tvAnswerNo, 2);
      setTypeface(holder.tvFreeForm, 2);

      holder.tvFreeForm.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
      holder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
      holder.tvAnswerNo.setText("B" + position);

      if ("choice".equals(mQuestionsItem.getQuestionType())) {
        holder.tvFreeForm.setText(currentItem.getChoiceText());
      } else {
        holder.tvFreeForm.setText(
            mQuestionsItem.getTextAnswers().get(freeformIndex).getText());
      }
    }

    // Overrides the backgrounds set above: only in multi-select mode do selected rows get the
    // theme color.
    if (isInMultiSelectMode()) {
      holder.mView.setBackgroundColor(
          currentItem.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
    } else {
      holder.mView.setBackgroundColor(getBackgroundColor());
    }

    // Outside multi-select, with "detailed" results, this opens respondents when the bid type is
    // "general" or a winner has been awarded; any other bid type with no winner gets no listener.
    // Because itemView and mView are the same view, this replaces the holder's tap routing, while
    // long presses still reach the holder.
    if (!isInMultiSelectMode()
        && mResultType.equalsIgnoreCase("detailed")
        && (mBidType.equalsIgnoreCase("general") || (mWinnerAwarded
            && !mBidType.equalsIgnoreCase("general")))) {
      holder.itemView.setOnClickListener(view -> {
        Intent intent = new Intent(mContext, PollRespondentsActivity.class);
        // The question passed on is the one returned by cloneIt, given this adapter's full choice
        // list and, as its filter position, the tapped choice's index in that list.
        QuestionsItem question = mQuestionsItem.cloneIt();
        question.setChoices(arrayListFreeForms);
        question.getFilterItem().setChoicePosition(question.getChoices().indexOf(currentItem));
        intent.putExtra("question_item", question);
        intent.putExtra("poll_id", mPollId);
        mContext.startActivity(intent);
      });
    }
  }

  /**
   * Color int 0 is fully transparent, so unselected rows show whatever is behind them.
   */
  private int getBackgroundColor() {
    return 0;
  }

  /**
   * Shows "age · gender" from the first respondent, dropping the separator and the blank part when
   * only one is present, for example "34" alone. If both are blank, or there are no respondents,
   * the meta line is hidden.
   */
  private void bindMeta(ViewHolder holder, ChoicesItem choice) {
    String age = "";
    String gender = "";

    if (choice.getRespondents() != null && !choice.getRespondents().isEmpty()) {
      RespondentsItem r = choice.getRespondents().get(0);
      age = r.getAge();
      gender = r.getGender();
      boolean hasAge = age != null && !age.trim().isEmpty();
      boolean hasGender = gender != null && !gender.trim().isEmpty();

      StringBuilder sb = new StringBuilder();
      if (hasAge) sb.append(age);
      if (hasAge && hasGender) sb.append(" · ");
      if (hasGender) sb.append(gender);
      // age now holds the combined text and cannot be null from here on.
      age = sb.toString();
    }

    if (age.isEmpty()) {
      holder.tvMeta.setVisibility(View.GONE);
      return;
    }

    holder.tvMeta.setVisibility(View.VISIBLE);
    holder.tvMeta.setText(age);
    holder.tvMeta.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
  }

  @Override public int getItemCount() {
    int itemCount;
    // Only "choice" questions produce rows. An empty or missing list yields 0 rows rather than a
    // lone header, and 3 choices give 4 rows.
    if ("choice".equals(mQuestionsItem.getQuestionType())) {
      itemCount = arrayListFreeForms != null ? arrayListFreeForms.size() : 0;
    } else {
      itemCount = 0;
    }

    if (itemCount == 0) {
      return 0;
    }

    return itemCount + 1;
  }

  public boolean isInMultiSelectMode() {
    return selectedItems.size() > 0;
  }

  public ArrayList<ChoicesItem> getSelectedItems() {
    return selectedItems;
  }

  /**
   * Returns at once when nothing is selected, so there is no redraw and no callback. Otherwise it
   * clears the list and every flag, and reports the exit only when sendCallBack is true.
   */
  public void disableMultiSelectMode(boolean sendCallBack) {
    if (!isInMultiSelectMode()) return;
    selectedItems.clear();
    if (arrayListFreeForms != null) {
      for (int i = 0; i < arrayListFreeForms.size(); i++) {
        arrayListFreeForms.get(i).setSelected(false);
      }
    }
    notifyDataSetChanged();
    if (sendCallBack && mMultiSelectListener != null) {
      mMultiSelectListener.onMultiSelectStateChanged(false);
    }
  }

  /**
   * Decides by the choice's own selected flag, not by whether it is in selectedItems.
   */
  public void toggleSelection(ChoicesItem object) {
    if (isSelected(object)) {
      setUnselected(object);
    } else {
      setSelected(object);
    }
  }

  /**
   * The state callback fires after onItemAdded, and only when the count goes from 0 to 1 selected.
   */
  public void setSelected(ChoicesItem object) {
    object.setSelected(true);
    selectedItems.add(object);
    notifyDataSetChanged();
    if (mMultiSelectListener != null) {
      mMultiSelectListener.onItemAdded(object.getChoiceId());

      if (selectedItems.size() == 1) {
        mMultiSelectListener.onMultiSelectStateChanged(true);
      }
    }
  }

  /**
   * Selects the first choice, which is shown at row 1. An empty list makes get(0) throw
   * IndexOutOfBoundsException.
   */
  public void setSelected() {
    arrayListFreeForms.get(0).setSelected(true);
    selectedItems.add(arrayListFreeForms.get(0));
    notifyDataSetChanged();
    if (mMultiSelectListener != null) {
      mMultiSelectListener.onItemAdded(arrayListFreeForms.get(0).getChoiceId());

      if (selectedItems.size() == 1) {
        mMultiSelectListener.onMultiSelectStateChanged(true);
      }
    }
  }

  public boolean isSelected(ChoicesItem object) {
    return object.isSelected();
  }

  /**
   * onMultiSelectStateChanged(false) follows onItemRemoved only when the last selected choice is
   * removed.
   */
  public void setUnselected(ChoicesItem choiceItem) {
    choiceItem.setSelected(false);
    selectedItems.remove(choiceItem);
    notifyDataSetChanged();
    if (mMultiSelectListener != null) {
      mMultiSelectListener.onItemRemoved(choiceItem.getChoiceId());

      if (selectedItems.size() == 0) {
        mMultiSelectListener.onMultiSelectStateChanged(false);
      }
    }
  }

  /**
   * Receives choice ids as they are added or removed, and a flag when the selection switches
   * between empty and non-empty.
   */
  public interface MultiSelectListener {
    void onItemAdded(long choiceId);

    void onItemRemoved(long choiceId);

    void onMultiSelectStateChanged(boolean multiSelectMode);
  }

  /**
   * The type parameter named ChoicesItem hides the model class inside this interface, which is why
   * both methods name the model by its full package path.
   */
  public interface ItemClickListener<ChoicesItem> {
    void onItemClick(com.zenrilor.poll.models.ChoicesItem choicesItem, View view);

    void onItemLongClick(com.zenrilor.poll.models.ChoicesItem choicesItem, View view);
  }

  private void setTypeface(CATextView view, int style) {
    view.setType(style);
  }
}
