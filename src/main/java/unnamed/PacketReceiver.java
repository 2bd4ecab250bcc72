/*
 * Reads framed, encrypted replies from a NetConnection on its own thread, matches each reply to
 * the pending request with the same message id, and hands that request to the connection's canvas.
 * Requests are registered with addPacket. receivePacket decrypts a frame, fills the matching
 * request from its header and payload, and removes it from the pending list. After each read, run
 * clears the connection's current and busy markers for the finished request, then checks the
 * remaining requests for backlog or age. The thread starts in the constructor and leaves its loop
 * after stop.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

final class PacketReceiver implements Runnable {
    private boolean running;
    private Thread thread;
    /**
     * stop sets this to null, and run checks for that before scanning it.
     */
    private Vector pending;
    private final NetConnection connection;

    public PacketReceiver(NetConnection connection) {
        this.connection = connection;
        this.pending = new Vector();
        this.thread = new Thread(this);
        this.thread.start();
    }

    final synchronized void addPacket(Message message) {
        this.pending.addElement(message);
    }

    private synchronized void removePacket(Message message) {
        this.pending.removeElement(message);
    }

    /**
     * Scans from newest to oldest, so with duplicate ids the most recently added request is
     * returned. Returns null when no request matches.
     */
    private synchronized Message findPacket(int id) {
        int index = this.pending.size();
        while(--index >= 0) {
            Message message;
            if((message = (Message)this.pending.elementAt(index)).messageId == id) {
                return message;
            }
        }
        return null;
    }

    public final void run() {
        this.running = true;
        while(this.running) {
            Message received = null;
            try {
                received = this.receivePacket();
                synchronized(this) {
                    // Pauses about 100 ms between reads unless the thread is notified sooner.
                    this.wait(100L);
                }
                Thread.yield();
            } catch(Exception e) {
                this.connection.disconnect();
            } finally {
                if(received != null) {
                    if(received == this.connection.current) {
                        this.connection.current = null;
                    }
                    if(((Command2)received).isReadyOrChildReady()) {
                        this.connection.busy = false;
                    }
                }

                // This is called on every pass, with null when nothing was read.
                this.connection.canvas.onCommandResult(received);
                if(this.pending != null) {
                    int count;
                    // Twelve or more unanswered requests count as a network failure. Otherwise the
                    // first request found that is older than 120000 ms (two minutes) raises one
                    // error for this pass, and the break ends the scan.
                    if((count = this.pending.size()) >= 12) {
                        this.connection.canvas.onServerError("错误代码101，当前网络较差\n为保证数据准确请您重新登录游戏");
                    } else if(count > 0) {
                        int index = this.pending.size();
                        while(--index >= 0) {
                            Command2 request = (Command2)this.pending.elementAt(index);
                            if(System.currentTimeMillis() - request.timestamp > 120000L) {
                                String detail = "错误代码102，" + request + " " + System.currentTimeMillis() + " " + request.timestamp;
                                this.connection.canvas.onServerError("错误代码102，当前网络较差\n为保证数据准确请您重新登录游戏");
                                break;
                            }
                        }
                    }
                }

            }
        }

    }

    private Message receivePacket() {
        Command2 request = null;
        try {
            int marker = 0;
            try {
                marker = NetConnection.getInput(this.connection).readInt();
            } catch(Exception e) {
                // A read failure after stop is ignored. Otherwise the WAP connection reconnects
                // and the main connection reports the loss. In every failure case the marker stays
                // 0, so nothing is parsed.
                if(this.running) {
                    if(this.connection == ((GameFrameCanvas)MainMIDlet.canvas).wapConnection) {
                        this.connection.disconnect();
                        this.connection.reconnect();
                    } else if(this.connection == ((GameFrameCanvas)MainMIDlet.canvas).mainConnection) {
                        this.connection.canvas.onServerError("与登录服务器连接已断开");
                        this.connection.disconnect();
                    }
                }
            }

            // packet header marker
            if(marker == 1051311605) {
                int length = NetConnection.getInput(this.connection).readInt();
                byte[] data = new byte[length];

                int read;
                int offset;
                // Loops until length bytes are read or read returns 0 or -1. A short frame then
                // ends in EOFException, which leads to a disconnect.
                for(offset = 0; offset != length && (read = NetConnection.getInput(this.connection).read(data, offset, length - offset)) > 0; offset += read) {
                }
                if(offset != length) {
                    throw new EOFException();
                }

                data = Cipher.crypt(data, Cipher.key, 2);

                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                Command2 header;
                (header = new Command2()).readFields(input);
                // The header's message id selects the pending request, whose fields and payload
                // are then overwritten from the frame. onPacketFinished fires before run does its
                // bookkeeping.
                request = (Command2)this.findPacket(header.messageId);
                this.removePacket(request);
                request.copyFrom(header);
                request.payload.readFrom(input);
                input.close();
                this.connection.canvas.onPacketFinished(request);
            }
        } catch(Exception e) {
            this.connection.disconnect();
        }

        return request;
    }

    /**
     * The thread is not interrupted. It leaves the loop only after its current read and wait
     * finish.
     */
    public final void stop() {
        if(this.pending != null) {
            this.pending.removeAllElements();
            this.pending = null;
        }

        this.running = false;
        this.thread = null;
    }
}
