package unnamed;

import game.MainMIDlet;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends a text message and, when a name is given, reports it to the game server
public final class SmsSender extends Thread {
  private String phoneNumber = "";
  private String messageText = "";
  private String name = "";

  public SmsSender(String phoneNumber, String content, String arg) {
    this.phoneNumber = phoneNumber;
    this.messageText = content;
    this.name = arg;
  }

  /**
   * The report is queued only after the message is sent. A failed send is told to the player.
   */
  public final void run() {
    MessageConnection msgConn = null;
    try {
      msgConn = (MessageConnection)Connector.open("sms://" + phoneNumber);
      TextMessage txtmsg = (TextMessage)msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
      txtmsg.setPayloadText(messageText);
      msgConn.send(txtmsg);
      if (!"".equals(name)) {
        DataBuffer buffer = new DataBuffer();
        // Field order has to match what the server reads.
        buffer.output.writeUTF(MainCanvas.userAccount);
        buffer.output.writeInt(MainMIDlet.canvas.player.id);
        buffer.output.writeUTF(phoneNumber);
        buffer.output.writeUTF(messageText);
        buffer.output.writeUTF(name);
        Command2 cmd = new Command2((byte)100, (byte)18, MainMIDlet.canvas.player.id,
            0, buffer);
        cmd.listener = MainMIDlet.canvas;
        ((GameFrameCanvas)MainMIDlet.canvas).wapConnection.enqueue(cmd);
      }
    } catch (Exception e) {
      MainMIDlet.canvas.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"); // 短信发送失败: the message was not sent
    } finally {
      try {
        // msgConn is null if open failed, and the exception from closing it is swallowed.
        msgConn.close();
      } catch (Exception e) {
      }
    }
  }
}
