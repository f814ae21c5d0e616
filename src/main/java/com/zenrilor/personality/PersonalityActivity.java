/*
 * Declares an activity subclass with no behaviour of its own, only a public log tag constant.
 */
package com.zenrilor.personality;

import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * The personality screen of the manifest; the personality classes log under its tag.
 */
public class PersonalityActivity extends CACompatActivity {
    public static final String TAG = "PersonalityActivity";
}
