/*
 * Builds the query URL for a banner-ad request and parses the server's XML reply into a banner
 * image URL and a click-through URL. The request is built from the app name, distribution channel
 * and banner size, plus a client id that starts as "-1". Each parsed reply stores the client id it
 * carries, so the next getRequestURL sends that id.
 */
package com.mellato.core.ThirdParty;

public class AdManager {

	private String contentName;
	private String cid = "-1";
	private String destinationURL;
	private int portal;
	private String appName;
	
	private int width;
	private int height;
	
	private int distChannel;
	
	public AdManager(String appName, int distChannel, int width, int height){
		this.appName = appName;
		this.width = width;
		this.height = height;
		this.distChannel = distChannel;
	}
	
	/**
	 * Returns null until a reply with an "OK" or "House Ad" code has been parsed.
	 */
	public String getClickURL(){
		return destinationURL;
	}
	
	public String getRequestURL(){
		// Copies the constructor values into the fields that buildM2MRequest reads.
		this.contentName = this.appName;
		this.portal = distChannel;
		cid = getCID();
		return buildM2MRequest();
	}
	
	/**
	 * 
	 * @param XMLResponse
	 * @return Full URL of image
	 */
	public String getBannerImageURL(String XMLResponse){
		String bannerURL="";
		try{
			String urlL = "<tns:URL>";
			String urlR = "</tns:URL>";
			String imgL = "<tns:Image>";
			String imgR = "</tns:Image>";
			// Adding 7 skips the six characters of Error= and the opening quote, so the code is
			// everything up to the next quote; the Client Id= step below adds 11 for the same
			// reason.
			int urlI = XMLResponse.indexOf("Error=") + 7;
			String temp = XMLResponse.substring(urlI);
			String returnCode = temp.substring(0, temp.indexOf("\""));
			urlI = XMLResponse.indexOf("Client Id=") + 11;
			temp = XMLResponse.substring(urlI);
			String newCID = temp.substring(0, temp.indexOf("\""));
			// The client id is stored before the return code is checked, so it is updated even
			// when no banner is returned.
			setCID(newCID);
			
			// Substring matching, so any code that contains OK counts.
			if(returnCode.indexOf("OK") != -1 || returnCode.indexOf("House Ad") != -1){
				urlI = XMLResponse.indexOf(urlL) + urlL.length();
				int urlF = XMLResponse.indexOf(urlR);
				destinationURL = XMLResponse.substring(urlI, urlF);
				
				int imgI = XMLResponse.indexOf(imgL) + imgL.length();
				int imgF = XMLResponse.indexOf(imgR);
				String imageURL = XMLResponse.substring(imgI, imgF);
				
				//strip "amp;" left over from escaped ampersands
				while(imageURL.indexOf("amp;") != -1){
					// Each pass removes one "amp;", turning "&amp;" into "&". Nested "&amp;amp;"
					// also collapses to "&" after two passes.
					String first = imageURL.substring(0, imageURL.indexOf("amp;"));
					String second = imageURL.substring(imageURL.indexOf("amp;") + 4);
					imageURL = first + second;
				}
				
				// The same one-at-a-time stripping of "amp;" as for the image URL.
				while(destinationURL.indexOf("amp;") != -1){
					String first = destinationURL.substring(0, destinationURL.indexOf("amp;"));
					String second = destinationURL.substring(destinationURL.indexOf("amp;") + 4);
					destinationURL = first + second;
				}
				bannerURL = imageURL;
			}
		}
		catch(Exception e){
			//malformed response: return empty URL
		}
		// Returns an empty string when the code is neither OK nor House Ad, or when a marker is
		// missing. A failure after destinationURL is set can still leave that field changed.
		return bannerURL;
	}
	
	public String getCID(){
		return this.cid;
	}
	
	public void setCID(String newCID){
		this.cid = newCID;
	}
	
	/**
	 * 
	 * @return ad request URL
	 */
	private String buildM2MRequest(){
		// Values are appended as given. For example, app "demo", channel 5, width 240, height 320
		// and client id -1 give the query aid=demo&v=2.0.1-J2ME-1.0.9&cid=-1&po=5&h=320&w=240&f=4.
		String m2mRequest = "http://m2m1.inner-active.mobi/simpleM2M/clientRequestAd?";
		//append name of content
		m2mRequest += "aid="+this.contentName;
		//append version
		m2mRequest += "&v=2.0.1-J2ME-1.0.9";
		m2mRequest += "&cid="+this.cid;
		//append portal
		m2mRequest += "&po="+this.portal;
		//add height
		m2mRequest += "&h="+this.height;
		m2mRequest += "&w="+this.width;
		//add format
		m2mRequest += "&f=4";
		return m2mRequest;
	}
}
