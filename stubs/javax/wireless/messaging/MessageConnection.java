// Stand-in for the WMA (JSR 120) type javax.wireless.messaging.MessageConnection, with only the
// members SmsSender calls; Connector.open("sms://...") returns one (org.microemu.cldc.sms.Connection).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
