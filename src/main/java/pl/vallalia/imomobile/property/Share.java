/*
 * Builds a short text about an offer from its JSON (type, id, location) and opens the system
 * chooser to send it as plain text. A progress dialog is shown before the background step and
 * closed after it ends.
 */
package pl.vallalia.imomobile.property;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Utils;

/**
 * Klasa otwiera okno wyboru do udostępnienia oferty.
 *
 */
public class Share extends AsyncTask<JSONObject, Integer, Void> {

	private final Activity activity;
	private final ProgressDialog pd;
	
	public Share(Activity activity) {
		this.activity = activity;
		this.pd = new ProgressDialog(activity);
		this.pd.setTitle("Przetwarzanie");
		this.pd.setMessage("Proszę czekać...");
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.pd.show();
	}
	
	@Override
	protected Void doInBackground(JSONObject... properties) {
		// Only the first argument is used. A missing type, id or locale_internet key is caught and
		// printed, so no chooser opens.
		JSONObject property = properties[0];		
		try {
			String subject = buildSubject(
				property.getInt("type"),
				property.getInt("id"),
				property.getString("locale_internet")
			);
			share(subject, Utils.imoCardUrl(property.getInt("id")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void share(String subject, String url) throws JSONException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The body is the subject followed by the card link; the title and subject extras carry
		// the subject alone.
		intent.putExtra(Intent.EXTRA_TEXT, subject + " Więcej na " + url);
		intent.putExtra(Intent.EXTRA_TITLE, subject);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		activity.startActivity(Intent.createChooser(intent, null));
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		this.pd.hide();
		this.pd.dismiss();
	}
	
	/**
	 * The type indexes the ten labels directly, so only 0 to 9 are valid; e.g. type 2 with id 15
	 * gives "Mieszkanie na sprzedaż, <location> (nr: 15)".
	 */
	private String buildSubject(int type, int imo_id, String location) {
		return String.format(
			"%s, %s (nr: %d)",
			new String[] {
				"Dom na sprzedaż",
				"Dom na wynajem",
				"Mieszkanie na sprzedaż",
				"Mieszkanie na wynajem",
				"Działka na sprzedaż",
				"Działka dzierżawa",
				"Lokal na sprzedaż",
				"Lokal na wynajem",
				"Obiekt na sprzedaż",
				"Obiekt na wynajem"
			}[type], 
			location,
			imo_id
		);
	}
	

}
