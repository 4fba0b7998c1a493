/*
 * Declares an empty class whose instances carry no data, only their type.
 */
package com.cytavan.powerup.events;

public class RefreshAllFragmentsEvent
{
}
