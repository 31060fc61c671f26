/*
 * Contract for a log entry that can render itself as text.
 */
package com.zalrevio.apploglib.bean;

public interface LogData {
    String dataToString();
}
