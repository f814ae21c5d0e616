/*
 * Holds one personality record as it is written to or read from the database, with getters for the
 * stored fields.
 */
package com.zenrilor.personality;

public class PersonalityModel {
	
	/**
	 * Row id from the table's AUTOINCREMENT key; 0 for models built without one.
	 */
	private int id;
	private String number;
	private String name;
	private String personalityData;
	private int type;
	private boolean isEdited;
	@SuppressWarnings("unused")
	private boolean isCompatibilityChecked;

	/***************************************
	 * METHODS
	 *****************************************/
	PersonalityModel(int id, String number, String name,int type, String personalityData,boolean isEdited,boolean isCompatibilityChecked) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.type=type;
		this.personalityData = personalityData;
		this.isEdited=isEdited;
		this.isCompatibilityChecked=isCompatibilityChecked;
	}

	/**
	 * Leaves id at 0; a stored id only arrives through the constructor above, which is used when
	 * reading rows back.
	 */
	public PersonalityModel(String number, String name,int type, String personalityData,boolean isEdited,boolean isCompatibilityChecked) {
		this.number = number;
		this.name = name;
		this.type=type;
		this.personalityData = personalityData;
		this.isEdited=isEdited;
		this.isCompatibilityChecked=isCompatibilityChecked;
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getPersonalityData() {
		return personalityData;
	}
	
	int getType() {
		return type;
	}
	
	@Override
    public String toString() {
        // personalityData must not be null here, since isEmpty is called on it.
        return "Personality [number=" + number + ", name=" + name + ", data exist=" +(personalityData.isEmpty() ? "No" : "Yes")+ "]";
    }
	
	public boolean isEdited() {
		return isEdited;
	}
}
