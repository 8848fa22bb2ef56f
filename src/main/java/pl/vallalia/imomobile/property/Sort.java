package pl.vallalia.imomobile.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Pager;

public class Sort implements Comparator<JSONObject>{
	
	@Override
	public int compare(JSONObject obj1, JSONObject obj2) {
		int result = 0;
		try {
			// The order is descending: for ids 5 and 3, 5 compares as smaller and is placed first.
			Integer obj1_order = obj1.getInt("imo_id");
			Integer obj2_order = obj2.getInt("imo_id");
			
			if(obj1_order > obj2_order) {
                result = -1;
            } else if(!obj1_order.equals(obj2_order)) {
                result = 1;
            }
		} catch (JSONException e) {
			//opcje bez wlasnosci imo_id zostaja na swoim miejscu
		}
		return result;
	}
	
	
	/**
	 * Metoda sortuje obiekty imomobile
	 * po imo_id od najwyzszego
	 * do najnizszego
	 */
	public static JSONArray sortJsonArray(JSONArray jsonArr) {
	    List<JSONObject> jsonValues = new ArrayList<JSONObject>(jsonArr.length());

	    for (int i = 0; i < jsonArr.length(); i++) {
	        JSONObject jsonChildObject;
			try {
				// Elements that are not JSON objects are dropped from the result.
				jsonChildObject = jsonArr.getJSONObject(i);
				jsonValues.add(jsonChildObject);
			} catch (JSONException e) {
			}
	    }

	    Comparator<JSONObject> comparator = new Sort();

	    // Collections.sort is stable, so objects with equal imo_id keep their input order.
	    Collections.sort(jsonValues, comparator);

	    JSONArray sortedJsonArray = new JSONArray();
	    for (JSONObject jsonObj : jsonValues) {
	        sortedJsonArray.put(jsonObj);
	    }

	    return sortedJsonArray;
	}

	
	/**
	 * Wrapper method dla metody sortJsonArray.
	 * 
	 * Iteruje po wszystkich kluczach obiektu json,
	 * jesli dany klucz jest tablica 
	 * przekazuje go do metody sortJsonArray
	 * i zapisuje pierwsza strone wyniku.
	 */
	public static JSONObject sortJsonObject(JSONObject data) {
		@SuppressWarnings("rawtypes")
		Iterator keys = data.keys();
		
		while( keys.hasNext() ){
			try {
				String currentKey = (String)keys.next();
				JSONArray nested;
				
				// Values that are not arrays throw here and are left unchanged.
				nested = data.getJSONArray(currentKey);
				JSONArray sorted = sortJsonArray(nested);
				// The array is replaced in the passed object itself, so the caller's data is
				// modified as well as returned.
				data.put(currentKey, new Pager(sorted, 10, 1).getResultArray());
			} catch (JSONException e) {
			}
		}
		
		return data;
	}
}
