package com.belsatec.biketracker;

/** Used to share data between components via static memory */
public class SharedState {
    
    /**
     * Process-wide statics, shared by all components and lost when the process ends.
     */
    static public String authToken = "";
    static public String email = "";
    static public String password = "";
    public static int userId = 0;
}
