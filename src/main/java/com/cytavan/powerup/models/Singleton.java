package com.cytavan.powerup.models;

/**
 * Implemented by singleton classes which encapsulate statically/globally accessible data needing
 * clean initialization/destruction lifecycle handling.
 */
public interface Singleton {
    /**
     * Lifecycle hooks: init builds the global state, and free releases it.
     */
    void init();
    void free();
}
