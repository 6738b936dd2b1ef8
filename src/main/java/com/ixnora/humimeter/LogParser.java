package com.ixnora.humimeter;

import java.util.ArrayList;

public class LogParser
{
    private static final String TAG = LogParser.class.getSimpleName();

    /**
     * Amount of logs announced in the header
     */
    public int mLogsAmount = 0;

    /**
     * Number of current log
     */
    public int mCurrentLogNumber = 1;

    /**
     * Flag, shows is header repeated or no
     */
    private boolean mIsHeaderRepeated = false;

    /**
     * Raw header from log records
     */
    public String mResultHeader = "";

    /**
     * Formated header from raw header
     */
    public String mFormatedHeader = "";

    /**
     * Formated logs from raw string
     */
    public String mFormatedLogs = "";

    /**
     * Stores all values from measurement log in the object
     */
    private MeasurementLog mMeasurementLog;

    /**
     * Stores logs for measurement
     */
    private ArrayList<LogItem> mLogs;

    /**
     * Checks is received header is correct (after checksum calculation)
     * and raw header repeated or no (until logs loading message occurs)
     * @param message Raw header string
     * @return Returns result of checksum check as boolean
     */
    public boolean checkHeader(String message)
    {
        mFormatedLogs = "";
        String compSum;
        try
        {
            if(!mIsHeaderRepeated)
            {
                mMeasurementLog = new MeasurementLog();
                mLogs = new ArrayList<>();
                mResultHeader = message.substring(message.indexOf("\u0005SN:"), message.indexOf("\u0001"));
            }
            else
            {
                mResultHeader = "";
            }
            mResultHeader += "\u0001additional data\tcalibration\tsensor\tstart\tend\tlogs\tmoisture\ttemp" + "\t\r\n";
            mResultHeader += message.substring(message.lastIndexOf("\u0001"), message.indexOf("&T"));
            mLogsAmount = Integer.parseInt(message.substring(message.lastIndexOf("logs") - 1, message.lastIndexOf("logs")));
            compSum = message.substring(message.indexOf("&T") + 2, message.indexOf("&T") + 6);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        if(Integer.toHexString(checkSum(mResultHeader)).toUpperCase().equals(compSum))
        {
            mFormatedHeader = getFormatedHeader();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Checks is received log is correct (after checksum calculation)
     * part of raw header with number "1" of log
     * @param message Raw log string
     * @return Returns result of checksum check as boolean
     */
    public boolean checkLog(String message)
    {
        String header = "";
        if (mCurrentLogNumber == 1)
        {
            header = "\u0002time\tlogs\tmoisture\ttemp\t\r\n";
        }

        try
        {
            String compSum = message.substring(message.indexOf("&T") + 2, message.indexOf("&T") + 6);
            String logMessage = header + message.substring(message.lastIndexOf("\u0002"), message.indexOf("&T"));
            if(Integer.toHexString(checkSum(logMessage)).toUpperCase().equals(compSum))
            {
                mFormatedLogs += getFormatedLog(logMessage);
                mCurrentLogNumber ++;
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calculates checksum of one record as the sum
     * of its characters XORed with 0xFFFF
     * @param message Record string to be processed
     * @return Returns checksum of the record
     */
    private int checkSum(String message)
    {
        int sum = 0;
        for(int i = 0; i < message.length(); i++)
        {
            try
            {
                sum += message.charAt(i);
            }
            catch(IndexOutOfBoundsException e)
            {
                return 0;
            }
        }
        sum = 0xFFFF^sum;

        return sum;
    }

    /**
     * Formats received header and fills the measurement log
     * @return Returns formated header
     */
    private String getFormatedHeader()
    {
        StringBuilder formatedHeader = new StringBuilder();
        String tempHeader = "";
        try
        {
            tempHeader = mResultHeader.substring(mResultHeader.lastIndexOf("\u0001") + 2 , mResultHeader.lastIndexOf("\t"));

            String deviceName = tempHeader.substring(0, tempHeader.indexOf("\t"));
            String from = getNthIndexOf(tempHeader, "\t", 2).substring(0, 8);
            String to = getNthIndexOf(tempHeader, "\t", 4).substring(0, 8);
            String fromTime = getNthIndexOf(tempHeader, "\t", 3).substring(0, 8);
            String toTime = getNthIndexOf(tempHeader, "\t", 5).substring(0, 8);
            String averMoisture = getNthIndexOf(tempHeader, "\t", 7).substring(0, 5);
            String averTemperature = getNthIndexOf(tempHeader, "\t", 8).substring(1, 6);

            mMeasurementLog.setName(deviceName);
            mMeasurementLog.setStartTime(fromTime);
            mMeasurementLog.setEndTime(toTime);
            mMeasurementLog.setStartDate(from);
            mMeasurementLog.setEndDate(to);
            mMeasurementLog.setAverMoisture(averMoisture);
            mMeasurementLog.setAverTemperature(averTemperature);

            formatedHeader.append("Start time:" + "\n");
            formatedHeader.append(fromTime + "\n");
            formatedHeader.append("End time:" + "\n");
            formatedHeader.append(toTime + "\n");
            formatedHeader.append("Average moisture:" + "\n");
            formatedHeader.append(averMoisture + "\n");
            formatedHeader.append("Average temperature:" + "\n");
            formatedHeader.append(averTemperature);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return formatedHeader.toString();
    }

    /**
     * Formats received log and adds it to the measurement logs
     * @param message Raw log string
     * @return Returns formated logs
     */
    private String getFormatedLog(String message)
    {
        StringBuilder formatedLogBuilder = new StringBuilder();
        try
        {
            String tempLog = "";

            if (mCurrentLogNumber == 1)
            {
                tempLog = message.substring(message.lastIndexOf("\u0002") + 2);
            }
            else
            {
                tempLog = message.substring(2);
            }

            String time = tempLog.substring(0, 18);
            String logItemNumber = getNthIndexOf(tempLog, "\t", 1);
                    logItemNumber = logItemNumber.substring(0, logItemNumber.indexOf("\t"));
            String moisture = getNthIndexOf(tempLog, "\t", 2);
                    moisture = moisture.substring(0, moisture.indexOf("\t"));
            String temperature = getNthIndexOf(tempLog, "\t", 3);
                    temperature = temperature.substring(1, temperature.indexOf("\t"));
            String measurements = getNthIndexOf(tempLog, "\t", 2);
                    measurements = measurements.substring(0, 13);

            LogItem logItem = new LogItem();
            logItem.setNumber(logItemNumber);
            logItem.setTime(tempLog.substring(10, 18));
            logItem.setDate(tempLog.substring(0, 8));
            logItem.setMoisture(moisture);
            logItem.setTemperature(temperature);

            formatedLogBuilder.append("-----------------------" + "\n");
            formatedLogBuilder.append("Log " + logItemNumber + "\n");
            formatedLogBuilder.append("Time" + "\n");
            formatedLogBuilder.append(time + "\n");
            formatedLogBuilder.append("Measurements" + "\n");
            formatedLogBuilder.append(measurements + "\n");

            mLogs.add(logItem);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return formatedLogBuilder.toString();
    }

    private String getNthIndexOf(String message, String symbol, int n)
    {
        String tempMessage = message;
        for(int i = 1; i <= n; i++){
            tempMessage = tempMessage.substring(tempMessage.indexOf(symbol) + 1);
        }
        return tempMessage;
    }

    public String getFullLog()
    {
        return mFormatedHeader + "\n" + mFormatedLogs;
    }

    public void setIsHeaderRepeated(boolean isHeaderRepeated)
    {
        mIsHeaderRepeated = isHeaderRepeated;
    }

    public boolean isLastLog()
    {
        if(mCurrentLogNumber > mLogsAmount && mLogsAmount > 0 )
        {
            mCurrentLogNumber = 1;
            mLogsAmount = 0;
            return true;
        }
        else
        {
            return false;
        }
    }

    public MeasurementLog getMeasurementLog()
    {
        mMeasurementLog.setLogs(mLogs);
        return mMeasurementLog;
    }
}
