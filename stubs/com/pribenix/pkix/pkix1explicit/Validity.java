// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnObject;

import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Time;

public class Validity extends AsnObject {

    private final Time start;
    private final Time expiration;

    Validity(Time start, Time expiration) {
        super(new DERSequence(new Time[] { start, expiration }));
        this.start = start;
        this.expiration = expiration;
    }

    public Calendar getStart() {
        return calendar(start.getDate());
    }

    public Calendar getExpiration() {
        return calendar(expiration.getDate());
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
