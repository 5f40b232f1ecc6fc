/*
 * Bundles a card's serial number, decoded card data, card type, trait set and any read error into
 * the one result type that the delegate's read callback receives. The shorter constructors all
 * chain to the full one, filling a missing card with GGLRUtils.GGLRCardDataEmpty, a missing type
 * with unknown and a missing error with null.
 */
package com.mellarel.security.commandcentremobile.GGLR;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public class GGLRCardDataExtended {

    private int[] cardSerialNumber;
    private GGLRCardData card;
    private GGLRUtils.GGLRCardType cardType;
    private EnumSet<GGLRUtils.GGLRCardTraits> traits;
    private Exception lastError;

    public GGLRCardDataExtended(int[] cardSerialNumber, GGLRCardData card, GGLRUtils.GGLRCardType cardType, EnumSet<GGLRUtils.GGLRCardTraits> traits, Exception lastError) {
        this.cardSerialNumber = cardSerialNumber;
        this.card = card;
        this.cardType = cardType;
        this.traits = traits;
        this.lastError = lastError;
    }

    public GGLRCardDataExtended(int[] cardSerialNumber, GGLRCardData card, GGLRUtils.GGLRCardType cardType, EnumSet<GGLRUtils.GGLRCardTraits> traits) {
        this(cardSerialNumber, card, cardType, traits, null);
    }

    public GGLRCardDataExtended(int[] cardSerialNumber, GGLRUtils.GGLRCardType cardType, EnumSet<GGLRUtils.GGLRCardTraits> traits, Exception lastError) {
        this(cardSerialNumber,GGLRUtils.GGLRCardDataEmpty,cardType,traits,lastError);
    }

    public GGLRCardDataExtended(int[] cardSerialNumber, EnumSet<GGLRUtils.GGLRCardTraits> traits,Exception lastError) {
        this(cardSerialNumber,GGLRUtils.GGLRCardDataEmpty,GGLRUtils.GGLRCardType.GGLR_CARDTYPE_UNKNOWN,traits,lastError);
    }

    /**
     * When both sides carry a serial number, only the serial arrays are compared by content.
     * Otherwise the card, the type and the combined trait mask must all match, which needs this
     * side's card and both trait sets to be non-null.
     */
    public boolean isEqual(GGLRCardDataExtended other)
    {
        if (other == null)
            return false;

        if (this.cardSerialNumber != null && other.cardSerialNumber != null) {
            return Arrays.equals(this.cardSerialNumber, other.cardSerialNumber);
        } else {
            return this.card.equals(other.card)
                    && this.cardType == other.cardType
                    && this.getTraitsValue() == other.getTraitsValue();
        }
    }

    /**
     * ORs every trait's value into one mask. An empty set gives 0, and traits valued 1 and 4 give
     * 5.
     */
    public int getTraitsValue() {
        int value = 0;
        for (GGLRUtils.GGLRCardTraits t : traits) {
            value = value | t.getValue();
        }

        return value;
    }

    /**
     * Reads the card fields directly, so card must be non-null; Locale.US keeps number formatting
     * independent of the device locale.
     */
    public String description()
    {
        return String.format(Locale.US,"CardDataEx: csn=%s, num=%d, fac=%d, reg=%d, issue=%d, type=%s, traits=%s",
                Arrays.toString(cardSerialNumber),
                this.card.number,
                this.card.facilityCode,
                this.card.regionCode,
                this.card.issueNumber,
                GGLRUtils.GGLRDisplayNameForCardType(this.cardType),
                GGLRUtils.GGLRDisplayNameForCardTraits(this.traits));
    }

    public GGLRUtils.GGLRCardType getCardType() {
        return cardType;
    }
    public GGLRCardData getCard() { return card; }
    public int[] getCardSerialNumber() { return this.cardSerialNumber; }
}
