/*
 * Reads locally stored work sorts and work fields, and downloads the organization's work sorts.
 */
package com.ixnora.ui.interfaces;

import java.util.List;

public interface MobileWorkSortActions<T> {
    List<T> getLocalWorkSorts();
    List<T> getLocalWorkFields();
    void downloadOrganizationWorkSorts();
}
