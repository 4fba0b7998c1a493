/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.cytavan.powerup;

public class SecurePreferences {
}
