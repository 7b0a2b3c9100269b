package ru.selreria.odgassist.controller;

import java.io.IOException;

/**
 * Client of the Office 365 account service that gives the program's users their OneDrive/Word accounts.
 */
public interface RestOneDriveAPIInterface {

    /**
     * Resets the password of the Office 365 account of a program user.
     *
     * @param userId id of the program's user
     * @return the account's user name and its new password, separated by "&lt;br/&gt;"
     */
    String resetUserPasswordAndGetData(String userId) throws IOException;
}
