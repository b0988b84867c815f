// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;

/** SET OF Attribute; each an AsnSequence of the type (AsnObjectId) and an AsnSetOfAny of values. */
public class IgnorableAttributes extends AsnSetOfAny {

    public IgnorableAttributes() {
    }
}
