package com.zenrilor.messaging.utils.formatter;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.data.Contact;

public class NumberToContactFormatter implements Formatter {

    @Override
    public String format(String value) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        StringBuilder result = new StringBuilder();
        int last = 0;
        // Numbers are parsed with the device's country as the default region.
        for(PhoneNumberMatch match : phoneUtil.findNumbers(value, MessagingApp.application.getDeviceCountryCode())) {
            Contact contact = Contact.get(match.rawString(), true, true);
            // Only named contacts are replaced. Each one becomes its national format plus the name
            // in parentheses, applied at the position of each match.
            if(contact != null && contact.isNamed()) {
                String replace = phoneUtil.format(match.number(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL) + " (" + contact.getName() + ")";
                result.append(value, last, match.start()).append(replace);
                last = match.end();
            }
        }
        return result.append(value.substring(last)).toString();
    }
}
