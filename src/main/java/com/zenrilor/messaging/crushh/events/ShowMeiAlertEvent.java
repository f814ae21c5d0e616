package com.zenrilor.messaging.crushh.events;

//Sent when a notification has been triggered
public class ShowMeiAlertEvent {
}
