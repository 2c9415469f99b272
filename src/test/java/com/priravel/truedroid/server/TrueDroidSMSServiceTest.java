package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static com.priravel.truedroid.server.PhoneTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import androidhost.AppHost;
import androidhost.Host;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidSMSServiceTest {
    private static final String SMS = "X_SM_SMSService";
    private static final Uri SMS_URI = Uri.parse("content://sms");

    private Session mSession;

    @Before
    public void setUp() throws Exception {
        Host.install();
        startService();
        addContact("Alice", "5550101");
        mSession = session(true);
        assertEquals(200, mSession.code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    @Test
    public void sendMessageAnswersTheStoredMessageAndReportsItsSendResult() throws Exception {
        // The call runs on its own thread so the test can wait for the send and insert the row the
        // system would record before collecting the answer.
        Future<Resp> answer = Executors.newSingleThreadExecutor().submit(
                () -> call(SMS, "SendMessage", "<Address>5550101</Address><TextMessage>hi Alice</TextMessage>"));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("5550101", sent.getDestinationAddress());
        // the system records the send
        insert(SMS_URI, "address", "5550101", "body", "hi Alice", "type", 2, "read", 1, "date", 1000);

        String messages = out(answer.get(), "Result");
        assertTrue(messages, messages.contains("<Body>hi Alice</Body>") && messages.contains("<DisplayName>Alice<"));
        // Firing the sent PendingIntent with RESULT_OK is what makes the service emit the
        // send-result event carrying the text.
        sent.getSentIntent().send(app(), Activity.RESULT_OK, null);
        assertTrue(event(mSession, 201).contains("hi Alice"));
    }

    @Test
    public void conversationsAndMessagesAreListedMarkedAndDeleted() throws Exception {
        // threads 1 (Alice: two messages, one unread), 2, 3 and 4
        insert(SMS_URI, "address", "5550101", "body", "a1", "type", 1, "read", 1, "date", 100);
        // Kept so that its row id can delete this exact message later.
        Uri unread = insert(SMS_URI, "address", "5550101", "body", "a2", "type", 1, "read", 0, "date", 400);
        for (int i = 2; i <= 4; i++) {
            // Dates 398, 397 and 396 keep Alice's thread, last dated 400, the newest.
            insert(SMS_URI, "address", "555020" + i, "body", "m" + i, "type", 2, "read", 1, "date", 400 - i);
        }
        Resp all = call(SMS, "GetConversation", page(0, 0));
        assertEquals("4/4", counts(all));
        // Alice's latest message at 400 is newer than 5550202's at 398, so her thread is listed
        // first, under her contact name.
        assertTrue(out(all, "Result").indexOf("<DisplayName>Alice<") < out(all, "Result").indexOf("5550202"));
        String alice = out(call(SMS, "GetConversationById", "<ThreadId>1</ThreadId>"), "Result");
        assertTrue(alice, alice.contains("<MessageCount>2<") && alice.contains("<Snippet>a2<"));
        // Messages run newest first, so offset 1 with count 1 skips a2 and returns a1 out of 2.
        Resp page = call(SMS, "GetMessage", "<ThreadId>1</ThreadId>" + page(1, 1));
        assertEquals("1/2", counts(page));
        assertTrue(out(page, "Result").contains("<Body>a1<"));
        assertEquals("1", out(call(SMS, "GetUnreadMessageCount", ""), "Result"));

        call(SMS, "MarkConversationAsRead", "<ThreadId>1</ThreadId>");
        assertEquals("0", out(call(SMS, "GetUnreadMessageCount", ""), "Result"));
        call(SMS, "DeleteMessage", "<MessageId>" + unread.getLastPathSegment() + "</MessageId>");
        // After a2 is deleted the thread holds one message, so offset 5 is past it and gives an
        // empty page with total 1.
        assertEquals("0/1", counts(call(SMS, "GetMessage", "<ThreadId>1</ThreadId>" + page(5, 1))));
        // Message ids follow insertion. Id 1 is a1, the last message of thread 1, and id 3 is m2,
        // the only message of thread 2, so both threads vanish and threads 3 and 4 remain.
        call(SMS, "DeleteMessages", "<MessageIds>1, 3</MessageIds>");
        assertEquals("2/2", counts(call(SMS, "GetConversation", page(0, 0))));
        call(SMS, "DeleteConversation", "<ThreadId>3</ThreadId>");
        assertEquals("1/1", counts(call(SMS, "GetConversation", page(0, 0))));
        // Thread 1 is already gone, and this list has no space after the comma while the earlier
        // one did; both forms are accepted.
        call(SMS, "DeleteConversations", "<ThreadIds>4,1</ThreadIds>");
        assertEquals("0/0", counts(call(SMS, "GetConversation", page(0, 0))));
    }

    @Test
    public void threadOfDraftsOnlyIsNoConversation() throws Exception {
        insert(SMS_URI, "address", "5550101", "body", "hi", "type", 1, "read", 1, "date", 100);
        insert(SMS_URI, "address", "5550202", "body", "draft", "type", 3, "read", 1, "date", 200);
        // Thread 2 holds only a type-3 row. It is not returned by id and is left out of the list,
        // yet it still counts in the total of 2.
        assertEquals("", out(call(SMS, "GetConversationById", "<ThreadId>2</ThreadId>"), "Result"));
        assertEquals("1/2", counts(call(SMS, "GetConversation", page(0, 0))));
    }

    // The loader reads offset + count threads and the page is cut from them; the total counts every thread.
    @Test
    public void conversationPagesCountEveryThread() throws Exception {
        for (int i = 1; i <= 3; i++) {
            insert(SMS_URI, "address", "555030" + i, "body", "m" + i, "type", 1, "read", 1, "date", i);
        }
        // Dates 1 to 3 make 5550303 the newest, so offset 1 with count 1 picks 5550302.
        Resp page = call(SMS, "GetConversation", page(1, 1));
        assertEquals("1/3", counts(page));
        assertTrue(out(page, "Result").contains("5550302"));
        // A count of 0 takes everything after the offset: 2 of 3.
        assertEquals("2/3", counts(call(SMS, "GetConversation", page(1, 0))));
        assertEquals("0/3", counts(call(SMS, "GetConversation", page(3, 5))));
    }

    @Test
    public void incomingSmsArrivesWithTheSendersName() throws Exception {
        insert(SMS_URI, "address", "5550101", "body", "hello", "type", 1, "read", 0, "date", 1000);
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // AppHost builds the PDU so the standard SMS_RECEIVED extras are filled as the platform
        // would fill them.
        received.putExtra("pdus", new Object[] {AppHost.deliverPdu("5550101", "hello")});
        received.putExtra("format", "3gpp");
        app().sendBroadcast(received);
        // Advancing the main looper by 1500 ms lets work the receiver queued for later run before
        // the event is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        String event = event(mSession, 200);
        assertTrue(event, event.contains("<Body>hello</Body>") && event.contains("<DisplayName>Alice<"));
    }
}
