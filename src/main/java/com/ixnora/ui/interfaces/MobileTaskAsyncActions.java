/*
 * Callbacks run after a task list is opened, deleted or synchronized.
 */
package com.ixnora.ui.interfaces;

public interface MobileTaskAsyncActions {
    void doAfterListOpening();
    void doAfterDelete();
    void doAfterSynchronize();
}
