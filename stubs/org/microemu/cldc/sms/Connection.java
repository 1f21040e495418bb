/*
 * SMS network stand-in (not a real network): MicroEmulator opens every "sms://..." URL as
 * org.microemu.cldc.<scheme>.Connection. A client connection ("sms://number") hands each sent message to
 * SmsNetwork, which records it; a server connection ("sms://:port") receives only what a test delivers
 * with SmsNetwork.deliver. Nothing here answers a message by itself.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    String url;

    MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.url = name;
        if (name.startsWith("sms://:")) {
            SmsNetwork.servers.put(name, conn);
        }
        return conn;
    }

    public Message newMessage(String type) {
        Text message = new Text();
        message.address = url;
        return message;
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        SmsNetwork.record(text.address, text.text);
    }

    public Message receive() throws IOException {
        return SmsNetwork.take(url);
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address, text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
