import java.util.TimerTask;

/**
 * Works as a timer callback for an SMS purchase. If the purchase has not completed when the timer
 * fires, it marks the purchase timed out, closes the shared connection and logs the timeout, or
 * logs the failure if closing throws.
 */
class SmsTimeoutTask extends TimerTask {
    public void run() {
        if (!SmsPayment.completed) {
            try {
                SmsPayment.timedOut = true;
                SmsPayment.connection.close();
                SmsPayment.log("PaySMS.buy: SMS Timed Out");
            } catch (Exception ex) {
                SmsPayment.log(new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(
                        ex.toString()).toString());
            }
        }
    }
}
