/*
 * Shows the results of one poll question as a list: a heading row, then one row per choice (sorted
 * by vote count, highest first) or one row per free-text answer, depending on the question type.
 * onBindViewHolder turns each position into a list index one below it and fills the row. For
 * choice rows it also loads an optional picture through Glide and draws a result bar through
 * bindBar and bindSkipped. Selection is kept twice, in each model item's selected flag and in two
 * adapter lists. Multi-select mode is simply "either list is non-empty", and changes are reported
 * to a MultiSelectListener.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.QuestionsItem;
import com.zenrilor.poll.models.TextAnswersItem;
import com.zenrilor.poll.views.PollBarView;

import java.io.File;
import java.util.ArrayList;

public class PollChoiceAnswersAdapter extends RecyclerView.Adapter<PollChoiceAnswersAdapter.ViewHolder> {
	private CACompatActivity mContext;
	private QuestionsItem mQuestionsItem;
	/**
	 * Compared case-insensitively with "detailed"; only then can rows or the heading open
	 * PollRespondentsActivity.
	 */
	private String mResultType;
	private final boolean mWinnerAwarded;
	/**
	 * Compared case-insensitively with "general" when deciding whether data rows open the
	 * respondents screen.
	 */
	private final String mBidType;
    private int   mPollId;

	/**
	 * Holds the choices of mQuestionsItem in display order; it may be null, which getItemCount
	 * treats as zero choices.
	 */
	private ArrayList<ChoicesItem> arrayListChoices;

	/**
	 * Mirrors the choices whose selected flag is true; these lists, not a separate flag, define
	 * multi-select mode.
	 */
	private ArrayList<ChoicesItem> selectedItems = new ArrayList<>();
	private ArrayList<TextAnswersItem> selectedTextItems = new ArrayList<>();

	protected ItemClickListener<ChoicesItem> mItemClickListener;
	protected ItemClickListener2<TextAnswersItem> mItemClickListener2;

	protected MultiSelectListener mMultiSelectListener;

	public PollChoiceAnswersAdapter(CACompatActivity context,
									QuestionsItem mQuestionsItem,
									String resultType,
									boolean winnerAwarded,
									String bidType,
									int pollId) {
        this.mContext = context;
        this.mQuestionsItem = mQuestionsItem;
        this.mResultType = resultType;
		this.mWinnerAwarded = winnerAwarded;
		this.mBidType = bidType;
		this.mPollId = pollId;
		// Sorts the list returned by getChoices in place, highest count first: counts 3, 7, 5
		// become 7, 5, 3, and equal counts keep their order because List.sort is stable.
		arrayListChoices = mQuestionsItem.getChoices();
		if (arrayListChoices != null) {
			arrayListChoices.sort((item, item1) -> Integer.compare(item1.getChoiceCount(), item.getChoiceCount()));
		}
    }

	public void setMultiSelectListener(MultiSelectListener multiSelectListener) {
		this.mMultiSelectListener = multiSelectListener;
	}

	public void setItemClickListener(ItemClickListener<ChoicesItem> itemClickListener) {
		this.mItemClickListener = itemClickListener;
	}

	public void setItemClickListener2(ItemClickListener2<TextAnswersItem> mItemClickListener2) {
		this.mItemClickListener2 = mItemClickListener2;
	}

	@SuppressLint({"SetTextI18n", "DefaultLocale"})
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Position 0 is always the heading, so data rows start at position 1.
		if (position == 0) { // heading row
			setTypeface(viewHolder.tvAnswerNo, Typeface.NORMAL);
			setTypeface(viewHolder.tvAnswerText, Typeface.NORMAL);
			setTypeface(viewHolder.tvAnswerCount, Typeface.NORMAL);
			setTypeface(viewHolder.tvAnswerPercent, Typeface.NORMAL);
			viewHolder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
			viewHolder.tvAnswerText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
			viewHolder.tvAnswerCount.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
			viewHolder.tvAnswerPercent.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

			viewHolder.tvAnswerNo.setText("");
			viewHolder.tvAnswerText.setText("choice".equals(mQuestionsItem.getQuestionType())
					? mContext.getString(R.string.lbl_choices)
					: mContext.getString(R.string.freeform_responses));
			viewHolder.tvAnswerCount.setText(mContext.getString(R.string.lbl_count));
			viewHolder.tvAnswerPercent.setText("%");
			viewHolder.mView.setBackgroundColor(getBackgroundColor());

			if (mResultType.equalsIgnoreCase("detailed")) {
				// The third callback given to ViewUtil opens the respondents screen for the whole
				// question, with no choice filter set, unlike the row click below.
				ViewUtil.setOnVeryLongClickListener(viewHolder.tvAnswerText, v -> false, v -> { }, v -> {
					Intent intent = new Intent(mContext, PollRespondentsActivity.class);
					intent.putExtra("question_item", mQuestionsItem);
					intent.putExtra("poll_id", mPollId);
					mContext.startActivity(intent);
				});
			}

			// Holders are recycled, so a heading may reuse a holder that was a data row; its click
			// handler, winner icon, picture, bar and fade must be cleared here. mView and itemView
			// are the same view.
			viewHolder.itemView.setOnClickListener(null);
			viewHolder.winnerIndicator.setVisibility(View.INVISIBLE);
			viewHolder.picturePollChoice.setVisibility(View.GONE);
			viewHolder.barChoice.setVisibility(View.GONE);
			viewHolder.itemView.setAlpha(1f);
		} else {
			// Shifts past the heading row: position 3 reads element 2.
			final int index = position - 1;

			// The holder forwards clicks to the listener and data set below; the row-click lambda
			// further down replaces this click handler when its conditions hold.
			viewHolder.mView.setOnClickListener(viewHolder);
			viewHolder.mView.setOnLongClickListener(viewHolder);
			viewHolder.itemView.setAlpha(1f); // may be faded by bindBar or bindSkipped

			viewHolder.barChoice.setVisibility(View.VISIBLE);
			// Tints the winner icon with the primary text colour so it follows the current theme.
			viewHolder.winnerIndicator.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
			setTypeface(viewHolder.tvAnswerNo, Typeface.ITALIC);
			setTypeface(viewHolder.tvAnswerText, Typeface.ITALIC);
			setTypeface(viewHolder.tvAnswerCount, Typeface.ITALIC);
			setTypeface(viewHolder.tvAnswerPercent, Typeface.ITALIC);

			viewHolder.tvAnswerText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
			viewHolder.tvAnswerCount.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
			viewHolder.tvAnswerPercent.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
			viewHolder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundSecondary());

			// Provisional label; choice rows replace it with their choice order and text answers
			// with a "B" label.
			viewHolder.tvAnswerNo.setText("A" + (position));
			if ("choice".equals(mQuestionsItem.getQuestionType())) {
				viewHolder.mClickListener = mItemClickListener;
				ChoicesItem object = arrayListChoices.get(index);
				viewHolder.mData = object;
				viewHolder.mView.setBackgroundColor(object.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
				viewHolder.winnerIndicator.setVisibility(object.isWinner() ? View.VISIBLE : View.INVISIBLE);

				viewHolder.tvAnswerNo.setText("A" + (arrayListChoices.get(index).getChoiceOrder()));
				// Pictures load only when the URL is non-empty. The request is centre-cropped,
				// given rounded corners, limited to 500 by 500, and shows a placeholder while
				// loading and a gallery icon on error.
				if (arrayListChoices.get(index).isHasChoicePicture()) {
					viewHolder.picturePollChoice.setVisibility(View.VISIBLE);
					String choicePictureUrl = arrayListChoices.get(index).getChoicePictureUrl();
					if (choicePictureUrl != null && !choicePictureUrl.isEmpty()) {
						RequestOptions options = new RequestOptions()
								.centerCrop()
								.transform(new RoundedCornersTransformation(mContext, 10, 0))
								.override(500, 500)
								.placeholder(R.drawable.ic_refresh_black_24dp)
								.error(R.drawable.ic_menu_gallery);
						Glide.with(mContext)
								.load(choicePictureUrl)
								.apply(options)
								.into(viewHolder.picturePollChoice);
						// Tapping the picture writes the bitmap currently shown into a cached file
						// and opens FullscreenViewer on it. Nothing happens if the file could not
						// be created, and a toast appears if no activity can handle the intent.
						viewHolder.picturePollChoice.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								File file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(viewHolder.picturePollChoice.getDrawable()), "temp");
								if (file != null) {
									Intent intent = new Intent(viewHolder.picturePollChoice.getContext(), FullscreenViewer.class);
									Uri uri = Uri.fromFile(file);
									intent.setDataAndType(uri, "image/jpg"); // hardcode because actual file is from bitmap
									intent.putExtra("delete_content", true); // flag file for delete
									try {
										viewHolder.picturePollChoice.getContext().startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				} else {
					viewHolder.picturePollChoice.setVisibility(View.GONE);
				}
				viewHolder.tvAnswerText.setText(arrayListChoices.get(index).getChoiceText());
				viewHolder.tvAnswerCount.setText(arrayListChoices.get(index).getChoiceCount()+"");
				// Uses the default locale and one decimal, so 42.857 shows as "42.9%" (or "42,9%"
				// in locales with a decimal comma).
				viewHolder.tvAnswerPercent.setText(String.format("%.1f", arrayListChoices.get(index).getChoicePercent()) + "%");
				bindBar(viewHolder, object);
				// Runs after bindBar so that a skipped row's grey colours and 0.55 alpha override
				// the values bindBar set.
				bindSkipped(viewHolder, object);
				// Outside multi-select mode a row keeps no highlight even if its model flag is
				// still set; getBackgroundColor returns 0, which as an ARGB colour is fully
				// transparent.
				if (isInMultiSelectMode()) {
					viewHolder.mView.setBackgroundColor(object.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
				} else {
					viewHolder.mView.setBackgroundColor(getBackgroundColor());
				}
			} else {
				viewHolder.mClickListener2 = mItemClickListener2;
				// Free-text rows show only the answer text; the count, percent and bar are hidden.
				TextAnswersItem object = mQuestionsItem.getTextAnswers().get(index);
				viewHolder.mData2 = object;
				viewHolder.mView.setBackgroundColor(object.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
				viewHolder.winnerIndicator.setVisibility(object.isWinner() ? View.VISIBLE : View.INVISIBLE);
				viewHolder.tvAnswerText.setText(object.getText());
				viewHolder.tvAnswerNo.setText("B" + (position));
				viewHolder.barChoice.setVisibility(View.GONE);
				if (isInMultiSelectMode()) {
					viewHolder.mView.setBackgroundColor(object.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
				} else {
					viewHolder.mView.setBackgroundColor(getBackgroundColor());
				}
			}

			// Only handle normal row clicks when NOT in multi-select mode
			if (!isInMultiSelectMode()
					&& mResultType.equalsIgnoreCase("detailed")
					&& (mBidType.equalsIgnoreCase("general")
							|| (mWinnerAwarded && !mBidType.equalsIgnoreCase("general")))) {
				// Needs detailed results, plus either the "general" bid type or, for any other bid
				// type, an awarded winner. The lambda sets itemView's click handler, replacing the
				// holder's forwarding handler, and in multi-select mode that forwarding handler
				// stays in place.
				viewHolder.itemView.setOnClickListener(v -> {
					Intent intent = new Intent(mContext, PollRespondentsActivity.class);
					// Writes the choice index into the shared question's filter item before it is
					// put into the intent; position 4 gives index 3.
					mQuestionsItem.getFilterItem().setChoicePosition(position - 1);
					intent.putExtra("question_item", mQuestionsItem);
					intent.putExtra("poll_id", mPollId);
					mContext.startActivity(intent);
				});
			}
		}
		// Runs for the heading too, so a free-text question hides the "Count" and "%" headers
		// along with the row values.
		handleVisibility(viewHolder);
	}

	/**
	 * Bar fraction is percent / 100, so 25.0 fills a quarter. The track uses the theme colour at
	 * 15% alpha. Zero-vote rows are faded to half opacity, except the skipped row (id -2), which
	 * bindSkipped styles instead.
	 */
	private void bindBar(ViewHolder viewHolder, ChoicesItem item) {
		int color = ThemeManager.getColor();
		viewHolder.barChoice.setVisibility(View.VISIBLE);
		viewHolder.barChoice.setFraction((float) (item.getChoicePercent() / 100.0));
		viewHolder.barChoice.setColors(color, ThemeManager.adjustAlpha(color, 0.15f));
		if (item.getChoiceCount() == 0 && item.getChoiceId()!=-2) {
			viewHolder.itemView.setAlpha(0.5f);
		}
	}

	/**
	 * Only the row with choice id -2 is treated as the skipped row; it loses its label and winner
	 * icon and shows a fixed text instead.
	 */
	private void bindSkipped(ViewHolder viewHolder, ChoicesItem item) {
		if (item.getChoiceId() != -2) return;

		viewHolder.itemView.setAlpha(0.55f);
		viewHolder.tvAnswerNo.setText("");
		viewHolder.tvAnswerText.setText(mContext.getString(R.string.poll_skipped_row));
		viewHolder.winnerIndicator.setVisibility(View.INVISIBLE);

		// theme-aware grey for the faint “Skipped” bar
		viewHolder.barChoice.setColors(
				ThemeManager.getTextOnBackgroundSecondary(),
				ThemeManager.adjustAlpha(ThemeManager.getTextOnBackgroundSecondary(), 0.15f)
		);
	}

	// Method to check if we're in multi-select mode
	public boolean isInMultiSelectMode() {
		return selectedItems.size() > 0 || selectedTextItems.size() > 0;
	}

	// Method to get selected items
	public ArrayList<ChoicesItem> getSelectedItems() {
		return selectedItems;
	}

	// Method to get selected text items
	public ArrayList<TextAnswersItem> getSelectedTextItems() {
		return selectedTextItems;
	}

	// Method to clear multi-select mode
	public void disableMultiSelectMode(boolean notifyListeners) {
		if (isInMultiSelectMode()) {
			selectedItems.clear();
			selectedTextItems.clear();

			// Reset selection state of all items
			if (arrayListChoices != null) {
				for (int i = 0; i < arrayListChoices.size(); i++) {
					arrayListChoices.get(i).setSelected(false);
				}
			}
			if (mQuestionsItem.getTextAnswers() != null) {
				for (int i = 0; i < mQuestionsItem.getTextAnswers().size(); i++) {
					mQuestionsItem.getTextAnswers().get(i).setSelected(false);
				}
			}

			notifyDataSetChanged();

			if (notifyListeners && mMultiSelectListener != null) {
				mMultiSelectListener.onMultiSelectStateChanged(false);
			}
		}
	}

	/**
	 * Choices with id -2 (skipped), id -1 (free-form) or no respondents cannot be selected; each
	 * case shows its own themed toast and leaves selection unchanged. getRespondents is expected
	 * to be non-null here.
	 */
	public void toggleSelection(ChoicesItem object) {
		if  (object.getChoiceId()==-2){
			//Skipped
			Console.toastThemed(mContext.getString(R.string.option_not_elegible), true, Toast.LENGTH_SHORT);
			return;
		}

		if  (object.getChoiceId()==-1){
			//Freeforms
			Console.toastThemed(mContext.getString(R.string.option_not_elegible_go_freeforms), true, Toast.LENGTH_LONG);
			return;
		}

		if (object.getRespondents().size()<=0){
			//No respondents
			Console.toastThemed(mContext.getString(R.string.option_not_elegible_no_votes), true, Toast.LENGTH_LONG);
			return;
		}
        // Decides by the model's flag rather than by list membership, so the flag and the list
        // must stay in step.
        if (isSelected(object)) {
			setUnselected(object);
		} else {
			setSelected(object);
		}
	}

	public void toggleSelection(TextAnswersItem object) {
		if (isSelected(object)) {
			setUnselected(object);
		} else {
			setSelected(object);
		}
	}

	/**
	 * Rebinds every row so highlights update. The state change to false fires only when this
	 * removal empties the text list, even if choices are still selected.
	 */
	public void setUnselected(TextAnswersItem object) {
		object.setSelected(false);
		selectedTextItems.remove(object);
		notifyDataSetChanged();

		if (mMultiSelectListener != null) {
			mMultiSelectListener.onItemRemoved(object.getAnswerId());
			if (selectedTextItems.size() == 0) {
				mMultiSelectListener.onMultiSelectStateChanged(false);
			}
		}
	}

	public void setSelected(TextAnswersItem object) {
		object.setSelected(true);
		// The list accepts duplicates, so callers go through toggleSelection to avoid adding an
		// already selected answer twice.
		selectedTextItems.add(object);
		notifyDataSetChanged();

		if (mMultiSelectListener != null) {
			mMultiSelectListener.onItemAdded(object.getAnswerId());
			// Fires the "entered multi-select" event only on the move from zero to one selected
			// text answer.
			if (selectedTextItems.size() == 1) {
				mMultiSelectListener.onMultiSelectStateChanged(true);
			}
		}
	}

	public boolean isSelected(TextAnswersItem object) {
		return object.isSelected();
	}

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
	 * Seeds multi-select with the first eligible choice in the current order (highest count first)
	 * and the first text answer. With choices whose ids are -2, 5 with no respondents, and 8, in
	 * that order, only 8 is selected.
	 */
	public boolean setSelected() {
		if (arrayListChoices != null) {
			for (int i = 0; i < arrayListChoices.size(); i++) {
				if (arrayListChoices.get(i).getChoiceId() != -1 &&
						arrayListChoices.get(i).getChoiceId() != -2&&
								arrayListChoices.get(i).getRespondents().size() > 0
				) {
					arrayListChoices.get(i).setSelected(true);
					selectedItems.add(arrayListChoices.get(i));
					// The break after this block stops the scan, so at most one choice is added
					// per call.
					notifyDataSetChanged();

					if (mMultiSelectListener != null) {
						mMultiSelectListener.onItemAdded(arrayListChoices.get(i).getChoiceId());
						if (selectedItems.size() == 1) {
							mMultiSelectListener.onMultiSelectStateChanged(true);
						}
					}
					break;
				}
			}
		}
		// Runs whatever the question type, and reports the text answer to the listener as id -1
		// rather than its answer id.
		if (mQuestionsItem.getTextAnswers() != null && mQuestionsItem.getTextAnswers().size() > 0) {
			mQuestionsItem.getTextAnswers().get(0).setSelected(true);
			selectedTextItems.add(mQuestionsItem.getTextAnswers().get(0));
			notifyDataSetChanged();

			if (mMultiSelectListener != null) {
				mMultiSelectListener.onItemAdded(-1);
				if (selectedTextItems.size() == 1) {
					mMultiSelectListener.onMultiSelectStateChanged(true);
				}
			}
		}
		// True when anything is selected afterwards, including items that were selected before
		// this call.
		return selectedItems.size() != 0 || selectedTextItems.size() != 0;
	}

	public boolean isSelected(ChoicesItem object) {
		return object.isSelected();
	}

	/**
	 * Mirrors setUnselected for text answers; the state change to false fires only when the choice
	 * list becomes empty.
	 */
	public void setUnselected(ChoicesItem object) {
		object.setSelected(false);
		selectedItems.remove(object);
		notifyDataSetChanged();

		if (mMultiSelectListener != null) {
			mMultiSelectListener.onItemRemoved(object.getChoiceId());
			if (selectedItems.size() == 0) {
				mMultiSelectListener.onMultiSelectStateChanged(false);
			}
		}
	}

	private void handleVisibility(ViewHolder viewHolder) {
		if ("choice".equals(mQuestionsItem.getQuestionType())) {
			viewHolder.tvAnswerCount.setVisibility(View.VISIBLE);
			viewHolder.tvAnswerPercent.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvAnswerCount.setVisibility(View.GONE);
			viewHolder.tvAnswerPercent.setVisibility(View.GONE);
		}
	}

	private void setTypeface(CATextView textView, int type) {
		textView.setType(type);
	}

	/**
	 * Always 0, a fully transparent colour, so unselected rows show whatever lies behind them.
	 */
	private int getBackgroundColor() {
		return 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_choice_answers, parent, false);
		return new ViewHolder(view);
	}

	/**
	 * Caches the row's views and serves as its own click and long-click listener. It forwards to
	 * whichever listener and data pair onBindViewHolder set, and both pairs fire if both are set.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private View mView;
		CATextView tvAnswerNo;
		CATextView tvAnswerText;
		CATextView tvAnswerCount;
		CATextView tvAnswerPercent;
		AppCompatImageView winnerIndicator;
		AppCompatImageView picturePollChoice;
		PollBarView barChoice;
		public ItemClickListener<ChoicesItem> mClickListener;
		public ItemClickListener2<TextAnswersItem> mClickListener2;
		public com.zenrilor.poll.models.ChoicesItem mData;
		public com.zenrilor.poll.models.TextAnswersItem mData2;

		ViewHolder(View view) {
			super(view);
			mView = view;
			winnerIndicator = view.findViewById(R.id.winner_indicator);
			picturePollChoice = view.findViewById(R.id.picturePollChoice);
			tvAnswerNo = view.findViewById(R.id.tv_answer_no);
			tvAnswerText = view.findViewById(R.id.tv_answer_text);
			tvAnswerCount = view.findViewById(R.id.tv_answer_count);
			tvAnswerPercent = view.findViewById(R.id.tv_answer_percent);
			barChoice = view.findViewById(R.id.bar_choice);
		}

		@Override
		public void onClick(View v) {
			if (null != mClickListener && null != mData) {
				mClickListener.onItemClick(mData, v);
			}
			if (null != mClickListener2 && null != mData2) {
				mClickListener2.onItemClick(mData2, v);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (null != mClickListener && null != mData) {
				mClickListener.onItemLongClick(mData, v);
			}
			if (null != mClickListener2 && null != mData2) {
				mClickListener2.onItemLongClick(mData2, v);
			}
			// Returning true consumes the long press, so a normal click is not delivered after it.
			return true;
		}
	}

	@Override
	public int getItemCount() {
		// A free-text question counts its text answers and a choice question counts its choices; a
		// null list counts as zero.
		int count = "choice".equals(mQuestionsItem.getQuestionType())
				? (arrayListChoices != null ? arrayListChoices.size() : 0)
				: (mQuestionsItem.getTextAnswers() != null ? mQuestionsItem.getTextAnswers().size() : 0);
		// Adds one for the heading, but an empty question yields no rows at all: 4 choices give 5
		// rows, 0 give 0.
		return count == 0 ? 0 : count + 1; // count + heading row
	}

	/**
	 * Replaces the question and re-sorts its choices the same way the constructor does. It does
	 * not itself call notifyDataSetChanged or touch the selection lists.
	 */
	public void setData(QuestionsItem mQuestionsItem) {
		this.mQuestionsItem = mQuestionsItem;
		arrayListChoices = mQuestionsItem.getChoices();
		if (arrayListChoices != null) {
			arrayListChoices.sort((item, item1) -> Integer.compare(item1.getChoiceCount(), item.getChoiceCount()));
		}
	}

	/**
	 * Ids are choice ids for choices and answer ids for text answers, except that setSelected()
	 * reports a text answer as -1.
	 */
	public interface MultiSelectListener {
		void onItemAdded(long id);

		void onItemRemoved(long id);

		void onMultiSelectStateChanged(boolean isInMultiSelectMode);
	}

	/**
	 * The type parameter is named ChoicesItem, which hides the model class of that name, so the
	 * methods spell out the model type in full.
	 */
	public interface ItemClickListener<ChoicesItem> {
		void onItemClick(com.zenrilor.poll.models.ChoicesItem item, View view);
		void onItemLongClick(com.zenrilor.poll.models.ChoicesItem item, View view);
	}

	public interface ItemClickListener2<TextAnswersItem> {
		void onItemClick(com.zenrilor.poll.models.TextAnswersItem item, View view);
		void onItemLongClick(com.zenrilor.poll.models.TextAnswersItem item, View view);
	}
}
