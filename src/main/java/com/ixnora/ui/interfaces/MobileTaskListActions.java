/*
 * Task list operations: show the last upload date, open or synchronize the list, add task data,
 * start a task.
 */
package com.ixnora.ui.interfaces;

import com.ixnora.model.MobileTask;

public interface MobileTaskListActions {
    void showLastUploadedInfo(String dateString);
    void openTaskList();
    void synchronizeTaskList();
    void addTaskData(MobileTask currentTask);
    void startTask(MobileTask currentTask);
}
