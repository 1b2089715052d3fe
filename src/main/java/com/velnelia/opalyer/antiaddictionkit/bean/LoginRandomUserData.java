/*
 * Holds a generated login name and password, readable through getters only.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

public class LoginRandomUserData {
    private String loginName;
    private String loginPassword;

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPassword() {
        return loginPassword;
    }
}
