package com.zenrilor.messaging.crushh.events;

//Sent when the fragment has to refresh according to the state
public class FragmentRefreshEvent {
}
