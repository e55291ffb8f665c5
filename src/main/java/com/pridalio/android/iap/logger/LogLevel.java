/*
 * Severity levels; LogEntry stores the chosen constant by its name().
 */
package com.pridalio.android.iap.logger;

public enum LogLevel {
  DEBUG,
  INFO,
  WARN,
  ERROR,
  FATAL,
  NONE
}
