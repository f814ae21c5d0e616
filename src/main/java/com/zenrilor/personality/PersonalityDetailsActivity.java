package com.zenrilor.personality;

import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * The personality details screen of the manifest: PersonalityDetailsEditActivity addresses its
 * result (the refreshed "myData" / "friendsData" and the "traitId" that was edited) to it.
 */
public class PersonalityDetailsActivity extends CACompatActivity {
}
