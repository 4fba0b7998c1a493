/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.cytavan.powerup;

public class StoresRootFragment {}
