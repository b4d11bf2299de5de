/*
 * Mutable holder that pairs a login result type with a text and an active flag. The no-argument
 * constructor starts active, with empty text and a null result; the three-argument constructor
 * sets all three fields.
 */
package app.auth;

import app.sync2.LoginFlowTask;

public class ResultEntry {

    private boolean active;
    private String text;
    private LoginFlowTask.UserType result;

    public ResultEntry() {
        this.active = true;
        this.text = "";
    }

    public LoginFlowTask.UserType getResult() {
        return result;
    }

    public String getText() {
        return text;
    }

    public boolean isActive() {
        return active;
    }

    public void setResult(LoginFlowTask.UserType result) {
        this.result = result;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ResultEntry(boolean active, String text, LoginFlowTask.UserType result) {
        this.active = active;
        this.text = text;
        this.result = result;
    }
}
