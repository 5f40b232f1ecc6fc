/*
 * An empty class with no fields or methods; it only declares the type.
 */
package com.mellarel.security.commandcentremobile.items;

public class CardInfo
{
}
