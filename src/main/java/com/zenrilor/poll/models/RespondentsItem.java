/*
 * Holds one respondent's answer and profile as Gson parses it. Each annotated field comes from a
 * snake_case JSON key; isWinner comes from winner and languageCode from language. choicePosition
 * is the only unannotated field and starts at -1, so it stays -1 until set unless the JSON carries
 * a key spelled exactly choicePosition. Every other member is a plain getter or setter with no
 * validation.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RespondentsItem implements Serializable{

    /**
     * The field is isWinner but the key is winner. Its accessors are isWinner() and setWinner.
     */
    @SerializedName("winner")
    private boolean isWinner;

    @SerializedName("allow_conversation")
    private boolean allowConversation;


    public int getChoicePosition() {
        return choicePosition;
    }

    public void setChoicePosition(int choicePosition) {
        this.choicePosition = choicePosition;
    }

    /**
     * Starting at -1 rather than the int default keeps a stored 0 distinguishable from a position
     * that was never set. Gson keeps the -1 because it constructs the object through the implicit
     * no-argument constructor before applying keys.
     */
    public int choicePosition = -1;

    /**
     * Held alongside the int userId below; nothing here links the two values.
     */
    @SerializedName("hashed_user_id")
    private String hashedUserId;

    /**
     * The JSON key language fills a field named languageCode.
     */
    @SerializedName("language")
    private String languageCode;

    public boolean isAllowConversation() {
        return allowConversation;
    }

    public void setAllowConversation(boolean allowConversation) {
        this.allowConversation = allowConversation;
    }


    public String getHashedUserId() {
        return hashedUserId;
    }

    public void setHashedUserId(String hashedUserId) {
        this.hashedUserId = hashedUserId;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public void setWinner(boolean winner) {
        isWinner = winner;
    }

    /**
     * A long, while userId is an int; an absent answer_id leaves it at 0.
     */
    @SerializedName("answer_id")
    private long answerId;

    public long getAnswerId() {
        return answerId;
    }

    public void setAnswerId(long answerId) {
        this.answerId = answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    @SerializedName("answer_text")
    private String answerText;

    @SerializedName("parental_status")
    private String parentalStatus;

    @SerializedName("marital_status")
    private String maritalStatus;

    @SerializedName("education")
    private String education;

    /**
     * Public as well as exposed through getGender/setGender, so both paths read and write the same
     * value.
     */
    @SerializedName("gender")
    public String gender;

    @SerializedName("race")
    private String race;

    /**
     * An absent user_id key leaves this at 0.
     */
    @SerializedName("user_id")
    private int userId;

    @SerializedName("household_income")
    private String householdIncome;

    @SerializedName("employment_status")
    private String employmentStatus;

    /**
     * Age is kept as text and is public like gender. Any numeric use needs parsing, and no range
     * is enforced.
     */
    @SerializedName("age")
    public String age;

    @SerializedName("political_party")
    private String politicalParty;

    public String getParentalStatus(){
        return parentalStatus;
    }

    public String getMaritalStatus(){
        return maritalStatus;
    }

    public String getEducation(){
        return education;
    }

    public String getGender(){
        return gender;
    }

    public String getRace(){
        return race;
    }

    public int getUserId(){
        return userId;
    }

    public String getHouseholdIncome(){
        return householdIncome;
    }

    public String getEmploymentStatus(){
        return employmentStatus;
    }

    public String getAge(){
        return age;
    }

    public String getPoliticalParty(){
        return politicalParty;
    }

    public void setParentalStatus(String parentalStatus) {
        this.parentalStatus = parentalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setHouseholdIncome(String householdIncome) {
        this.householdIncome = householdIncome;
    }

    public void setEmploymentStatus(String employmentStatus) {
        this.employmentStatus = employmentStatus;
    }

    /**
     * Accepts any string, including null or a non-numeric value, with no checks.
     */
    public void setAge(String age) {
        this.age = age;
    }

    public void setPoliticalParty(String politicalParty) {
        this.politicalParty = politicalParty;
    }
}
