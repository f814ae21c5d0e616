/*
 * Holds one poll's result as Gson parses it. Each @SerializedName field is filled from the JSON
 * key it names. The unannotated fields are the three gender counts, percentMaleRespondents,
 * percentOtherGenderRespondents and isModerating; under Gson's default naming they match keys
 * spelled exactly like the field. A key missing from the JSON leaves its field at its initial
 * value. Dates, ages, percentages and most other descriptive values are kept as Strings and are
 * never parsed here. The question list is carried as QuestionsItem objects, and several fields are
 * public, so a setter and a direct assignment change the same state.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes every non-transient field, the questions list included, so each
 * element type reachable from here must itself be serializable for that to succeed.
 */
public class PollResult implements Serializable{
    /**
     * Private and set only by Gson's reflective access or setPollId; an absent poll_id key leaves
     * it at 0.
     */
    @SerializedName("poll_id")
    private int pollId;

    public int getNumberOfRespondents() {
        return numberOfRespondents;
    }

    public int numberFemaleRespondents;

    public int getNumberMaleRespondents() {
        return numberMaleRespondents;
    }

    public void setNumberMaleRespondents(int numberMaleRespondents) {
        this.numberMaleRespondents = numberMaleRespondents;
    }

    public int getNumberFemaleRespondents() {
        return numberFemaleRespondents;
    }

    public void setNumberFemaleRespondents(int numberFemaleRespondents) {
        this.numberFemaleRespondents = numberFemaleRespondents;
    }

    /**
     * Like the female count, this count is matched by its Java field name rather than a snake_case
     * key.
     */
    public int numberMaleRespondents;

    /**
     * Also unannotated; the only way it changes besides JSON is the setter or direct assignment,
     * since the field is public.
     */
    public int numberOtherGenderRespondents;


    /**
     * Average age arrives as text. Gson's String adapter also turns a JSON number into its string
     * form, so callers must parse it before any arithmetic.
     */
    @SerializedName("average_age_of_respondents")
    public String avgAgeRespondents;

    public void setNumberOfRespondents(int numberOfRespondents) {
        this.numberOfRespondents = numberOfRespondents;
    }

    /**
     * The explicit 0 matches the int default. It takes effect because Gson builds this class
     * through its implicit no-argument constructor, so field initializers run before keys are
     * applied.
     */
    @SerializedName("number_of_respondents")
    public int numberOfRespondents = 0;

    /**
     * The pairs isModerating()/setModerating and getIsModerating/setIsModerating all touch this
     * one field, so a value written through either setter is seen by both getters.
     */
    public boolean isModerating = false;

    /**
     * The JSON key is plural while the field and its accessors are singular; the annotation alone
     * ties them together.
     */
    @SerializedName("winners_rewarded")
    private boolean winnerRewarded;

    public int getNumberOtherGenderRespondents() {
        return numberOtherGenderRespondents;
    }

    public void setNumberOtherGenderRespondents(int numberOtherGenderRespondents) {
        this.numberOtherGenderRespondents = numberOtherGenderRespondents;
    }

    public String getPercentOtherGenderRespondents() {
        return percentOtherGenderRespondents;
    }

    public void setPercentOtherGenderRespondents(String percentOtherGenderRespondents) {
        this.percentOtherGenderRespondents = percentOtherGenderRespondents;
    }

    /**
     * Unannotated like percentMaleRespondents, so its JSON key is the field name.
     * percentFemaleRespondents instead uses percent_female_respondents, so the three percent keys
     * are spelled differently in the JSON.
     */
    public String percentOtherGenderRespondents;

/**
 * The only percent field with an explicit snake_case key.
 */
@SerializedName("percent_female_respondents")
    public String percentFemaleRespondents;

    public String getPercentMaleRespondents() {
        return percentMaleRespondents;
    }

    public void setPercentMaleRespondents(String percentMaleRespondents) {
        this.percentMaleRespondents = percentMaleRespondents;
    }

    public String percentMaleRespondents;

    public String getBidType() {
        return bidType;
    }

    public void setBidType(String bidType) {
        this.bidType = bidType;
    }

    /**
     * Private, so it is reached only through getBidType/setBidType or Gson's reflection.
     */
    @SerializedName("bid_type")
    private String bidType;

    public boolean isWinnerRewarded() {
        return winnerRewarded;
    }

    public void setWinnerRewarded(boolean winnerRewarded) {
        this.winnerRewarded = winnerRewarded;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Stores the caller's list reference, not a copy, so later changes to that list show through
     * getQuestions.
     */
    public void setQuestions(ArrayList<QuestionsItem> questions) {
        this.questions = questions;
    }

    public void setCreditsPerResponse(String creditsPerResponse) {
        this.creditsPerResponse = creditsPerResponse;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPoliticalParty(String politicalParty) {
        this.politicalParty = politicalParty;
    }

    public void setPollId(int pollId) {
        this.pollId = pollId;
    }

    public void setEmploymentStatus(String employmentStatus) {
        this.employmentStatus = employmentStatus;
    }

    public void setPollTimelengthInHours(String pollTimelengthInHours) {
        this.pollTimelengthInHours = pollTimelengthInHours;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public void setHouseholdIncome(String householdIncome) {
        this.householdIncome = householdIncome;
    }

    public void setOpenedDate(String openedDate) {
        this.openedDate = openedDate;
    }

    public void setInterest3(String interest3) {
        this.interest3 = interest3;
    }

    public void setInterest4(String interest4) {
        this.interest4 = interest4;
    }

    public void setInterest1(String interest1) {
        this.interest1 = interest1;
    }

    public void setInterest2(String interest2) {
        this.interest2 = interest2;
    }

    public void setMaxAge(String maxAge) {
        this.maxAge = maxAge;
    }

    public void setParentalStatus(String parentalStatus) {
        this.parentalStatus = parentalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public void setMinimumResponsesRequired(String minimumResponsesRequired) {
        this.minimumResponsesRequired = minimumResponsesRequired;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }


    public void setMinAge(String minAge) {
        this.minAge = minAge;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setSmsType(boolean smsType) {
        this.smsType = smsType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }


    /**
     * The private fields from here down are reached only by the setters above, the getters below
     * and Gson's reflective access.
     */
    @SerializedName("closed_date")
    private String closedDate;

    @SerializedName("education")
    private String education;

    @SerializedName("gender")
    private String gender;

    /**
     * Holds the questions JSON array. When the key is absent this stays null, so code reading
     * getQuestions must handle null as well as an empty list.
     */
    @SerializedName("questions")
    private ArrayList<QuestionsItem> questions;

    @SerializedName("credits_per_response")
    private String creditsPerResponse;

    @SerializedName("title")
    private String title;

    @SerializedName("political_party")
    private String politicalParty;

    @SerializedName("employment_status")
    private String employmentStatus;

    @SerializedName("poll_timelength_in_hours")
    private String pollTimelengthInHours;

    @SerializedName("race")
    private String race;

    @SerializedName("household_income")
    private String householdIncome;

    @SerializedName("opened_date")
    private String openedDate;

    @SerializedName("interest_3")
    private String interest3;

    @SerializedName("interest_4")
    private String interest4;

    @SerializedName("interest_1")
    private String interest1;

    @SerializedName("interest_2")
    private String interest2;

    @SerializedName("max_age")
    private String maxAge;

    @SerializedName("parental_status")
    private String parentalStatus;

    @SerializedName("marital_status")
    private String maritalStatus;

    /**
     * Held as text although it names a count; no conversion to a number happens here.
     */
    @SerializedName("minimum_responses_required")
    private String minimumResponsesRequired;

    @SerializedName("created_date")
    private String createdDate;

    /**
     * Field name and key differ: the JSON key is number_of_followers. An absent key leaves the int
     * at 0.
     */
    @SerializedName("number_of_followers")
    private int followerCount;

    @SerializedName("min_age")
    private String minAge;

    @SerializedName("status")
    private String status;

    @SerializedName("error")
    private String error;

    /**
     * The JSON key is_sms_poll feeds a field named smsType, which is read back through isSmsType.
     */
    @SerializedName("is_sms_poll")
    private boolean smsType;

    @SerializedName("result_type")
    private String resultType;
    @SerializedName("language")
    private String language;
    @SerializedName("max_household_income")
    private String maxHouseHoldIncome;
    @SerializedName("min_household_income")
    private String minHouseholdIncome;
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMaxHouseHoldIncome() {
        return maxHouseHoldIncome;
    }

    public void setMaxHouseHoldIncome(String maxHouseHoldIncome) {
        this.maxHouseHoldIncome = maxHouseHoldIncome;
    }

    public String getMinHouseholdIncome() {
        return minHouseholdIncome;
    }

    public void setMinHouseholdIncome(String minHouseholdIncome) {
        this.minHouseholdIncome = minHouseholdIncome;
    }

    /**
     * Returns the same field as getIsModerating below.
     */
    public boolean isModerating() {
        return isModerating;
    }

    public void setModerating(boolean moderating) {
        isModerating = moderating;
    }

    public boolean getIsModerating() {
        return isModerating;
    }

    /**
     * Writes the same field as setModerating above.
     */
    public void setIsModerating(boolean isModerating) {
        this.isModerating = isModerating;
    }

    public String getClosedDate(){
        return closedDate;
    }
    
    public String getEducation(){
        return education;
    }

    public String getGender(){
        return gender;
    }

    /**
     * Returns the live list, so changes made through the result alter this PollResult's questions.
     */
    public ArrayList<QuestionsItem> getQuestions(){
        return questions;
    }

    public String getCreditsPerResponse(){
        return creditsPerResponse;
    }

    public String getTitle(){
        return title;
    }

    public String getPoliticalParty(){
        return politicalParty;
    }

    public int getPollId(){
        return pollId;
    }

    public String getEmploymentStatus(){
        return employmentStatus;
    }

    public String getPollTimelengthInHours(){
        return pollTimelengthInHours;
    }

    public String getRace(){
        return race;
    }

    public String getHouseholdIncome(){
        return householdIncome;
    }

    public String getOpenedDate(){
        return openedDate;
    }

    public String getInterest3(){
        return interest3;
    }

    public String getInterest4(){
        return interest4;
    }

    public String getInterest1(){
        return interest1;
    }

    public String getInterest2(){
        return interest2;
    }

    public String getMaxAge(){
        return maxAge;
    }

    public String getParentalStatus(){
        return parentalStatus;
    }

    public String getMaritalStatus(){
        return maritalStatus;
    }

    public String getMinimumResponsesRequired(){
        return minimumResponsesRequired;
    }

    public String getCreatedDate(){
        return createdDate;
    }

    /**
     * Returns 0 when number_of_followers was missing from the JSON.
     */
    public int getFollowerCount(){
        return followerCount;
    }

    public String getMinAge(){
        return minAge;
    }

    public String getStatus(){
        return status;
    }

    public String getError(){
        return error;
    }

    public boolean isSmsType(){
        return smsType;
    }

    public String getResultType(){
        return resultType;
    }

    /**
     * Returns the raw text from average_age_of_respondents, or null if the key was absent.
     */
    public String getAvgAgeRespondents() {
        return avgAgeRespondents;
    }

    public void setAvgAgeRespondents(String avgAgeRespondents) {
        this.avgAgeRespondents = avgAgeRespondents;
    }

    /**
     * Returns the raw text from percent_female_respondents, or null if the key was absent.
     */
    public String getPercentFemaleRespondents() {
        return percentFemaleRespondents;
    }

    public void setPercentFemaleRespondents(String percentFemaleRespondents) {
        this.percentFemaleRespondents = percentFemaleRespondents;
    }
}
