/*
 * SMS network stand-in (not a real network), installed with MicroEmulator's "--impl org.microemu.cldc.sms.SmsNetwork":
 * - it is the push registry: it lists the JAD's "MIDlet-Push-n" connections (MicroEmulator's own lists none);
 * - it records every sent SMS (address, text) in SmsNetwork.sent and prints it;
 * - SmsNetwork.deliver(url, text) is the only way a message comes in: a test calls it. It never replies by itself.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsNetwork implements ImplementationInitialization, PushRegistryDelegate, Implementation {
    /** Every sent message as {address, text}, oldest first. */
    public static final Vector sent = new Vector();

    /** Messages delivered but not yet received, per server URL. */
    static final Hashtable inbox = new Hashtable();

    /** The last server connection opened per URL ("sms://:port"). */
    static final Hashtable servers = new Hashtable();

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static void record(String address, String text) {
        sent.addElement(new String[] { address, text });
        System.out.println("SMS stand-in: sent to " + address + ": " + text);
    }

    /** Delivers a message to the server connection url, and tells its listener if one is set. */
    public static void deliver(String url, String text) {
        Connection.Text message = new Connection.Text();
        message.address = url;
        message.text = text;
        synchronized (inbox) {
            queue(url).addElement(message);
            inbox.notifyAll();
        }
        final Connection conn = (Connection) servers.get(url);
        if (conn != null && conn.listener != null) {
            new Thread() {
                public void run() {
                    conn.listener.notifyIncomingMessage(conn);
                }
            }.start();
        }
    }

    static Connection.Text take(String url) throws IOException {
        synchronized (inbox) {
            while (queue(url).isEmpty()) {
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            Connection.Text message = (Connection.Text) queue(url).elementAt(0);
            queue(url).removeElementAt(0);
            return message;
        }
    }

    private static Vector queue(String url) {
        Vector queue = (Vector) inbox.get(url);
        if (queue == null) {
            queue = new Vector();
            inbox.put(url, queue);
        }
        return queue;
    }

    public String[] listConnections(boolean available) {
        Vector urls = new Vector();
        for (int n = 1;; n++) {
            String entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n);
            if (entry == null) {
                break;
            }
            String url = entry.substring(0, entry.indexOf(',')).trim();
            synchronized (inbox) {
                if (!available || !queue(url).isEmpty()) {
                    urls.addElement(url);
                }
            }
        }
        String[] list = new String[urls.size()];
        urls.copyInto(list);
        return list;
    }

    /* Not called by the MIDlet: dynamic registration and alarms are not part of the stand-in. */
    public String getMIDlet(String url) {
        return null;
    }

    public String getFilter(String url) {
        return null;
    }

    public void registerConnection(String url, String midlet, String filter) throws IOException {
        throw new IOException("SMS stand-in: only the JAD's MIDlet-Push entries are registered");
    }

    public boolean unregisterConnection(String url) {
        return false;
    }

    public long registerAlarm(String midlet, long time) {
        return 0;
    }
}
