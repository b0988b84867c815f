// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnException;
import com.pribenix.asn.AsnObject;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** A PKCS#7 ContentInfo; signedData content is read as a SignedData. */
public class ContentInfo extends AsnObject {

    private ASN1ObjectIdentifier contentType;
    private AsnObject content;

    public ContentInfo() {
    }

    /** @param contentType "data", or a dotted OID; @param content null when absent (detached) */
    public ContentInfo(String contentType, AsnObject content) {
        this.contentType = "data".equals(contentType) ? PKCSObjectIdentifiers.data : new ASN1ObjectIdentifier(contentType);
        this.content = content;
    }

    public ContentInfo(SignedData content) {
        this.contentType = PKCSObjectIdentifiers.signedData;
        this.content = content;
    }

    ContentInfo(org.bouncycastle.asn1.cms.ContentInfo info) {
        set(info);
    }

    public void decode(InputStream in, int rules) throws IOException {
        try {
            set(org.bouncycastle.asn1.cms.ContentInfo.getInstance(parse(in.readAllBytes())));
        } catch (IllegalArgumentException e) {
            throw new AsnException("not a PKCS#7 ContentInfo: " + e.getMessage());
        }
    }

    private void set(org.bouncycastle.asn1.cms.ContentInfo info) {
        contentType = info.getContentType();
        ASN1Encodable c = info.getContent();
        if (c == null) {
            content = null;
        } else if (PKCSObjectIdentifiers.signedData.equals(contentType)) {
            content = new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(c));
        } else {
            content = fromASN1(c);
        }
    }

    public AsnObject getContent() {
        return content;
    }

    public ASN1Encodable toASN1() {
        return new org.bouncycastle.asn1.cms.ContentInfo(contentType, content == null ? null : content.toASN1());
    }
}
