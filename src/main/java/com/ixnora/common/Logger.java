/*
 * Each construction appends one entry to a text log under Config.SAVE_PATH. The constructor first
 * makes sure the file exists, writing a header with the creation time and all environment
 * variables when it is new. It then rewrites the existing lines and appends the message, adding a
 * timestamp and full stack trace when an exception is given. Each step reopens the fos and dos
 * fields and closes them before returning.
 */
package com.ixnora.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

public class Logger {

    public static final String LINEFEED = "\r\n";
    public static final String separator = "----------------------------------------------------------";

    private File logFile;
    private FileOutputStream fos;
    private DataOutputStream dos;

    /**
     * Stops quietly if the file cannot be created or appended to; the stack trace is printed to
     * standard error only after a successful write.
     */
    public Logger(Exception e, String customMessage) {

        if (!createLogFile())
            return;
        if (!addLine(e, customMessage))
            return;

        if (e != null)
            e.printStackTrace();
    }

    /*
     * CREATE LOG-FILE
     */
    private boolean createLogFile() {
        try {
            // An existing file is reused as it is; only a new file gets the header.
            logFile = new File(Config.SAVE_PATH + "MHG_Mobile_PC_log-file.txt");
            if (logFile.exists()) {
                return true;

            } else {
                System.out.println("Log-file Created");
                return createFileHeader();
            }
        } catch (Exception e) {
            System.out.println("Logger internal error - createLogFile()");
            e.printStackTrace();
            return false;
        }
    }

    /*
     * CREATE LOG-FILE HEADER
     */
    private boolean createFileHeader() {
        try {
            // Each environment entry is also echoed to standard output as it is written.
            Object[] systemEnv = System.getenv().entrySet().toArray();
            Date date = new Date(System.currentTimeMillis());

            fos = new FileOutputStream(logFile);
            dos = new DataOutputStream(fos);

            // writeBytes keeps only the low byte of each char, so characters outside Latin-1 are
            // altered in the file.
            dos.writeBytes("Log-file created at: " + date.toString());
            dos.writeBytes(LINEFEED + LINEFEED + LINEFEED);
            dos.writeBytes("SYSTEM ENVIRONMENTS:" + LINEFEED);

            for (int i = 0; i < systemEnv.length; i++) {
                Map.Entry entry = (Map.Entry) systemEnv[i];
                String str = entry.getKey() + " - " + entry.getValue() + LINEFEED;
                System.out.print(str);
                dos.writeBytes(str);
            }

            dos.writeBytes(LINEFEED + LINEFEED + "LOG ENTRIES:" + LINEFEED + separator);

            fos.close();
            dos.close();

            return true;

        } catch (IOException e) {
            System.out.println("Logger internal IO-error - createFileHeader()");
            e.printStackTrace();
            return false;
        }
    }

    /*
     * ADD LINE TO LOG-FILE
     */
    private boolean addLine(Exception e, String customMessage) {
        try {

            // FIRST THE EXISTING CONTENTS TO TEMP
            FileInputStream fis = new FileInputStream(logFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedReader breader = new BufferedReader(new InputStreamReader(bis));

            StringBuffer sb = new StringBuffer();

            String line;
            while ((line = breader.readLine()) != null) {
                sb.append(line + LINEFEED);
            }

            fis.close();
            bis.close();
            breader.close();

            // AND NOW WRITE THEM BACK
            fos = new FileOutputStream(logFile);
            dos = new DataOutputStream(fos);

            // Every line is written back with CRLF endings. split drops trailing empty strings, so
            // blank lines at the end of the file are not carried over.
            String[] log = sb.toString().split(LINEFEED);
            for (int i = 0; i < log.length; i++) {
                String str = log[i] + LINEFEED;
                dos.writeBytes(str);

            }

            sb = new StringBuffer();

            // THEN THE NEW LINES
            if (e != null) {

                // ADD SHORT VERSION WITH CUSTOM MESSAGE
                dos.writeBytes(new Date(System.currentTimeMillis()).toString() + " - " + customMessage + LINEFEED);

                // ADD LONG VERSION WITH ALL STACK
                StringWriter sw = new StringWriter();
                // The stack trace is gathered in sb and written after the one-line timestamped
                // message, followed by the separator and two blank lines.
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);

                sb.append(LINEFEED + sw.toString());
                sb.append(separator + LINEFEED + LINEFEED);
            } else {
                // Without an exception only the bare message is written, with no timestamp or
                // separator.
                dos.writeBytes(customMessage + LINEFEED);
            }

            dos.writeBytes(sb.toString());

            fos.close();
            dos.close();

            return true;

        } catch (IOException ie) {
            System.out.println("Logger internal IO-error - addLine()");
            ie.printStackTrace();
            return false;
        }
    }
}
