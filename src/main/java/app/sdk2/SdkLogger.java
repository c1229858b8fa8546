/*
 * A process-wide logger: every message, while enabled, goes to the Android log under one fixed
 * tag, and info-level messages are also appended with a timestamp to a text buffer that is shown
 * in a TextView once setOutputView has supplied one. The two-argument log and setOutputView
 * synchronize on the logger, which guards the reused message buffer and the output buffer; when
 * log runs off the main thread, the view update is posted to a handler and takes the same lock
 * again before reading the buffer. logException builds on log to write a summary line followed by
 * a stack trace.
 */
package app.sdk2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//*****************************************************************************
/**
Logger that writes to logcat and mirrors info messages to an optional text view.
*/
//*****************************************************************************
public class SdkLogger
{
    private static SdkLogger instance = null;

    public static synchronized SdkLogger getInstance()
    {
        if (instance == null) {
            instance = new SdkLogger();
        }
        return instance;
    }

    /**
     * The numbers only pick the prefix that toString returns; no code here compares levels, so
     * they are not a severity order.
     */
    public enum LogLevel
    {
        LogLevelError(0),
        LogLevelInfo(1),
        LogLevelVerbose(2),
        LogLevelWarning(3);

        private int value;

        LogLevel(int value) {
            this.value = value;
        }

        @Override
        public String toString() {

            switch (this.value) {
                case 0:
                    return "ERROR:";
                case 1:
                    return "INFO:";
                case 2:
                    return "VERBOSE:";
                case 3:
                    return "WARNING:";
            }

            // Reached by no declared constant, since all four values have a case.
            return "Unknown Status";
        }
    }

    /**
     * Reused on every call and emptied first, so its content is only valid inside one log call
     * under the lock.
     */
    private StringBuilder messageBuffer = new StringBuilder();
    private StringBuilder outputBuffer = new StringBuilder();

    private boolean enabled = true;

    protected SdkLogger()
    {
        // Use getInstance() instead.
    }

    public synchronized void clear() {
        this.outputBuffer.setLength(0);
    }

    public void log(LogLevel logLevel, String message) {
        this.log(logLevel, null, message);
    }

    /**
     * Without a tag the line is the bare message and the level is dropped; with one, for example
     * tag "SdkWrapper", level verbose and message "start failed", it reads "- SdkWrapper VERBOSE:
     * start failed".
     */
    public synchronized void log(LogLevel logLevel, String tag, String message) {

        if (!this.enabled) {
            return;
        }

        this.messageBuffer.setLength(0);

        if (tag == null) {
            this.messageBuffer.append(String.format("%s", message));
        }
        else {
            this.messageBuffer.append(String.format("- %s %s %s", tag, logLevel, message));
        }


        Log.v("CARDS-SAMPLE", this.messageBuffer.toString());

        // Without an attached view, messages reach only logcat, and of those that do have a view
        // only the info level is mirrored below.
        if(this.outputView == null) {
            return;
        }

        if (logLevel != SdkLogger.LogLevel.LogLevelInfo) {
            return;
        }

        this.messageBuffer.setLength(0);
        this.messageBuffer.append(String.format("%s", message));

        // check if output buffer exceeds max length
        String[] lines = this.outputBuffer.toString().split("\r\n|\r|\n");
        // When the buffer already holds more than 1000 lines it is emptied entirely before
        // appending, so at 1001 lines the view drops back to just the new line.
        int maximumNumberOfLines = 1000;
        if (lines.length > maximumNumberOfLines) {
            this.clear();
        }

        // build output message
        String timestamp = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        String outputMessage = "[" + timestamp + "] " + messageBuffer.toString() + "\n";
        this.outputBuffer.append(outputMessage);

        // update text-view

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            this.outputView.setText(outputBuffer.toString());
        } else {
            handler.post(new Runnable() {
                public void run() {
                    //update UI
                    synchronized (SdkLogger.this) {
                        outputView.setText(outputBuffer.toString());
                    }
                }
            });
        }
    }

    /**
     * With a cause, the summary reads "message caused by cause" and the exception's trace is
     * written, followed by the cause's trace into the same writer; without one, only the message
     * and the exception's own trace are written. The trace is logged without a tag, so it appears
     * as plain text.
     */
    public void logException(Exception ex) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        Throwable cause;

        if(ex.getCause() != null) {
            String description = ex.getMessage() + " caused by " + ex.getCause();
            log(LogLevel.LogLevelError, "EXCEPTION",  description);
            ex.printStackTrace(printWriter);
            cause = ex.getCause();
        } else {
            log(LogLevel.LogLevelError, "EXCEPTION", ex.getMessage());
            cause = ex;
        }
        cause.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();
        log(LogLevel.LogLevelError, stackTrace);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that creates the logger, which is
     * the first getInstance caller; posted view updates run on that thread.
     */
    private Handler handler = new Handler();

    private TextView outputView = null;

    /**
     * Shows the existing buffer at once, so messages logged before a view was attached are not
     * lost; the view must not be null, since setText is called on it directly.
     */
    public synchronized void setOutputView(TextView view) {
        this.outputView = view;
        this.outputView.setText(this.outputBuffer);
    }
}
