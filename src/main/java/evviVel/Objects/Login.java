/*
 * Logs a user in by sending name, password and activation code to the server and reading the XML
 * reply into public result fields. The constructor does all the work: ResultId becomes 1 on
 * success, 0 on a rejected or unexpected reply or any exception, and -1 when no document can be
 * parsed. On success the client id, name and key are also stored in user preferences.
 */
package evviVel.Objects;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class Login {
	public int ResultId;
	public String ResultStr;
	public String UserKey;
	public String UserType;
	public String ClientId;
    public String ClientName;
	
	/**
	 * creates a login object from web service response
	 */
	public Login(String userName, String userPassword, String activationCode)
	{
		// A missing tag makes item(0) return null, so getTextContent throws and the catch below
		// sets ResultId to 0.
		try
		{
			//read xml document incoming from server
			String serverResponse = MobileAPI.UserLogin(userName, userPassword, activationCode);
            Logging.logDebug("Login.Login.UserLogin", "Server Response received");
			Document doc = Utils.getXmlDocument(serverResponse);
			if (doc != null)
			{
				//get the details from document
				if (doc.getElementsByTagName("ID").item(0).getTextContent().equals("1"))
				{
					// A ResultID other than 0 or 1 sets nothing, leaving ResultId at 0 and
					// ResultStr null.
					if (doc.getElementsByTagName("ResultID").item(0).getTextContent().equals("0"))
					{
						//authentication successful
						this.ResultId = 1;
						this.ResultStr = doc.getElementsByTagName("ResultStr").item(0).getTextContent();
						this.UserKey = doc.getElementsByTagName("UserKey").item(0).getTextContent();
						this.UserType = doc.getElementsByTagName("UserType").item(0).getTextContent();
						this.ClientId = doc.getElementsByTagName("ClientId").item(0).getTextContent();
                        this.ClientName = doc.getElementsByTagName("ClientName").item(0).getTextContent();
                        //only following information will be saved locally
                        UserPref.setClientId(ClientId);
                        UserPref.setClientName(ClientName);
                        UserPref.setClientKey(UserKey);
					}
					else if (doc.getElementsByTagName("ResultID").item(0).getTextContent().equals("1"))
					{
						this.ResultId = 0;
						this.ResultStr = doc.getElementsByTagName("ResultStr").item(0).getTextContent();
					}
				}
				else
				{
					//response not wanted
					this.ResultId = 0;
					// The message comes from Description here, not ResultStr.
					this.ResultStr = doc.getElementsByTagName("Description").item(0).getTextContent();
				}
			}
			else
			{
				this.ResultId = -1;
				this.ResultStr = "Problem reading API response";
			}
		}
		catch (Exception e)
		{
			this.ResultId = 0;
			this.ResultStr = "Error communicating with server";
			Logging.logError("Login.Login()", e);
		}
	}

}
