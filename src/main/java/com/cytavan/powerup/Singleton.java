package com.cytavan.powerup;

/**
 * Interface for singleton objects that can be initialized and freed.
 */
public interface Singleton {

    /** Initializes this model or singleton object. */
    void init();

    /** Frees any assets held within this model. */
    void free();

}
