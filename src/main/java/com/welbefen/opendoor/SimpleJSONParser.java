package com.welbefen.opendoor;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SimpleJSONParser implements ResponseParser {

	@Override
	public LoadUnlockCodeRsp parser(String response) {
		// Malformed JSON, a missing key or a value of another type returns null. When status is
		// false or data holds no codes, the bean comes back as constructed, with msg, unLockCodes
		// and success untouched.
		LoadUnlockCodeRsp rsp = new LoadUnlockCodeRsp();
		try {
			JSONTokener jsonParser = new JSONTokener(response);
			JSONObject jObject = (JSONObject) jsonParser.nextValue(); 
			if(jObject.getBoolean("status")){
				JSONArray data = jObject.getJSONArray("data");
				List<String> codes = new ArrayList<>();
				JSONObject item;
				if(data != null){
					for (int i=0;i< data.length();i++){
						 item = (JSONObject)data.get(i);
						codes.add((String)item.get("encryptEstateHouse"));
					}
				}
				if(codes.size()>0) {
					rsp.msg = jObject.getString("msg");
					rsp.unLockCodes = codes;
					rsp.success = true;
				}
			
			}		
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
			rsp = null;
		}

		return rsp;
	}

}
