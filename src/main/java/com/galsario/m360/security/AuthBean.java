package com.galsario.m360.security;

import keep.annotation.KeepClass;
import keep.annotation.KeepMember;

/**
 * The Digest credentials for a RAOP connect: the user and password, with the realm and nonce of
 * the receiver's 401 challenge. The native side reads the fields by name, so the names must stay
 * as they are.
 */
@KeepClass
@KeepMember
public class AuthBean {
    public final String user;
    public final String password;
    public final String realm;
    public final String nonce;

    public AuthBean(String user, String password, String realm, String nonce) {
        this.user = user;
        this.password = password;
        this.realm = realm;
        this.nonce = nonce;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public String getNonce() {
        return nonce;
    }
}
