/*
 * Kinds of configuration row, selecting which holder class bindViewHolder casts to.
 */
package com.mellarel.security.commandcentremobile.items;

enum ConfigurationItemType {
    SWITCH,
    SLIDER
}
