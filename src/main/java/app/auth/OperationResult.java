/*
 * Carries a success flag and a message back from the database operations; the no-argument
 * constructor starts as a failure with message "N/A", and the setters let a result be updated
 * later.
 */
package app.auth;

public class OperationResult {
    private boolean success;
    private String message = "";

    public OperationResult() {
        this.success = false;
        this.message = "N/A";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
