package com.ixnora.humimeter;

import java.util.ArrayList;

/**
 * One measurement log read from the humimeter: the values of its header and its log items. All
 * values are the text cut out of the device message by LogParser.
 */
public class MeasurementLog
{
    /**
     * Name of the measurement block
     */
    private String name;

    /**
     * Start date as yy.MM.dd
     */
    private String startDate;

    /**
     * Start time as HH:mm:ss
     */
    private String startTime;

    /**
     * End date as yy.MM.dd
     */
    private String endDate;

    /**
     * End time as HH:mm:ss
     */
    private String endTime;

    /**
     * Average moisture of the log
     */
    private String averMoisture;

    /**
     * Average temperature of the log
     */
    private String averTemperature;

    /**
     * Log items of the measurement
     */
    private ArrayList<LogItem> logs;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public String getAverMoisture()
    {
        return averMoisture;
    }

    public void setAverMoisture(String averMoisture)
    {
        this.averMoisture = averMoisture;
    }

    public String getAverTemperature()
    {
        return averTemperature;
    }

    public void setAverTemperature(String averTemperature)
    {
        this.averTemperature = averTemperature;
    }

    public ArrayList<LogItem> getLogs()
    {
        return logs;
    }

    public void setLogs(ArrayList<LogItem> logs)
    {
        this.logs = logs;
    }
}
