/*
 * Reports whether a list already holds a log with the same start and end date and time; name,
 * averages and items are not compared.
 */
package com.ixnora.humimeter;

import java.util.ArrayList;

class LogDuplicateChecker
{
    private LogDuplicateChecker()
    {
    }

    public static boolean isDuplicate(ArrayList<MeasurementLog> logList, MeasurementLog checkedLog)
    {
        for(MeasurementLog log : logList)
        {
            // All four strings must match, so logs that share only a start time are not
            // duplicates.
            if ( log.getStartDate().equals(checkedLog.getStartDate()) &&
                    log.getStartTime().equals(checkedLog.getStartTime()) &&
                    log.getEndDate().equals(checkedLog.getEndDate()) &&
                    log.getEndTime().equals(checkedLog.getEndTime()))
            {
                return true;
            }
        }
        return false;
    }
}
