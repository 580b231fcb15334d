package com.belsatec.biketracker;

/** Used to share data between components via static memory */
public class SharedState {
    
    /**
     * Process-wide statics, shared by all components and lost when the process ends.
     */
    static public String lastTag = "";
    static public String lastAddress = "";
    static public String lastLabel = "";
    public static int lastCode = 0;
}
