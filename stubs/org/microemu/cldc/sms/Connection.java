// Billing stand-in (not a real SMS service): the "sms" connection that MicroEmulator's
// Connector.open finds for "sms://<number>" (it loads org.microemu.cldc.<protocol>.Connection).
// Sending a message is how the game is paid for, so it answers unpaid: send fails, unless a
// test's own call to setPaid(true) lets it succeed.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public final class Connection implements ClosedConnection, MessageConnection {
    private static volatile boolean paid;

    /** For tests only: true makes the following sends succeed, false refuses them (unpaid). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
