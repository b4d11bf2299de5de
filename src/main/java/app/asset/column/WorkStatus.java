/*
 * Enumeration of work statuses, holding the single constant OUTSTANDING.
 */
package app.asset.column;

public enum WorkStatus {OUTSTANDING}
