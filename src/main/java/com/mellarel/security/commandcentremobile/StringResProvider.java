/*
 * Returns the string for a given resource id.
 */
package com.mellarel.security.commandcentremobile;

public interface StringResProvider {
    String getString(int resId);
}
