/*
 * Holds the SyncAction enum naming the send and fetch operations, including the ELOG check-in,
 * check-out and send-all actions.
 */
package app.ui;

public class SyncActions {
    public enum SyncAction {
        SEND_UPDATES,
        SEND_IMAGES,
        SEND_SINGLE_IMAGE,
        FETCH,
        FETCH_CHANGE_DB,
        FETCH_REF,
        FETCH_WAITING_COUNT,
        SEND_UPDATES_FAST,
        FETCH_FAST,
        FETCH_USER,
        ELOG_CHECKIN,
        ELOG_CHECKOUT,
        ELOG_SENDALL
    }
}
