package com.zenrilor.messaging.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.telephony.SmsManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.SmsMmsUtils;
import com.zenrilor.messaging.database.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsHelperTest {

    @Test
    public void sentTextReachesSmsManagerAndIsStoredInItsThreadUntilFailedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1); // a phone with a SIM for SMS
        Message message = new Message("See you at eight", "5551234");

        new Transaction(app, SmsHelper.getSendSettings(app)).sendNewMessage(message, 42L);
        SmsMmsUtils.insertMessage(app, message, 42L);

        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("See you at eight", String.join("", sent.getParts()));

        List<com.zenrilor.messaging.database.model.Message> stored = DataSource.INSTANCE.getMessages(app, 42L, 10);
        assertEquals(1, stored.size());
        assertEquals("See you at eight", stored.get(0).getData());
        assertTrue(stored.get(0).isSending());
        assertEquals("5551234", DataSource.INSTANCE.getConversation(app, 42L).getPhoneNumbers());

        DataSource.INSTANCE.updateMessageType(app, stored.get(0).getId(), 3, null);
        assertTrue(DataSource.INSTANCE.getMessage(app, stored.get(0).getId()).isFailedMessage());
        DataSource.INSTANCE.deleteFailedMessage(app, 42L);
        assertTrue(DataSource.INSTANCE.getMessages(app, 42L, 10).isEmpty());
    }

    @Test
    public void aPictureOnlyMessageIsStoredAsAPictureRowBeingSent() {
        Application app = RuntimeEnvironment.getApplication();
        Message message = new Message("", "5551234");
        message.setImages(new Bitmap[]{Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)});

        SmsMmsUtils.insertMessage(app, message, 43L);

        List<com.zenrilor.messaging.database.model.Message> stored = DataSource.INSTANCE.getMessages(app, 43L, 10);
        assertEquals(1, stored.size());
        assertEquals("image/jpeg", stored.get(0).getMimeType());
        assertEquals("mms", stored.get(0).getMessageType());
    }
}
