package com.syrevan.LifeStyle.library.tokenObserver;

/**
 * A screen that waits for a new access token: 1 means the token was renewed, any other value that
 * the renewal failed and the user must log in again.
 */
public interface TokenObserver {
    void onTokenChange(Integer res);
}
