package com.zenrilor.messaging.common.vcard;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

/**
 * Saves a vCard (a contact card received in a message) as a new contact of the phone: its name,
 * numbers, e-mail and postal addresses, organisation, title, web sites and notes.
 */
public class ContactOperations {

    private final Context context;

    public ContactOperations(Context context) {
        this.context = context;
    }

    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        StructuredName name = vcard.getStructuredName();
        FormattedName formatted = vcard.getFormattedName();
        if (name != null || formatted != null) {
            ContentProviderOperation.Builder row = data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (formatted != null) row.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, formatted.getValue());
            if (name != null) {
                row.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, name.getGiven())
                        .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamily())
                        .withValue(CommonDataKinds.StructuredName.PREFIX, join(name.getPrefixes()))
                        .withValue(CommonDataKinds.StructuredName.SUFFIX, join(name.getSuffixes()))
                        .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, join(name.getAdditionalNames()));
            }
            operations.add(row.build());
        }

        for (Telephone telephone : vcard.getTelephoneNumbers()) {
            String number = telephone.getText() != null ? telephone.getText()
                    : telephone.getUri() != null ? telephone.getUri().getNumber() : null;
            if (number == null) continue;
            operations.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, number)
                    .withValue(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes()))
                    .build());
        }

        for (Email email : vcard.getEmails()) {
            List<EmailType> types = email.getTypes();
            int type = types.contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK
                    : types.contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME : CommonDataKinds.Email.TYPE_OTHER;
            operations.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
                    .withValue(CommonDataKinds.Email.TYPE, type)
                    .build());
        }

        for (Address address : vcard.getAddresses()) {
            List<AddressType> types = address.getTypes();
            int type = types.contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK
                    : types.contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME
                    : CommonDataKinds.StructuredPostal.TYPE_OTHER;
            operations.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress())
                    .withValue(CommonDataKinds.StructuredPostal.POBOX, address.getPoBox())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, address.getLocality())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, type)
                    .build());
        }

        Organization organization = vcard.getOrganization();
        List<Title> titles = vcard.getTitles();
        if (organization != null || !titles.isEmpty()) {
            ContentProviderOperation.Builder row = data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            if (organization != null && !organization.getValues().isEmpty()) {
                row.withValue(CommonDataKinds.Organization.COMPANY, organization.getValues().get(0));
                if (organization.getValues().size() > 1) {
                    row.withValue(CommonDataKinds.Organization.DEPARTMENT, organization.getValues().get(1));
                }
            }
            if (!titles.isEmpty()) row.withValue(CommonDataKinds.Organization.TITLE, titles.get(0).getValue());
            operations.add(row.build());
        }

        for (Url url : vcard.getUrls()) {
            operations.add(data(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, url.getValue())
                    .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_OTHER)
                    .build());
        }

        for (Note note : vcard.getNotes()) {
            operations.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, note.getValue())
                    .build());
        }

        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /** A data row of the raw contact inserted first in the batch. */
    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static int phoneType(List<TelephoneType> types) {
        if (types.contains(TelephoneType.CELL)) return CommonDataKinds.Phone.TYPE_MOBILE;
        if (types.contains(TelephoneType.FAX)) {
            return types.contains(TelephoneType.HOME) ? CommonDataKinds.Phone.TYPE_FAX_HOME : CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        if (types.contains(TelephoneType.PAGER)) return CommonDataKinds.Phone.TYPE_PAGER;
        if (types.contains(TelephoneType.WORK)) return CommonDataKinds.Phone.TYPE_WORK;
        if (types.contains(TelephoneType.HOME)) return CommonDataKinds.Phone.TYPE_HOME;
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static String join(List<String> parts) {
        return parts == null || parts.isEmpty() ? null : String.join(" ", parts);
    }
}
