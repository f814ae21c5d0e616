/*
 * Shows the respondents of one poll question as cards in a RecyclerView, each with that
 * respondent's demographic rows, an avatar icon chosen by gender and a chat button. The
 * constructor flattens the respondents of every choice (or the question's text answers) into a
 * full list, tagging each with a choice position. It then filters that list into the list that
 * getItemCount and onBindViewHolder read. applyFilter can be called again at any time and always
 * rebuilds from the full list. Binding clears the card's container and inflates one title/value
 * row per non-empty field through setData and addDemographicsField, which maps stored codes to
 * display labels.
 */
package com.zenrilor.poll.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.poll.PollSurface;
import com.zenrilor.poll.activities.RequestFollowConversation;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.FilterItem;
import com.zenrilor.poll.models.QuestionsItem;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.poll.models.TextAnswersItem;
import com.zenrilor.surveyui.common.Utils;

import java.util.ArrayList;

public class PollRespondentsAdapter extends RecyclerView.Adapter<PollRespondentsAdapter.ViewHolder> {

    protected CACompatActivity mContext;
    /**
     * mOriginalArrayList holds every respondent and is never changed after setup; mTempArrayList
     * is the filtered subset the adapter actually displays, replaced wholesale by each applyFilter
     * call.
     */
    private ArrayList<RespondentsItem> mTempArrayList, mOriginalArrayList;
    /**
     * Scratch value used only inside addDemographicsField to pick the lookup array for the current
     * row; it carries no meaning between calls.
     */
    private int resourcesArrayId;
    private QuestionsItem mQuestionsItem;
    private final int mPollId;
    /**
     * Reassigned on every bind with a gender icon and never read elsewhere, so it holds only the
     * most recently bound respondent's icon.
     */
    private Drawable mDefaultDrawable;

    /**
     * The question's filter item must be non-null, because setArrayList ends by calling
     * applyFilter, which reads the filter's fields without a null check.
     */
    public PollRespondentsAdapter(CACompatActivity context, QuestionsItem item, int pollId) {
        this.mContext = context;
        this.mQuestionsItem = item;
        this.mPollId = pollId;
        setArrayList();
    }

    /**
     * Builds the full list and tags each entry with a position the filter can match on. Every
     * choice must return a non-null respondent list, since it is iterated directly.
     */
    private void setArrayList() {
        mOriginalArrayList = new ArrayList<>();
        if (mQuestionsItem.getChoices() != null && mQuestionsItem.getChoices().size() > 0) {
            for (int i = 0; i < mQuestionsItem.getChoices().size(); i++) {
                ArrayList<RespondentsItem> respondentsItems = ((ChoicesItem) mQuestionsItem.getChoices().get(i)).getRespondents();
                for (RespondentsItem item : respondentsItems) {
                    // The position is the choice's index. For example, with choices A (two
                    // respondents) and B (one respondent) the list holds three entries with
                    // positions 0, 0 and 1, so a filter choice position of 1 keeps only B's
                    // respondent.
                    item.setChoicePosition(i);
                }
                mOriginalArrayList.addAll(respondentsItems);
            }
        } else {
            // Reached when choices are null or empty. Each text answer gets its own index, so a
            // choice-position filter here selects at most one answer.
            ArrayList<TextAnswersItem> respondentsItems = mQuestionsItem.getTextAnswers();
            for (int i = 0; i < respondentsItems.size(); i++) {
                respondentsItems.get(i).setChoicePosition(i);
            }
            mOriginalArrayList.addAll(respondentsItems);
        }
        // Temporary alias only; applyFilter immediately replaces it with a new list, so the full
        // list itself is never filtered in place.
        mTempArrayList = mOriginalArrayList;
        applyFilter(mQuestionsItem.getFilterItem());
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        // The position indexes the filtered list, not the full one.
        final RespondentsItem respondentsItem = mTempArrayList.get(i);

        // Holders are recycled, so without this the rows of previously bound respondents would
        // pile up under the new ones.
        viewHolder.llUser.removeAllViews();

        viewHolder.cardView.setCardBackgroundColor(PollSurface.fill(0.12f));

        setData(viewHolder.llUser, respondentsItem);

        // The button's enabled state mirrors the respondent's flag. The click handler below still
        // rechecks the flag and shows a themed toast instead of launching the conversation.
        if (respondentsItem.isAllowConversation()) {
            viewHolder.chatButton.setEnabled(true);
        } else {
            viewHolder.chatButton.setEnabled(false);
        }
        // A fresh listener is set on each bind so it captures this respondent, replacing any
        // listener left from an earlier binding of the recycled holder.
        viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (respondentsItem.isAllowConversation()) {
                    RequestFollowConversation requestFollowConversation = new RequestFollowConversation();
                    requestFollowConversation.launch(mContext, respondentsItem, mPollId, false);
                } else {
                    Console.toastThemed(mContext.getString(R.string.chat_not_allowed), true, Toast.LENGTH_LONG);
                }
            }
        });


        // Gender is matched case-insensitively against four values, each with its own icon. Any
        // other value, including null, clears the avatar so a recycled holder does not keep the
        // previous respondent's icon.
        if ("female".equalsIgnoreCase(respondentsItem.getGender())) {
            // Above API 23 the themed Resources.getDrawable is used; on 23 and below the vector is
            // built with VectorDrawableCompat, which can return null, hence the null check before
            // tinting.
            if(Build.VERSION.SDK_INT > 23){
                mDefaultDrawable = mContext.getResources().getDrawable(
                        R.drawable.ic_female_icon_01, mContext.getTheme());
            } else{
                mDefaultDrawable = VectorDrawableCompat.create(
                        mContext.getResources(), R.drawable.ic_female_icon_01, mContext.getTheme());
            }

            // Tints the icon with the theme colour using SRC_ATOP, so the colour replaces the
            // icon's own colours inside its shape.
            if (mDefaultDrawable != null) mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.avatarView.setImageDrawable(mDefaultDrawable);
        } else if ("male".equalsIgnoreCase(respondentsItem.getGender())) {
            if(Build.VERSION.SDK_INT > 23){
                mDefaultDrawable = mContext.getResources().getDrawable(
                        R.drawable.ic_contacts, mContext.getTheme());
            } else{
                mDefaultDrawable = VectorDrawableCompat.create(
                        mContext.getResources(), R.drawable.ic_contacts, mContext.getTheme());
            }

            if (mDefaultDrawable != null)
                mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.avatarView.setImageDrawable(mDefaultDrawable);

        } else if ("trans".equalsIgnoreCase(respondentsItem.getGender())) {
            if(Build.VERSION.SDK_INT > 23){
                mDefaultDrawable = mContext.getResources().getDrawable(
                        R.drawable.ic_trans_icon_01, mContext.getTheme());
            } else{
                mDefaultDrawable = VectorDrawableCompat.create(
                        mContext.getResources(), R.drawable.ic_trans_icon_01, mContext.getTheme());
            }

            if (mDefaultDrawable != null) mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.avatarView.setImageDrawable(mDefaultDrawable);
        } else if ("binary".equalsIgnoreCase(respondentsItem.getGender())) {
            if(Build.VERSION.SDK_INT > 23){
                mDefaultDrawable = mContext.getResources().getDrawable(
                        R.drawable.ic_nonbinary_gender_symbol_01, mContext.getTheme());
            } else{
                mDefaultDrawable = VectorDrawableCompat.create(
                        mContext.getResources(), R.drawable.ic_nonbinary_gender_symbol_01,
                        mContext.getTheme());
            }

            if (mDefaultDrawable != null) mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.avatarView.setImageDrawable(mDefaultDrawable);
        } else {
            viewHolder.avatarView.setImageDrawable(null);
        }
    }

    /**
     * Adds rows in a fixed order and skips any field that is null or empty. The label passed as
     * the title is also what addDemographicsField uses to decide how to translate the value.
     */
    private void setData(LinearLayout llUser, RespondentsItem respondentsItem) {
        if (!TextUtils.isEmpty(respondentsItem.getGender())) {
            addDemographicsField(llUser, mContext.getString(R.string.gender), respondentsItem.getGender());
        }

        if (!TextUtils.isEmpty(respondentsItem.getAge())) {
            addDemographicsField(llUser, mContext.getString(R.string.age), respondentsItem.getAge());
        }

        if (!TextUtils.isEmpty(respondentsItem.getEducation())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_education), respondentsItem.getEducation());
        }

        if (!TextUtils.isEmpty(respondentsItem.getEmploymentStatus())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_occupation), respondentsItem.getEmploymentStatus());
        }

        if (!TextUtils.isEmpty(respondentsItem.getHouseholdIncome())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_income), respondentsItem.getHouseholdIncome());
        }

        if (!TextUtils.isEmpty(respondentsItem.getMaritalStatus())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_marital_status), respondentsItem.getMaritalStatus());
        }

        if (!TextUtils.isEmpty(respondentsItem.getParentalStatus())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_parental_status), respondentsItem.getParentalStatus());
        }

        if (!TextUtils.isEmpty(respondentsItem.getPoliticalParty())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_political_affiliation),
                    respondentsItem.getPoliticalParty());
        }

        if (!TextUtils.isEmpty(respondentsItem.getRace())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_ethnicity), respondentsItem.getRace());
        }

        if (!TextUtils.isEmpty(respondentsItem.getLanguageCode())) {
            addDemographicsField(llUser, mContext.getString(R.string.lbl_language), respondentsItem.getLanguageCode());
        }
    }

    private void addDemographicsField(LinearLayout llUser, String title, String desc) {
        // Inflated with attachToRoot false so the row gets the container's layout params; it is
        // attached explicitly by addView at the end.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_result_demographic, llUser, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);

        tvTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tvDesc.setTextColor(ThemeManager.getTextOnBackgroundSecondary());

        tvTitle.setText(title);


        // Values missing from the lookup arrays keep their raw text
        try {
            // Age is shown as stored. Language codes go through Utils.getDisplayLanguage. Every
            // other category looks up the upper-cased value in the first part of its resource
            // array and takes the entry at the same index in the second part.
            if (!title.equalsIgnoreCase(mContext.getString(R.string.age))) {
                if (title.equalsIgnoreCase(mContext.getString(R.string.gender))) {
                resourcesArrayId = R.array.gender_array;
                    // Example: a gender of "female" becomes "FEMALE"; if that sits at index 2 of
                    // the first part, the row shows entry 2 of the second part. If it is absent,
                    // indexOf gives -1 and get(-1) throws the exception caught below, leaving desc
                    // unchanged.
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_political_affiliation))) {
                resourcesArrayId = R.array.political_array;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_education))) {
                resourcesArrayId = R.array.education_array;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_occupation))) {
                resourcesArrayId = R.array.occupation_array;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_ethnicity))) {
                resourcesArrayId = R.array.ethnicity;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_marital_status))) {
                resourcesArrayId = R.array.marital_status;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_parental_status))) {
                resourcesArrayId = R.array.parental_status;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_income))) {
                resourcesArrayId = R.array.household_income;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
                } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_language))) {
                    desc = Utils.getDisplayLanguage(desc);
                } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_employment_status))) {
                    resourcesArrayId = R.array.occupation_array;
                    desc = (String) Utils.getSecondPartAsAList(mContext, resourcesArrayId).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf
                            (desc.toUpperCase()));
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }

        // Capitalised with the app's own TextUtils, not android.text.TextUtils, which is imported
        // under the same simple name.
        tvDesc.setText(com.zenrilor.messaging.utils.TextUtils.capitalize(desc));
        llUser.addView(view);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_poll_respondents, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Guards the window before setArrayList has assigned the list.
        if (mTempArrayList != null) {
            return mTempArrayList.size();
        }
        return 0;
    }

    /**
     * Each non-empty filter field must equal the respondent's value ignoring case, and an empty
     * field places no constraint. A choice position of -1 accepts every choice. A respondent whose
     * value is null fails any non-empty constraint on that field, since equalsIgnoreCase(null) is
     * false. For example, gender "Female" with choice position 1 keeps only female respondents of
     * the second choice. The item must be non-null.
     */
    public void applyFilter(FilterItem item) {
        ArrayList<RespondentsItem> tempData = new ArrayList<>();
        // Always filters the full list, so successive calls replace rather than narrow the
        // previous result.
        for (int i = 0; i < mOriginalArrayList.size(); i++) {
            RespondentsItem respondentsItem = mOriginalArrayList.get(i);
            if ((TextUtils.isEmpty(item.getGender())
                    || (item.getGender().equalsIgnoreCase(respondentsItem.getGender()))) &&
                    (TextUtils.isEmpty(item.getPoliticalParty())
                            || (item.getPoliticalParty().equalsIgnoreCase(respondentsItem.getPoliticalParty()))) &&
                    (TextUtils.isEmpty(item.getEducation())
                            || (item.getEducation().equalsIgnoreCase(respondentsItem.getEducation()))) &&
                    (TextUtils.isEmpty(item.getEmploymentStatus())
                            || (item.getEmploymentStatus().equalsIgnoreCase(respondentsItem.getEmploymentStatus()))) &&
                    (TextUtils.isEmpty(item.getRace())
                            || (item.getRace().equalsIgnoreCase(respondentsItem.getRace()))) &&
                    (TextUtils.isEmpty(item.getMaritalStatus())
                            || (item.getMaritalStatus().equalsIgnoreCase(respondentsItem.getMaritalStatus()))) &&
                    (TextUtils.isEmpty(item.getParentalStatus())
                            || (item.getParentalStatus().equalsIgnoreCase(respondentsItem.getParentalStatus()))) &&
                    (TextUtils.isEmpty(item.getHouseholdIncome())
                            || (item.getHouseholdIncome().equalsIgnoreCase(respondentsItem.getHouseholdIncome()))) &&
                    (TextUtils.isEmpty(item.getLanguageCode())
                            || (item.getLanguageCode().equalsIgnoreCase(respondentsItem.getLanguageCode()))) &&
                    (item.getChoicePosition() == -1
                            || item.getChoicePosition() == respondentsItem.getChoicePosition())) {
                tempData.add(respondentsItem);
            }
        }

        mTempArrayList = tempData;
        // Redraws every row, because the new list shares no positions with the old one.
        notifyDataSetChanged();
    }

    /**
     * Looks up the card's views once per inflated layout so each bind can reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llUser;
        CardView cardView;
        AvatarView avatarView;
        Button chatButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            llUser = itemView.findViewById(R.id.ll_user);
            cardView = itemView.findViewById(R.id.card_view);
            avatarView = itemView.findViewById(R.id.avatar);
            chatButton = itemView.findViewById(R.id.chatButton);
        }
    }
}
