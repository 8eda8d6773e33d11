/*
 * Turns compact notification payloads back into named fields: numeric string codes used as keys in
 * a JSON object are replaced by their field names, and a numeric messageType value is replaced by
 * its event name. A code-to-name table is built once from the paired array on first use and kept
 * in a static field, and mapToNormal is the single entry point that reads it. Keys with no entry
 * in the table pass through unchanged, so payloads that already use names come out the same.
 */
package com.veltatec.circo.sns;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// from smaller string tag ---->  bigger string tag
public class NotificationFlagMapping {
    private static final String TAG = "FlagMapping";
    /**
     * Switch read by mapToNormal; when false the input object is returned as it is, with no copy
     * and no renaming.
     */
    private static boolean enableMapping = true;
    /**
     * Lookup from numeric code to name, filled lazily by initMapTable; it stays null until the
     * first call to mapToNormal while mapping is enabled.
     */
    private static Map<String,String> mapTable = null;

    /**
     * Flat list of pairs, name first and numeric code second, so its length must stay even or
     * initMapTable reads past the end. A name may appear under several codes, as newFollower does
     * with 108 and 202. That works because the codes, not the names, become the table keys. Codes
     * must be unique, or the later pair replaces the earlier one.
     */
    private static String[] mapArray = {
                                    "cheetahID",                "100",
                                    "circoName",                "101",
                                    "x",                        "102",
                                    "y",                        "103",
                                    "z",                        "104",
                                    "checkinTime",              "105",
                                    "is_safezone",              "106",
                                    "urgentCall",               "107",
                                    "newFollower",              "108",
                                    "follower",                 "109",
                                    "safeZoneName",             "110",
                                    "fromMobileNo",             "111",
                                    "cheetahStatus",            "112",
                                    "cheetahTracking",          "113",
                                    "trackingending",           "114",
                                    "newMobileNo",              "115",
                                    "callback",                 "116",
                                    "message",                  "117",
                                    "messageType",              "118",
                                    "messageID",                "119",
                                    "sendTime",                 "121",
                                    "checkinRange",             "122",
                                    "prevSafeZoneName",         "123",
                                    "safeZoneType",             "124",
                                    "safeZoneID",               "125",
                                    "sosID",                    "126",
                                    "BLEStatus",                "127",
                                    "safeZoneRange",            "129",
                                    "smartGroupNo",             "130",
                                    "hostCheetah",              "200",
                                    "followCheetah",            "201",
                                    "newFollower",              "202",
                                    "rejectFollower",           "203",
                                    "hostDeleteCheetah",        "204",
                                    "followerDeleteCheetah",    "205",
                                    "entrySafeZone",            "206",
                                    "leaveSafeZone",            "207",
                                    "questionWhere",            "208",
                                    "answerQuestionWhere",      "209",
                                    "dailySummary",             "210",
                                    "setPOI",                   "211",
                                    "outOfBattery",             "212",
                                    "simChangeConfirm",         "213",
                                    "powerOff",                 "214",
                                    "loginAnotherDevice",       "215",
                                    "answerWhereLast",          "216",
                                    "getWhereFailed",           "217",
                                    "offline",                  "218",
                                    "suspend",                  "219",
                                    "wakeup",                   "220",
                                    "reportTrackingPath",       "221",
                                    "NotifyCheetahActionFail",  "222",
                                    "setCheetahTimerSuccess",   "223",
                                    "simChange",                "224",
                                    "cheetahVxpUpdate",         "225",
                                    "vxpUpdateStart",           "226",
                                    "vxpUpdateEnd",             "227",
                                    "switchSafeZone",           "228",
                                    "refreshSafeZone",          "229",
                                    "modifySmartSafeZone",      "230",
                                    "NotifyCheetahActionTimeout","232",
                                    "recommendSafeZone",        "233",
                                    "recommendSafeZone2",       "234",
                                    "SOSAction"     ,           "235",
                                    "dismissSOSAction"     ,    "236",
                                    "batteryStatusChange"     , "237",
                                    "cheetahBLEConnected"     , "238",
                                    "cheetahBLEDisConnected"  , "239",
                                    "cheetahNeedCharge"       , "240",
                                    "pastSOSAction"           , "241",
                                    "simChangeFail"           , "242",
                                    "powerOffCheetah"         , "243"};

    private static void initMapTable(){
        // The table is built only once; later calls reuse it.
        if(mapTable != null) return;
        mapTable = new HashMap<String,String>();
        // Stores code to name, the reverse of the array order, so the pair ("message", "117")
        // becomes 117 -> message.
        for(int i=0; i < mapArray.length; i+=2)
            mapTable.put(mapArray[i+1],mapArray[i]);
    }

    public static JSONObject mapToNormal(JSONObject jobj){
        if(enableMapping == false){
            Log.d(TAG,"Mapping is DISABLE.");
            return jobj;
        }
        else{
            Log.d(TAG,"Mapping is ENABLE.");
        }
        // The table must exist before the lookups below.
        initMapTable();
        try{
            JSONObject out = new JSONObject();
            // A new object is filled instead of editing jobj in place, so the caller's payload is
            // left untouched.
            Iterator<?> keys = jobj.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                // If two incoming keys resolve to the same name, such as "108" and "202", or
                // "message" alongside "117", the key put last overwrites the earlier value.
                if(mapTable.containsKey(key)){
                    out.put(mapTable.get(key), jobj.get(key));
                }
                else{
                    out.put(key, jobj.get(key));
                }
            }
            // special tag for messageType
            if(out.has("messageType")){
                // Runs after the keys are renamed, so {"118":"206"} first becomes
                // {"messageType":"206"} and then {"messageType":"entrySafeZone"}; a messageType
                // value that is not a known code is kept as it is.
                String messageType_num_str = out.getString("messageType");
                if(mapTable.containsKey(messageType_num_str)){
                    out.put("messageType", mapTable.get(messageType_num_str));
                }
            }

            Log.d(TAG,"From: "+jobj.toString());
            Log.d(TAG,"To: "+out.toString());
            return out;
        }
        catch(Exception ex){
            // Any failure while copying, including a null jobj, is logged and returned to the
            // caller as null rather than thrown.
            Log.d(TAG,"Error: "+ex.toString());
            return null;
        }
    }
}
