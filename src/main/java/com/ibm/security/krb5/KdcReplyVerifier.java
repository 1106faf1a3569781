package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class KdcReplyVerifier {
    private static String nullRequestMessage;

    // decode the message used when the request body is missing
    static {
        char data[];

        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                case 0: data[i] ^= '\\'; break;
                case 1: data[i] ^= 'D'; break;
                case 2: data[i] ^= '\''; break;
                case 3: data[i] ^= '\006'; break;
                case 4: data[i] ^= '\020'; break;
            }
        }
        nullRequestMessage = new String(data).intern();
    }

    /**
     * Verifies that a KDCRep matches the KDC request.
     * @param kdcReq the KDC request.
     * @param kdcRep the KDC reply.
     * @exception KrbApErrException is thrown if any of the
     * fields does not match.
     */
    static void verifyReply(
            KDCReq kdcReq,
            KDCRep kdcRep)
    throws KrbApErrException {

        KDCReqBody kdcReqBody;

        if ((kdcReqBody = kdcReq.getRequestBody()) == null)
            I18NException.throwIllegalArgumentException(nullRequestMessage);

        // check if cname matches
        boolean result = true;
        if (! kdcReqBody.getClient().matches(kdcRep.cname)) {
            result = false;
        }
        if (result) {
            // check if sname matches
            if (! kdcReqBody.getServer().matches
                (kdcRep.encKDCRepPart.sname))
                result = false;
        }
        if (result) {
            // check if realm matches request
            if (! kdcReqBody.getRealm().
                equals(kdcRep.encKDCRepPart.srealm))
                result = false;
        }
        if (result) {
            // check if caddrs match request
            if ((kdcReqBody.getAddresses() != null) &&
                (kdcRep.encKDCRepPart.caddr != null))
                if (!kdcReqBody.getAddresses().equals
                    (kdcRep.encKDCRepPart.caddr))
                    result = false;
        }
        if (!result) {
            kdcRep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        // Check that the requested options were honored
        int[] opt =
            { KDCOptions.FORWARDABLE,
              KDCOptions.FORWARDED,
              KDCOptions.PROXIABLE,
              KDCOptions.PROXY,
              KDCOptions.ALLOW_POSTDATE };
        KDCOptions kdcOptions = kdcReqBody.getOptions();
        for (int i = 0; i < opt.length; i++) {
            if (kdcOptions.get(opt[i]) != kdcRep.encKDCRepPart.flags.get(opt[i]))
                throw new KrbApErrException(41);
        }

        if( kdcOptions.get(KDCOptions.RENEWABLE) != kdcRep.encKDCRepPart.flags.get(KDCOptions.RENEWABLE) )
           throw new KrbApErrException(41);

        // Check start time
        KerberosTime from = kdcReqBody.getStartTime();
        if (!((from == null || from.isZero()) && kdcRep.encKDCRepPart.starttime != null && !kdcRep.encKDCRepPart.starttime.inClockSkew())) {
            if ((from != null && !from.isZero()) && kdcRep.encKDCRepPart.starttime != null &&
                !from.equals(kdcRep.encKDCRepPart.starttime)) {
                kdcRep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        } else {
            // Clock skew too great
            kdcRep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(37);
        }

        // Check end time.
        KerberosTime till = kdcReqBody.getEndTime();
        if (!till.isZero() && kdcRep.encKDCRepPart.endtime.greaterThan(till)) {
            kdcRep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        // If RENEWABLE option, check renew-till time in KDC reply
        KerberosTime rtime = kdcReqBody.getRenewableTillTime();
        if (kdcOptions.get(KDCOptions.RENEWABLE) &&
            rtime != null &&
            !rtime.isZero() &&
            (kdcRep.encKDCRepPart.renewTill == null ||
             kdcRep.encKDCRepPart.renewTill.greaterThan(rtime))) {

            kdcRep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        // If RENEWABLE_OK option is set, and KDC Reply had renewable flag set
        // to true, check if new endtime is not past renew_till time
        if (kdcOptions.get(KDCOptions.RENEWABLE_OK) &&
            kdcRep.encKDCRepPart.flags.get(KDCOptions.RENEWABLE) &&
            !till.isZero() &&
            (kdcRep.encKDCRepPart.renewTill == null ||
             kdcRep.encKDCRepPart.renewTill.greaterThan(till))) {

            kdcRep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
    }
}
