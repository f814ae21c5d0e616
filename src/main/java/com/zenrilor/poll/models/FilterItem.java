/*
 * A RespondentsItem used as a filter: each overridden demographic getter turns the value "All", in
 * any letter case, into null. Other values, including null, pass through unchanged. Callers of
 * these getters get null both when a criterion is unset and when it is "All".
 */
package com.zenrilor.poll.models;

/**
 * FilterItem
 */
public class FilterItem extends RespondentsItem {

    @Override
    public String getAge() {
        // Example: age "ALL" or "all" gives null, and age "x" gives "x". A null age gives null
        // because equalsIgnoreCase(null) is false. The super getter is called twice per read.
        return "All".equalsIgnoreCase(super.getAge()) ? null : super.getAge();
    }

    @Override
    public String getGender() {
        return "All".equalsIgnoreCase(super.getGender()) ? null : super.getGender();
    }

    @Override
    public String getPoliticalParty() {
        return "All".equalsIgnoreCase(super.getPoliticalParty()) ? null : super.getPoliticalParty();
    }

    @Override
    public String getEducation() {
        return "All".equalsIgnoreCase(super.getEducation()) ? null : super.getEducation();
    }

    @Override
    public String getEmploymentStatus() {
        return "All".equalsIgnoreCase(super.getEmploymentStatus()) ? null : super.getEmploymentStatus();
    }

    @Override
    public String getRace() {
        return "All".equalsIgnoreCase(super.getRace()) ? null : super.getRace();
    }

    @Override
    public String getMaritalStatus() {
        return "All".equalsIgnoreCase(super.getMaritalStatus()) ? null : super.getMaritalStatus();
    }

    @Override
    public String getParentalStatus() {
        return "All".equalsIgnoreCase(super.getParentalStatus()) ? null : super.getParentalStatus();
    }

    @Override
    public String getHouseholdIncome() {
        return "All".equalsIgnoreCase(super.getHouseholdIncome()) ? null : super.getHouseholdIncome();
    }
}
