import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connection;

/**
 * Payment by premium SMS. buy() opens a message connection, arms SmsTimeoutTask (which closes the
 * connection when the send takes too long) and sends the message; the purchase is paid only when
 * the message went out in time. This program carries no SMS gateway: its connection refuses
 * every send, so an SMS purchase always ends unpaid.
 */
class SmsPayment {
    /** Milliseconds a send may take before SmsTimeoutTask ends it. */
    static final long TIMEOUT = 30000L;

    /** The send finished (in time or not). */
    static boolean completed;
    /** SmsTimeoutTask ended the send. */
    static boolean timedOut;
    /** The message connection of the running send. */
    static Connection connection;

    /** The message connection of this program: there is no gateway behind it. */
    static class NoGateway implements Connection {
        boolean closed;

        public void close() {
            closed = true;
        }

        void send(String text) throws IOException {
            // Every send fails, with a different message once the connection is closed.
            throw new IOException(closed ? "connection closed" : "no SMS gateway");
        }
    }

    static void log(String s) {
        Platform.log(s);
    }

    /** Sends the purchase message; true when it was sent (paid). */
    static boolean buy(String text) {
        completed = false;
        timedOut = false;
        NoGateway gateway = new NoGateway();
        connection = gateway;
        Timer timer = new Timer();
        boolean sent = false;
        try {
            // The timer is armed before sending, so a send that hangs is still ended.
            timer.schedule(new SmsTimeoutTask(), TIMEOUT);
            gateway.send(text);
            sent = true;
        } catch (IOException e) {
            log(new StringBuffer().append("PaySMS.buy: send failed: ").append(e.getMessage()).toString());
        } finally {
            // This always runs: the timer is cancelled so a finished send is not timed out later,
            // and the connection is closed and dropped.
            completed = true;
            timer.cancel();
            try {
                connection.close();
            } catch (IOException e) {
            }
            connection = null;
        }
        // Paid only when the send returned and the timeout had not fired.
        return sent && !timedOut;
    }
}
