package com.dorravan.callrejector;

/**
 * One row of the Logs screen. A day header has an empty name and number and carries the date of the
 * log below it.
 */
class LogEntry {
    private final String name;
    private final String number;
    private final String dateTime;

    LogEntry(String name, String number, String dateTime) {
        this.name = name;
        this.number = number;
        this.dateTime = dateTime;
    }

    String getName() {
        return name;
    }

    String getNumber() {
        return number;
    }

    String getDateTime() {
        return dateTime;
    }
}
