/*
 * Sends game messages to a server over HTTP on a worker thread that enqueue() starts. Every 100 ms
 * the worker gathers drained queue messages and commands from the canvas, wraps several into one
 * Command2 batch, and passes each request to sendRequest. sendRequest serializes the message,
 * transforms it with Cipher, frames it with a fixed marker int, header and length, POSTs it, and
 * reads back a framed, transformed reply into the same message. Up to five attempts are made, and
 * the canvas is told of each failure, each completed packet and the final result.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTransport extends Cipher {
  private HttpConnection connection = null;
  private DataOutputStream output = null;
  private DataInputStream input = null;
  HttpTransport(){
  }
 /**
  * The worker thread is started only when running is false. The flag is set to true before the
  * thread starts, under the object lock, so only one worker is started.
  */
 public final void enqueue(Message command) {
    synchronized (this) {
      if (!running) {
        running = true;
        (new Thread(this)).start();
      }
    }
    super.enqueue(command);
  }

  /**
   * Any exception in one pass is swallowed, so the loop keeps polling until stop() clears running,
   * then closes the streams.
   */
  public final void run() {
    running = true;
    while (running) {
      try {
        if (!queue.isPaused()) {
          if (canvas != null) {
            // When the canvas also returns commands, both lists are joined queue-first into one
            // batch; a lone queued message is sent as-is.
            Message[] commands = queue.drain();
            Message[] allcmds = canvas.collectCommands(this, true);
            if (allcmds != null) {
              Message[] newcmds = new Message[commands.length + allcmds.length];
              System.arraycopy(commands, 0, newcmds, 0, commands.length);
              System.arraycopy(allcmds, 0, newcmds, commands.length, allcmds.length);
              sendRequest(Command2.ofCommands(newcmds));
            }
            else if (commands.length == 1) {
              sendRequest(commands[0]);
            }
            else {
              sendRequest(Command2.ofCommands(commands));
            }
          }
        }
        else {
          // While the queue is paused, only canvas-collected commands are sent.
          if (canvas != null) {
            Message[] cmds = canvas.collectCommands(this, false);
            if (cmds != null) {
              if (cmds.length == 1) {
                sendRequest(cmds[0]);
              }
              else {
                sendRequest(Command2.ofCommands(cmds));
              }
            }
          }
        }
        // Waits up to 100 ms under the object lock before the next pass.
        synchronized (this) {
          this.wait(100);
        }
        Thread.yield();
      } catch (Exception e) {
      }
    }
    closeStreams();
  }

  private void sendRequest(Message command) {
    canvas.logOutgoing(command);
    // Checked before each attempt: counter goes 4, 3, 2, 1, 0, so five attempts are made and the
    // sixth check gives up. Connection errors, non-200 replies, a wrong marker and read errors all
    // use an attempt.
    int counter = 5;
    try {
      while (true) {
        try {
          if (--counter < 0) {
            if (this == ((GameFrameCanvas)MainMIDlet.canvas).wapConnection) {
            	canvas.onServerError("与游戏服务器连接已断开，请重新登录");
            }
            else if (this == ((GameFrameCanvas)MainMIDlet.canvas).mainConnection) {
            	canvas.onServerError("超出连接次数，与登录服务器连接已断开");
            }
            return;
          }
          new StringBuffer("http://").append(host).append(" ").append(mode).toString();
          // Mode 0 connects straight to host; mode 1 connects to the proxy address and names host
          // in a header.
          switch (mode) {
          case 0:
            connection = (HttpConnection)Connector.open("http://" + host, Connector.READ_WRITE);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod(HttpConnection.POST);
            break;
          case 1:
            // connect through the carrier proxy, passing the real host in a header
            connection = (HttpConnection)Connector.open("http://" + GameFrameCanvas.proxyAddress, Connector.READ_WRITE);
            connection.setRequestProperty("X-Online-Host", host);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod(HttpConnection.POST);
            break;
          }
        } catch (SecurityException e) {
        	canvas.onServerError("错误:无此网络连接权限\n退出游戏后请选择允许网络连接");
          return;
        } catch (Exception e) {
        	canvas.handleCommandFailure(command, "无法连接服务器，正在尝试重新连接");
          closeStreams();
          continue;
        }
        try {
          // Marks the message in flight; the outer finally clears it only if it is still this
          // message.
          current = (Command2)command;
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          DataOutputStream datstream = new DataOutputStream(data);
          command.writeTo(datstream);
          datstream.close();
          output = connection.openDataOutputStream();
          if (output == null) {
            closeStreams();
            continue;
          }
          byte[] buffer = data.toByteArray();
          // The body is transformed with mode 1 before sending, and the reply is turned back with
          // mode 2 before readFrom parses it.
          buffer = Cipher.transform(buffer, Cipher.key, 1);
          // The request frame is marker int, header bytes, body length, body; the reply must start
          // with the same marker.
          output.writeInt(1051311605);
          output.write(getHeader());
          output.writeInt(buffer.length);
          output.write(buffer);
          output.close();
          int responseCode = connection.getResponseCode();
          new StringBuffer("code = ").append(responseCode).toString();
          if (responseCode != HttpConnection.HTTP_OK) {
            continue;
          }
          input = connection.openDataInputStream();
          if (input.readInt() != 1051311605) {
            continue;
          }
          int length = input.readInt();
          // The reply length is read before the body, and readPayload rejects a negative value.
          byte[] inbuffer = readPayload(input, length);
          buffer = Cipher.transform(inbuffer, Cipher.key, 2);
          DataInputStream din = new DataInputStream(new ByteArrayInputStream(buffer));
          command.readFrom(din);
          din.close();
          canvas.onPacketFinished(command);
        } catch (Exception e) {
        	canvas.handleCommandFailure(command, "接收数据异常,请尝试重新连接\n请仔细记录下面信息后联系管理员\n" + e.toString());
          continue;
        } finally {
          closeStreams();
        }
        // Reached only after a reply was parsed; every failure path continues the loop or returns
        // earlier.
        return;
      }
    } finally {
      // Runs on every exit (success, giving up, or permission error), so onCommandResult is called
      // exactly once per sendRequest.
      closeStreams();
      if (command != null) {
        if (command == current) current = null;
        // busy is cleared only when the message or a child reports ready.
        if (((Command2)command).isReadyOrChildReady()) busy = false;
      }
      canvas.onCommandResult(command);
    }
  }
  
  /**
   * Reads exactly length bytes in chunks of up to 4096; a length of 10000 takes at least three
   * reads (4096, 4096, 1808), and the stream ending early throws EOFException.
   */
  private static byte[] readPayload(DataInputStream in, int length) throws IOException {
    if (length < 0) {
      throw new IOException("length = " + length);
    }
    // For length 0 the chunk is empty, the loop is skipped and an empty array is returned.
    byte[] chunk = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int amount = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (amount < 0) {
        throw new EOFException();
      }
      data.write(chunk, 0, amount);
      remaining -= amount;
    }
    return data.toByteArray();
  }

  /**
   * Closes in the order input, output, connection and nulls each field so a later call does not
   * close it twice; errors are swallowed.
   */
  private void closeStreams() {
    try {
      if (input != null) {
        input.close();
        input = null;
      }
      if (output != null) {
        output.close();
        output = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * The worker stops after its current pass, which can take up to the 100 ms wait.
   */
  public final void stop() {
    running = false;
  }

}
