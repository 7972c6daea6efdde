/*
 * Keeps the user's families in memory and in the "userShare" preferences file, which stores the
 * families JSON, a data version and the current family's index. The constructor parses the saved
 * JSON into FamilyDetail objects. saveFamilies stores new JSON and a version, then rebuilds the
 * list, reusing objects for families already held. Both end by pulling the current index into
 * range, and setCurrentFamily persists each change at once. getInstance creates one shared
 * instance on first use and returns it afterwards.
 */
package com.welbefen.smarthome.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FamilyStore {

    /**
     * Preference keys for the data version, the current family index and the families JSON.
     */
    private static final String DATA_VERSION = "FAMILY_INFO_VERSION";
    private static final String FAMILY_INDEX = "CURRENTFAMILYINFO";
    private static final String FAMILY_KEY = "FAMILY_INFO";


    private static FamilyStore instance;


    private SharedPreferences sp;
    private ArrayList<FamilyDetail> familyList = new ArrayList<>();
    private int version;
    private int current;


    public static FamilyStore getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the shared instance from keeping an Activity
            // alive.
            instance = new FamilyStore(context.getApplicationContext());
        }
        return instance;
    }

    public FamilyStore(Context context) {
        sp = context.getSharedPreferences("userShare", Context.MODE_PRIVATE);
        // With nothing saved this is null, and Gson returns null for null input, so the list stays
        // empty.
        String storedInfo = sp.getString(FAMILY_KEY, null);
        Gson gson = new Gson();
        ArrayList<FamilyInfo> results = gson.fromJson(storedInfo, new TypeToken<ArrayList<FamilyInfo>>() {
        }.getType());
        FamilyDetail familyDetail;

        if (results != null) {
            familyList.clear();
            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    familyDetail = new FamilyDetail(results.get(i).familyName, results.get(i).idFamily, null);
                    familyDetail.sceneGroupList = results.get(i).scenes;
                    // Each saved family needs a groups array, because loadDeviceGroups reads its
                    // size.
                    familyDetail.loadDeviceGroups(results.get(i).groups);
                    familyList.add(familyDetail);
                }
            }
        }

        version = sp.getInt(DATA_VERSION, 0);

        // With no saved index, the last family is chosen. With three families, a saved 5 resets to
        // 2 and a saved -1 becomes 0. With no families the index ends at -1, and getCurrentFamily
        // returns null.
        current = sp.getInt(FAMILY_INDEX, familyList.size() - 1);
        if (current >= familyList.size()) {
            setCurrentFamily(familyList.size() - 1);
        }

        if (familyList.size() > 0) {
            if (current < 0) {
                setCurrentFamily(0);
            }
        }

    }



    /**
     * The same list object for the store's whole life; each save refills it in place.
     */
    public ArrayList<FamilyDetail> getFamilyList() {
        return familyList;
    }

    public int getVersion() {
        return version;
    }

    public void saveFamilies(String familiesNew, int newVersion) {

        // The JSON and version are committed before parsing, so they are stored even when the text
        // parses to null and the list in memory is left as it was.
        sp.edit().putString(FAMILY_KEY, familiesNew).putInt(DATA_VERSION, newVersion).commit();
        Gson gson = new Gson();
        ArrayList<FamilyInfo> results = gson.fromJson(familiesNew, new TypeToken<ArrayList<FamilyInfo>>() {
        }.getType());
        FamilyDetail familyDetail;

        if (results != null) {
            // A family already held keeps its object, so its gateways, devices and users stay for
            // the screens bound to it; a family the reply no longer holds is dropped.
            ArrayList<FamilyDetail> held = new ArrayList<>(familyList);
            familyList.clear();
            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    familyDetail = null;
                    // If two held families share an id, the later one is reused.
                    for (FamilyDetail old : held) {
                        if (old.getId() == results.get(i).idFamily) {
                            familyDetail = old;
                        }
                    }
                    if (familyDetail == null) {
                        familyDetail = new FamilyDetail(results.get(i).familyName, results.get(i).idFamily, null);
                    }
                    // A reused family still takes its name, scenes and groups from the new reply.
                    familyDetail.setName(results.get(i).familyName);
                    familyDetail.sceneGroupList = results.get(i).scenes;
                    familyDetail.loadDeviceGroups(results.get(i).groups);
                    familyList.add(familyDetail);
                }
            }
        }

        // Same clamping as in the constructor: shrinking from four families to two moves an index
        // of 3 to 1.
        if (current >= familyList.size()) {
            setCurrentFamily(familyList.size() - 1);
        }

        if (familyList.size() > 0) {
            if (current < 0) {
                setCurrentFamily(0);
            }
        }

    }


    /**
     * An empty list gives null, and a negative index falls back to the first family.
     */
    public FamilyDetail getCurrentFamily() {
        if (familyList.size()==0){
            return null;
        }
        if (current < 0) {
            return familyList.get(0);
        } else if (current > familyList.size()) {
            return familyList.get(0);
        } else {
            return familyList.get(current);
        }
    }

    /**
     * commit writes synchronously, so the index is stored before current changes.
     */
    public void setCurrentFamily(int position) {
        sp.edit().putInt(FAMILY_INDEX, position).commit();
        current = position;
    }


}
