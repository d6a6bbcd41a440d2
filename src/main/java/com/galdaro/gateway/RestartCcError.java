/*
 * Maps named ZigBee error conditions to short code strings and answers lookups in both directions
 * over that table. The public static name constants become the keys of a per-instance HashMap that
 * the constructor fills, with two-character code strings as the values. qureyError tells whether a
 * code string appears in the table, and getKey turns a code string back into its name. Both depend
 * on the constructor having run and on Error_code_zigbee not being replaced or cleared afterwards.
 */
package com.galdaro.gateway;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RestartCcError {
    //定义zigbee的错误代码
    public static int Error_max_count=5;
    public long time_filter=90000;

    //NAL
    public static String Error_ZUnsupportedMode            ="ZUnsupportedMode";
    /**
     * Each name constant holds its own text without the Error_ prefix. These are public and not
     * final, so reassigning one changes the key only in maps built afterwards, because the
     * constructor reads the current value when it runs.
     */
    public static String Error_ZSapiInProgress             ="ZSapiInProgress";
    public static String Error_ZSapiTimeout                ="ZSapiTimeout";
    public static String Error_ZSapiInit                   ="ZSapiInit";
    public static String Error_ZNotAuthorized              ="ZNotAuthorized";
    public static String Error_ZMalformedCmd               ="ZMalformedCmd";
    public static String Error_ZUnsupClusterCmd            ="ZUnsupClusterCmd";
    public static String Error_ZOtaAbort                   ="ZOtaAbort";
    public static String Error_ZOtaImageInvalid            ="ZOtaImageInvalid";
    public static String Error_ZOtaWaitForData             ="ZOtaWaitForData";
    public static String Error_ZOtaNoImageAvailable        ="ZOtaNoImageAvailable";
    public static String Error_ZOtaRequireMoreImage        ="ZOtaRequireMoreImage";
    //APS
    public static String Error_ZApsFail                    ="ZApsFail";
    public static String Error_ZApsTableFull               ="ZApsTableFull";
    public static String Error_ZApsIllegalRequest          ="ZApsIllegalRequest";
    public static String Error_ZApsInvalidBinding          ="ZApsInvalidBinding";
    public static String Error_ZApsUnsupportedAttrib       ="ZApsUnsupportedAttrib";
    public static String Error_ZApsNotSupported            ="ZApsNotSupported";
    public static String Error_ZApsNoAck                   ="ZApsNoAck";
    public static String Error_ZApsDuplicateEntry          ="ZApsDuplicateEntry";
    public static String Error_ZApsNoBoundDevice           ="ZApsNoBoundDevice";
    public static String Error_ZApsNotAllowed              ="ZApsNotAllowed";
    public static String Error_ZApsNotAuthenticated        ="ZApsNotAuthenticated";
    //Security
    public static String Error_ZSecNoKey                    ="ZSecNoKey";
    public static String Error_ZSecOldFrmCount              ="ZSecOldFrmCount";
    public static String Error_ZSecMaxFrmCount              ="ZSecMaxFrmCount";
    public static String Error_ZSecCcmFail                  ="ZSecCcmFail";
    //NWK
    public static String Error_ZNwkInvalidParam                ="ZNwkInvalidParam";
    public static String Error_ZNwkInvalidRequest              ="ZNwkInvalidRequest";
    public static String Error_ZNwkNotPermitted                ="ZNwkNotPermitted";
    public static String Error_ZNwkStartupFailure              ="ZNwkStartupFailure";
    public static String Error_ZNwkAlreadyPresent              ="ZNwkAlreadyPresent";
    public static String Error_ZNwkSyncFailure                 ="ZNwkSyncFailure";
    public static String Error_ZNwkTableFull                   ="ZNwkTableFull";
    public static String Error_ZNwkUnknownDevice               ="ZNwkUnknownDevice";
    public static String Error_ZNwkUnsupportedAttribute        ="ZNwkUnsupportedAttribute";
    public static String Error_ZNwkNoNetworks                  ="ZNwkNoNetworks";
    public static String Error_ZNwkLeaveUnconfirmed            ="ZNwkLeaveUnconfirmed";
    public static String Error_ZNwkNoAck                       ="ZNwkNoAck";
    public static String Error_ZNwkNoRoute                     ="ZNwkNoRoute";
    //MAC
    public static String Error_ZMacSuccess                  ="ZMacSuccess";
    public static String Error_ZMacBeaconLoss               ="ZMacBeaconLoss";
    public static String Error_ZMacChannelAccessFailure     ="ZMacChannelAccessFailure";
    public static String Error_ZMacDenied                   ="ZMacDenied";
    public static String Error_ZMacDisableTrxFailure        ="ZMacDisableTrxFailure";
    public static String Error_ZMacFailedSecurityCheck      ="ZMacFailedSecurityCheck";
    public static String Error_ZMacFrameTooLong             ="ZMacFrameTooLong";
    public static String Error_ZMacInvalidGTS               ="ZMacInvalidGTS";
    public static String Error_ZMacInvalidHandle            ="ZMacInvalidHandle";
    public static String Error_ZMacInvalidParameter         ="ZMacInvalidParameter";  // Parameter is out of range
    public static String Error_ZMacNoACK                    ="ZMacNoACK";
    public static String Error_ZMacNoBeacon                 ="ZMacNoBeacon";
    public static String Error_ZMacNoData                   ="ZMacNoData";
    public static String Error_ZMacNoShortAddr              ="ZMacNoShortAddr";
    public static String Error_ZMacOutOfCap                 ="ZMacOutOfCap";
    public static String Error_ZMacPANIDConflict            ="ZMacPANIDConflict";
    public static String Error_ZMacRealignment              ="ZMacRealignment";  // Coordinator realignment
    public static String Error_ZMacTransactionExpired       ="ZMacTransactionExpired";  // Transaction has expired, data discarded
    public static String Error_ZMacTxActive                 ="ZMacTxActive";
    public static String Error_ZMacUnAvailableKey           ="ZMacUnAvailableKey";  // The key is not availble in the PIB table
    public static String Error_ZMacUnsupportedAttribute     ="ZMacUnsupportedAttribute";
    public static String Error_ZMacUnsupported              ="ZMacUnsupported";
    public static String Error_ZMacSrcMatchInvalidIndex     ="ZMacSrcMatchInvalidIndex";
    /**
     * Starts null and is filled only by the constructor. Because it is public and not final,
     * outside code can replace it; qureyError and getKey then work on the replacement, or throw
     * NullPointerException if it was set to null.
     */
    public Map <String, String> Error_code_zigbee=null;
    public   RestartCcError(){
        // A fresh HashMap for each instance, so two RestartCcError objects never share entries or
        // see each other's additions. Iteration order is unspecified.
        Error_code_zigbee=new HashMap<String, String>();
        Error_code_zigbee.put(Error_ZUnsupportedMode,"12");

        Error_code_zigbee.put(Error_ZSapiInProgress,"20");
        Error_code_zigbee.put(Error_ZSapiTimeout,"21");
        Error_code_zigbee.put(Error_ZSapiInit,"22");
        // Codes are stored as text, not numbers, and lookups use String equality, so case matters:
        // "7E" is the only upper-case entry, so a search for "7e" finds nothing, and "b1" is found
        // while "B1" is not.
        Error_code_zigbee.put(Error_ZNotAuthorized,"7E");
        Error_code_zigbee.put(Error_ZMalformedCmd,"80");
        Error_code_zigbee.put(Error_ZUnsupClusterCmd,"81");
        Error_code_zigbee.put(Error_ZOtaAbort,"95");
        Error_code_zigbee.put(Error_ZOtaImageInvalid,"96");
        Error_code_zigbee.put(Error_ZOtaWaitForData,"97");
        Error_code_zigbee.put(Error_ZOtaNoImageAvailable,"98");
        Error_code_zigbee.put(Error_ZOtaRequireMoreImage,"99");
        Error_code_zigbee.put(Error_ZApsFail,"b1");
        Error_code_zigbee.put(Error_ZApsTableFull,"b2");
        Error_code_zigbee.put(Error_ZApsIllegalRequest,"b3");
        Error_code_zigbee.put(Error_ZApsInvalidBinding,"b4");
        Error_code_zigbee.put(Error_ZApsUnsupportedAttrib,"b5");
        Error_code_zigbee.put(Error_ZApsNotSupported,"b6");
        Error_code_zigbee.put(Error_ZApsNoAck,"b7");
        Error_code_zigbee.put(Error_ZApsDuplicateEntry,"b8");
        Error_code_zigbee.put(Error_ZApsNoBoundDevice,"b9");
        Error_code_zigbee.put(Error_ZApsNotAllowed,"ba");
        Error_code_zigbee.put(Error_ZApsNotAuthenticated,"bb");
        Error_code_zigbee.put(Error_ZSecNoKey,"a1");
        Error_code_zigbee.put(Error_ZSecOldFrmCount,"a2");
        Error_code_zigbee.put(Error_ZSecMaxFrmCount,"a3");
        Error_code_zigbee.put(Error_ZSecCcmFail,"a4");
        Error_code_zigbee.put(Error_ZNwkInvalidParam,"c1");
        Error_code_zigbee.put(Error_ZNwkInvalidRequest,"c2");
        Error_code_zigbee.put(Error_ZNwkNotPermitted,"c3");
        Error_code_zigbee.put(Error_ZNwkStartupFailure,"c4");
        Error_code_zigbee.put(Error_ZNwkAlreadyPresent,"c5");
        Error_code_zigbee.put(Error_ZNwkSyncFailure,"c6");
        Error_code_zigbee.put(Error_ZNwkTableFull,"c7");
        Error_code_zigbee.put(Error_ZNwkUnknownDevice,"c8");
        Error_code_zigbee.put(Error_ZNwkUnsupportedAttribute,"c9");
        Error_code_zigbee.put(Error_ZNwkNoNetworks,"ca");
        Error_code_zigbee.put(Error_ZNwkLeaveUnconfirmed,"cb");
        Error_code_zigbee.put(Error_ZNwkNoAck,"cc");
        Error_code_zigbee.put(Error_ZNwkNoRoute,"cd");
        // The success status is also an entry, so qureyError("00") returns true and getKey("00")
        // returns "ZMacSuccess". A caller that treats any hit as an error has to exclude this code
        // itself.
        Error_code_zigbee.put(Error_ZMacSuccess,"00");
        Error_code_zigbee.put(Error_ZMacBeaconLoss,"e0");
        Error_code_zigbee.put(Error_ZMacChannelAccessFailure,"e1");
        Error_code_zigbee.put(Error_ZMacDenied,"e2");
        Error_code_zigbee.put(Error_ZMacDisableTrxFailure,"e3");
        Error_code_zigbee.put(Error_ZMacFailedSecurityCheck,"e4");
        Error_code_zigbee.put(Error_ZMacFrameTooLong,"e5");
        Error_code_zigbee.put(Error_ZMacInvalidGTS,"e6");
        Error_code_zigbee.put(Error_ZMacInvalidHandle,"e7");
        Error_code_zigbee.put(Error_ZMacInvalidParameter,"e8");  // Parameter is out of range
        Error_code_zigbee.put(Error_ZMacNoACK,"e9");
        Error_code_zigbee.put(Error_ZMacNoBeacon,"ea");
        Error_code_zigbee.put(Error_ZMacNoData,"eb");
        Error_code_zigbee.put(Error_ZMacNoShortAddr,"ec");
        Error_code_zigbee.put(Error_ZMacOutOfCap,"ed");
        Error_code_zigbee.put(Error_ZMacPANIDConflict,"ee");
        Error_code_zigbee.put(Error_ZMacRealignment,"ef");  // Coordinator realignment
        Error_code_zigbee.put(Error_ZMacTransactionExpired,"f0");  // Transaction has expired, data discarded
        // No entry maps to "f1", so that string is neither reported by qureyError nor resolved by
        // getKey.
        Error_code_zigbee.put(Error_ZMacTxActive,"f2");
        Error_code_zigbee.put(Error_ZMacUnAvailableKey,"f3");  // The key is not availble in the PIB table
        Error_code_zigbee.put(Error_ZMacUnsupportedAttribute,"f4");
        Error_code_zigbee.put(Error_ZMacUnsupported,"f5");
        Error_code_zigbee.put(Error_ZMacSrcMatchInvalidIndex,"ff");
    }

    /**
     * Compares the argument against the code values, not the names: qureyError("c7") is true while
     * qureyError("ZNwkTableFull") is false. The check scans the entries linearly, and null is
     * never found because no stored value is null.
     */
    public  boolean qureyError(String devadress){
        return     Error_code_zigbee.containsValue(devadress);
    }
    /**
     * Reverse lookup that scans every entry and keeps the key of the last one whose value equals
     * the argument. All values in the table are distinct, so at most one entry matches and
     * iteration order does not change the result. Returns null when nothing matches, as for
     * getKey("f1") or getKey(null), and a non-String argument never matches.
     */
    public  Object getKey(Object value) {
        Object o = null;
        Set<Map.Entry<String, String>> set = Error_code_zigbee.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while(it.hasNext()) {
            // Raw Map.Entry cast, so getValue() is typed as Object here; this works because only
            // equals is called on it.
            Map.Entry entry = (Map.Entry)it.next();
            if (entry.getValue().equals(value)) {
                // There is no break, so the loop always runs to the end of the map, even after a
                // match.
                o = entry.getKey();
            }
        }
        // The result is typed Object, so callers must cast it to String to use it as a name.
        return o;
    }

}
