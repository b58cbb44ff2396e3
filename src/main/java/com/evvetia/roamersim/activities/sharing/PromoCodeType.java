/*
 * Holds one integer constant, FREE_SIM, for a promo code type.
 */
package com.evvetia.roamersim.activities.sharing;

public class PromoCodeType
{
    public static final int FREE_SIM = 33;
}
