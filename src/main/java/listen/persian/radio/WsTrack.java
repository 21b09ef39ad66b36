/*
 * Holds one track's name and its image, web page and audio links, filled by getTrack from a SOAP
 * web service. getTrack sends an envelope carrying the user id, waits for the response, cuts the
 * JSON text out of the result element and copies four string fields from it.
 */
package listen.persian.radio;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WsTrack {

	private JSONObject obj;
	private String imgLink;
	private String webLink;
	private String mp3Link;
	private String name;
	private boolean flag;

	public boolean getFlag() {
		return flag;
	}

	public String getImgLink() {
		return imgLink;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}

	public String getWebLink() {
		return webLink;
	}

	public void setWebLink(String webLink) {
		this.webLink = webLink;
	}

	public String getMp3Link() {
		return mp3Link;
	}

	public void setMp3Link(String mp3Link) {
		this.mp3Link = mp3Link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void getTrack(String userID) throws JSONException,
			InterruptedException, ExecutionException {
		flag = false;

		TracksDownloader getInfo = new TracksDownloader();

		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Body>"
				+ "<GetPlayerLink xmlns=\"http://tempuri.org/\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<pass>Android</pass>" + "<userid>" + userID + "</userid>"
				+ "</GetPlayerLink>"
				+ "</s:Body>"
				+ "</s:Envelope>";

		String url = "http://www.tracks.example/getlink.asmx";
		String soapAction = "http://tempuri.org/GetPlayerLink";

		// get() waits for the response, which is why MainActivity calls this from a worker thread.
		String response = getInfo.execute(url, soapAction, envelope).get();

		// cut the JSON payload out of the SOAP result element
		int first = response.indexOf("<GetPlayerLinkResult>") + 21;
		// first skips the 21 characters of the opening tag itself. A missing closing tag makes
		// second -1, so substring throws before any field is set.
		int second = response.indexOf("</GetPlayerLinkResult>");
		response = response.substring(first, second);

		obj = new JSONObject(response);

		// getString throws JSONException when a key is absent, leaving the later fields at their
		// previous values.
		setImgLink(obj.getString("image"));
		setWebLink(obj.getString("link"));
		setMp3Link(obj.getString("mp3"));
		setName(obj.getString("name"));
	}
}
