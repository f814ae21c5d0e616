package com.zenrilor.messaging.utils.formatter;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.data.Contact;

public class NumberToContactFormatter implements Formatter {

    @Override
    public String format(String value) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Numbers are parsed with the device's country as the default region.
        for(PhoneNumberMatch match : phoneUtil.findNumbers(value, MessagingApp.application.getDeviceCountryCode())) {
            Contact contact = Contact.get(match.rawString(), true, true);
            // Only named contacts are replaced. Each one becomes its national format plus the name
            // in parentheses, applied to every occurrence of the raw match.
            if(contact != null && contact.isNamed()) {
                String replace = phoneUtil.format(match.number(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL) + " (" + contact.getName() + ")";
                value = value.replace(match.rawString(), replace);
            }
        }
        return value;
    }
}
