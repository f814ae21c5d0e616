/*
 * Seven action kinds; valueOf needs the exact lowerCamelCase spelling, such as urlAction.
 */
package com.zenrilor.messaging.crushh.models;

public enum RCSActionType {
    urlAction,
    dialerAction,
    mapAction,
    calendarAction,
    composeAction,
    deviceAction,
    settingsAction
}
