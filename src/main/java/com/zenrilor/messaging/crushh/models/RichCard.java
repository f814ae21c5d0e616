/*
 * Carries a rich card's content: thumbnail link, title, body text, footer, a type with two
 * extra-data strings, a sharing reward and a list of RichCardsActions. Gson fills it from the
 * annotated keys, and setters let code build or change cards directly. toString gives a debug
 * summary covering only some fields.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RichCard implements Serializable {

    @SerializedName("linkThumbnail")
    private String linkThumbnail;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("rich_card_type")
    private String richCardType;

    @SerializedName("rich_card_extra_data")
    private String richCardExtraData;

    @SerializedName("rich_card_extra_data_2")
    private String richCardExtraData2;

    /**
     * Defaults to 1 rather than 0, and keeps that value when sharing_reward is missing, since Gson
     * builds through the implicit no-argument constructor.
     */
    @SerializedName("sharing_reward")
    private double sharingReward = 1;

    public String getRichCardType() {
        return richCardType;
    }

    public void setRichCardType(String richCardType) {
        this.richCardType = richCardType;
    }

    public String getRichCardExtraData() {
        return richCardExtraData;
    }

    public void setRichCardExtraData(String richCardExtraData) {
        this.richCardExtraData = richCardExtraData;
    }

    public String getRichCardExtraData2() {
        return richCardExtraData2;
    }

    /**
     * The parameter is named richCardExtraData but sets only the second extra-data field.
     */
    public void setRichCardExtraData2(String richCardExtraData) {
        this.richCardExtraData2 = richCardExtraData;
    }

    public double getSharingReward() {
        return sharingReward;
    }

    public void setSharingReward(double sharingReward) {
        this.sharingReward = sharingReward;
    }

    @SerializedName("footer_url_action")
    private String footerUrlAction;

    @SerializedName("footer")
    private String footer;

    /**
     * answer_text has no accessor; toString is its only reader in this class.
     */
    @SerializedName("answer_text")
    private String answer_text;

    @SerializedName("show_choices_only")
    private boolean showChoicesOnly;

    @SerializedName("actions")
    private ArrayList<RichCardsActions> actions;

    @SerializedName("isSuccess")
    private boolean isSuccess;

    /**
     * query can be set but is read only by toString.
     */
    @SerializedName("query")
    private String query;

    public String getFooterUrlAction() {
        return footerUrlAction;
    }

    public void setFooterUrlAction(String footerUrlAction) {
        this.footerUrlAction = footerUrlAction;
    }

    public boolean isShowChoicesOnly() {
        return showChoicesOnly;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getLinkThumbnail() {
        return linkThumbnail;
    }

    public void setLinkThumbnail(String linkThumbnail) {
        this.linkThumbnail = linkThumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public ArrayList<RichCardsActions> getActions() {
        return actions;
    }

    public void setActions(ArrayList<RichCardsActions> actions) {
        this.actions = actions;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    @Override
    public String toString() {
        // Labels itself RichCards and leaves out the card type, both extra-data strings, sharing
        // reward, footer URL action and showChoicesOnly. actions prints through the list's
        // toString, and since RichCardsActions does not override toString, each element shows as
        // class name and hash code.
        return "RichCards{" +
                "linkThumbnail='" + linkThumbnail + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", footer='" + footer + '\'' +
                ", answer_text='" + answer_text + '\'' +
                ", actions=" + actions +
                ", isSuccess=" + isSuccess +
                ", query='" + query + '\'' +
                '}';
    }
}
