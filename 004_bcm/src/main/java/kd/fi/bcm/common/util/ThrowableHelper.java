/*
 * Turns throwables into text: full stack traces with the cause chain written before each
 * throwable's own trace, short extracts starting at the first exception line, and the calling
 * thread's current stack.
 */
package kd.fi.bcm.common.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class ThrowableHelper {

    public static String toString(Exception exception) {
        // Assigning to a Throwable variable selects the Throwable overload; passing exception
        // directly would call this method again without end.
        Throwable cause = exception;
        return toString(cause);
    }

    public static String toString(Throwable t) {
        if (null == t) {
            return null;
        }

        StringBuilder upper = new StringBuilder();

        boolean isTransExcept = false;
        // A BcmTransferException with no stack frames contributes only its message, and its trace
        // printing below is skipped.
        if (t instanceof BcmTransferException && (t.getStackTrace() == null || t.getStackTrace().length == 0)) {
            upper.append(t.getMessage()).append("\n");
            isTransExcept = true;
        }

        // Recursion puts the deepest cause's text first, then each wrapper, ending with t itself.
        if (null != t.getCause() && null != t.getCause().getStackTrace() && t.getStackTrace() != null) {
            upper.append(toString(t.getCause()) + "\n");
        }

        if (!isTransExcept) {
            try (StringWriter sW = new StringWriter(); PrintWriter writer = new PrintWriter(sW)) {
                t.printStackTrace(writer);

                // If writing the trace fails, the exception is swallowed and only the text
                // gathered so far is returned.
                return upper.append(sW).toString();
            } catch (Exception e) {
                // ignore
            }
        }
        return upper.toString();
    }

    /**
     * Skips printed lines until one contains "Caused By" or "Exception", then keeps that line and
     * each following one until level lines are collected; level 3 yields the exception line plus
     * its next two frames.
     */
    public static String[] generatekernelMessage(Throwable throwable, int level) {
        String[] result = new String[] {};
        if (throwable == null) {
            return result;
        }

        ArrayList<String> lines = new ArrayList<>();
        boolean foundCased;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();

            LineNumberReader reader = new LineNumberReader(new StringReader(sw.toString()));
            String line = reader.readLine();
            foundCased = false;

            while(line != null) {
                if (!line.contains("Caused By") && !line.contains("Exception") && !foundCased) {
                    line = reader.readLine();
                } else {
                    lines.add(line);
                    foundCased = true;
                    line = reader.readLine();
                }

                if (lines.size() >= level) {
                    break;
                }
            }
        } catch (IOException ex) {
            lines.add(ex.toString());
        }

        return lines.toArray(result);
    }

    public static String generatekernelMessageInfo(Throwable throwable, int level) {
        String[] msgs = generatekernelMessage(throwable, level);
        return String.join("\n", msgs);
    }

    public static String generateFirstThreadCauseMessageInfo(Throwable throwable, int level) {
        // Follows getCause links to the last throwable in the chain and extracts its leading
        // lines.
        for(; throwable != null && throwable.getCause() != null; throwable = throwable.getCause()) {
        }

        return generatekernelMessageInfo(throwable, level);
    }

    public static String printError(Throwable t) {
        if (null == t) {
            return null;
        }

        StringBuilder upper = new StringBuilder();

        // Same cause-first ordering as toString, without the BcmTransferException case or the
        // check on t's own stack trace.
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause())).append("\n");
        }

        StringWriter sW = new StringWriter();

        try (PrintWriter writer = new PrintWriter(sW)) {
            t.printStackTrace(writer);
            writer.flush();
        } catch (Exception e) {
            // do nothing
        }

        return upper.append(sW.toString()).toString();
    }

    public static String getThreadTrace() {
        StringBuilder traceInfo = new StringBuilder(10000);
        StackTraceElement[] lvStacks = Thread.currentThread().getStackTrace();
        // Starts at index 2 to leave out, on common JVMs, the entries for Thread.getStackTrace and
        // this method; each frame is indented by two spaces.
        int i = 2;
        for (int size = lvStacks.length; i < size; ++i) {
            traceInfo.append(i == 0 ? lvStacks[i].toString() : "  " + lvStacks[i].toString());
            if (i < size - 1) {
                traceInfo.append("\n");
            }
            // Stops after index 53, so at most 52 frames are written.
            if (i > 52) {
                break;
            }
        }
        return traceInfo.toString();
    }

}
