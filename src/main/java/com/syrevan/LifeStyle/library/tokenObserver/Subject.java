/*
 * Contract for a source that keeps observers of token renewals.
 */
package com.syrevan.LifeStyle.library.tokenObserver;

public interface Subject {
    void registerObserver(TokenObserver o);
}
