package com.dorvolio.live.util;

import java.util.Date;

/**
 *  A measured period: the application creates it, the library stamps its start and end.
 */
public class Period {

    /**
     * Volatile, so a stamp written on one thread is seen by another thread reading it.
     */
    private volatile Date start;
    private volatile Date end;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

}
