package pl.vallalia.imomobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stronicowanie wyników: page liczone od 1
 */
public class Pager {

  private final int count;
  private final int perPage;
  private final int page;
  private JSONObject data;
  private JSONArray array;

  public Pager(int count, JSONObject data, int perPage, int page) {
    this.count = count;
    this.data = data;
    this.perPage = perPage;
    this.page = page;
  }

  public Pager(JSONArray array, int perPage, int page) {
    this(array.length(), null, perPage, page);
    this.array = array;
  }

  /**
   * The page's data with the totals: count, pages, page, per_page and result.
   */
  public JSONObject toJSONObject() throws JSONException {
    JSONObject result = new JSONObject();
    result.put("count", count);
    result.put("pages", (count + perPage - 1) / perPage);
    result.put("page", page);
    result.put("per_page", perPage);
    result.put("result", data);
    return result;
  }

  /**
   * The slice of the array that falls on this page.
   */
  public JSONArray getResultArray() throws JSONException {
    JSONArray result = new JSONArray();
    for (int i = (page - 1) * perPage; i < Math.min(page * perPage, array.length()); i++) {
      result.put(array.get(i));
    }
    return result;
  }
}
