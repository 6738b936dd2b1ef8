package com.ixnora.humimeter;

/**
 * One log item of a measurement log. All values are the text cut out of the device message by
 * LogParser.
 */
public class LogItem
{
    /**
     * Number of the item in the log
     */
    private String number;

    /**
     * Time as HH:mm:ss
     */
    private String time;

    /**
     * Date as yy.MM.dd
     */
    private String date;

    /**
     * Measured moisture
     */
    private String moisture;

    /**
     * Measured temperature
     */
    private String temperature;

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getMoisture()
    {
        return moisture;
    }

    public void setMoisture(String moisture)
    {
        this.moisture = moisture;
    }

    public String getTemperature()
    {
        return temperature;
    }

    public void setTemperature(String temperature)
    {
        this.temperature = temperature;
    }
}
