/*
 * Turns customers into JSON for display: populateList groups them into arrays keyed by the
 * upper-cased first letter of the last name, and populateDetails adds a favourites flag to one
 * customer's JSON.
 */
package pl.vallalia.imomobile.view;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.model.Customer;
import pl.vallalia.imomobile.model.CustomerPeer;
import pl.vallalia.imomobile.model.History;
import pl.vallalia.imomobile.model.HistoryQuery;

public class CustomerView {


    public static JSONObject populateList(CustomerPeer customers) throws JSONException
    {
        JSONObject result    = new JSONObject();
        JSONArray sub;
        String letter;

        for (Map.Entry<Integer, Customer> e : customers.getPeer().entrySet()) {
            Customer customer = e.getValue();
            sub = new JSONArray();
            // Upper-casing follows Polish locale rules; a null or empty last name files the
            // customer under --, and a last name of ab lands under A.
            letter    = customer.getLastName() != null && !customer.getLastName().isEmpty()
                        ? customer.getLastName().substring(0, 1).toUpperCase(new Locale("pl", "PL"))
                        : "--";
            if (result.has(letter)) {
                sub = result.getJSONArray(letter);
            }

            JSONObject js  = new JSONObject();
            String fullname = "";
            // The literal text null counts as absent here, though it is still filed under N above;
            // the first name is added only for type 0.
            if (customer.getLastName() != null && !customer.getLastName().equals("null")) {
                fullname += customer.getLastName() + " ";
            }
            if (customer.getFirstName() != null && !customer.getFirstName().equals("null") && customer.getType() == 0) {
                fullname += customer.getFirstName();
            }

            js.put("id", customer.getId());
            js.put("fullname", fullname);
            js.put("phone", customer.getPhone());
            js.put("email", customer.getEmail());

            sub.put(js);
            // Re-putting matters only for a new letter; an existing array was fetched and extended
            // in place.
            result.put(letter, sub);
        }

        return result;
    }

    public static JSONObject populateDetails(Context context, Customer customer) throws Exception
    {
        JSONObject result = customer.getJSONObject(false);
        // The flag comes from HistoryQuery.inFavorites with the customer's id and the
        // customer-favourites history type.
        result.put("in_favorites", HistoryQuery.create(context).inFavorites(customer.getId(), History.TYPE_FAVORITES_CUSTOMER));

        return result;
    }
}
