/*
 * A read-only view of an item a cardholder holds: its name, status and validity dates.
 * AccessGroupMembership implements it.
 */
package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.cardholders.CardholderItemStatus;

import java.util.Date;

public interface CardholderStatusable
{
    String getName();
    CardholderItemStatus getStatus();
    Date getFromDate();
    Date getUntilDate();
}
