package app.auth;

import app.sync2.LoginFlowTask;

/**
 * The login check that LoginFlowTask runs in the background: it answers with the login state
 * (active or not, message text) and the user type the flow routes by.
 */
public interface Authenticator {
    ResultEntry authenticate(LoginFlowTask.UserType userType);
}
