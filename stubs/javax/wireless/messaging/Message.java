// Stand-in for the WMA (JSR 120) type javax.wireless.messaging.Message, which no registry here
// serves: a message that a MessageConnection sends. SmsSender calls none of its members.
package javax.wireless.messaging;

public interface Message {
}
