/*
 * Serializable type with no fields of its own, at serial version 3.
 */
package com.cytavan.powerup;

import java.io.Serializable;

public class PayInstrument implements Serializable {
	private static final long serialVersionUID = 3;
}
