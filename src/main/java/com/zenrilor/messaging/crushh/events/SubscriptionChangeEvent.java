package com.zenrilor.messaging.crushh.events;

//Sent when the subscription has changed
public class SubscriptionChangeEvent {
}
