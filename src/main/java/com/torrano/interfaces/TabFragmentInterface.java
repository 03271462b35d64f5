/*
 * Callbacks that a tab's content receives when selection changes, plus a flag query.
 */
package com.torrano.interfaces;

public interface TabFragmentInterface {

    public void tabSelected();
    public void tabUnselected();
    public boolean isTabSelectedCalled();

}
